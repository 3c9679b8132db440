// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

/** Hears a purchase acknowledged. */
public interface b_2 {
    void a(g billingResult);
}
