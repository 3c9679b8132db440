// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

/** A product in the store: c() its id, d() its title, b() its price. */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String c() {
        return sku;
    }

    public String d() {
        return title;
    }

    public String b() {
        return price;
    }
}
