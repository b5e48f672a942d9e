// Stand-in for Google Play Billing's QueryProductDetailsParams, written from StoreBilling's calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    private QueryProductDetailsParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder setProductList(List<Product> products) { return this; }

        /**
         * The product list is dropped unchecked; the Play library's build throws on an empty list.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static final class Product {
        private Product() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private Builder() {}

            public Builder setProductId(String id) { return this; }

            public Builder setProductType(String type) { return this; }

            public Product build() { return new Product(); }
        }
    }
}
