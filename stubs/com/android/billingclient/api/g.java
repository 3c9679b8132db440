// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

/** A billing result: a() is its response code, 0 OK, 1 cancelled by the user. */
public class g {
    private final int responseCode;

    g(int responseCode) {
        this.responseCode = responseCode;
    }

    public int a() {
        return responseCode;
    }
}
