// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing client. It connects at once and answers unpaid: it owns only the purchases a test
 * records in ownedPurchases, gives details for every product asked for, and every purchase flow
 * ends as cancelled by the user.
 */
public class c {
    /** Purchases owned in the store; only tests record one. */
    public static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final Context context;
    private final i purchasesListener;

    private c(Context context, i purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    public static a_2 c(Context context) {
        return new a_2(context);
    }

    public static class a_2 {
        private final Context context;
        private i purchasesListener;

        a_2(Context context) {
            this.context = context;
        }

        public a_2 c(i purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        /** Pending purchases: there are none to enable here. */
        public a_2 b() {
            return this;
        }

        public c a() {
            return new c(context, purchasesListener);
        }
    }

    /** Connects. */
    public void f(e listener) {
        // Answers OK at once on the calling thread, whereas the library connects to the store
        // asynchronously.
        listener.a(new g(0));
    }

    /** The purchases owned of a product type. */
    public Purchase.a_2 d(String skuType) {
        // The product type is ignored; the recorded purchases come back for any type.
        return new Purchase.a_2(new ArrayList<Purchase>(ownedPurchases));
    }

    /** Details of the products asked for: "Name (App name)" and a price. */
    public void e(j params, k listener) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (int n = 0; n < params.skus.size(); n++) {
            String sku = params.skus.get(n);
            String name = sku.substring(sku.lastIndexOf('.') + 1);
            details.add(new SkuDetails(sku, Character.toUpperCase(name.charAt(0)) + name.substring(1)
                    + " donation (" + appName + ")", "$" + (n + 1) + ".00"));
        }
        listener.a(new g(0), details);
    }

    /** Launches the purchase flow, which the user cancels. */
    public g b(Activity activity, f params) {
        g cancelled = new g(1);
        // No purchase screen opens; the listener hears the cancel code at once.
        purchasesListener.a(cancelled, null);
        return cancelled;
    }

    /** Acknowledges a purchase. */
    public void a(com.android.billingclient.api.a_2 params, b_2 listener) {
        listener.a(new g(0));
    }
}
