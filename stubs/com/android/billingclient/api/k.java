// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

import java.util.List;

/** Hears the details of the products asked for. */
public interface k {
    void a(g billingResult, List<SkuDetails> skuDetailsList);
}
