// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

import java.util.List;

/** Hears the outcome of a purchase flow. */
public interface i {
    void a(g billingResult, List<Purchase> purchases);
}
