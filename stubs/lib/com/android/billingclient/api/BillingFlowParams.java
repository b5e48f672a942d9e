// Stand-in for Google Play Billing's BillingFlowParams, written from StoreBilling's calls.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder setObfuscatedAccountId(String id) { return this; }

        public Builder setObfuscatedProfileId(String id) { return this; }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }

        /**
         * Keeps none of the settings and checks nothing; the Play library's build throws when no
         * product details were given.
         */
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static final class ProductDetailsParams {
        private ProductDetailsParams() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private Builder() {}

            public Builder setProductDetails(ProductDetails details) { return this; }

            public Builder setOfferToken(String token) { return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }
}
