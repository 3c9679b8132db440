// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

import java.util.List;

/** A purchased product: b() its state (1 purchased), c() its token, e() its product id, f() acknowledged. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public int b() {
        // Fixed at 1 here; the library reads the state from the purchase data.
        return 1;
    }

    public String c() {
        return "token." + sku;
    }

    public String e() {
        return sku;
    }

    public boolean f() {
        return false;
    }

    /** The purchases owned: a(). */
    public static class a_2 {
        private final List<Purchase> purchases;

        a_2(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }
}
