// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

/** Hears the client connect (a) and disconnect (b). */
public interface e {
    void a(g billingResult);

    void b();
}
