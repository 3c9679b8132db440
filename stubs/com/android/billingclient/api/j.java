// Stand-in for the store's billing client, which no registry here serves (see README.md).
package com.android.billingclient.api;

import java.util.List;

/** The products whose details are asked for. */
public class j {
    final List<String> skus;
    final String skuType;

    private j(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus;
        private String skuType;

        public a_2 b(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public a_2 c(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public j a() {
            return new j(skus, skuType);
        }
    }
}
