// Stand-in for Google Play Billing's QueryPurchasesParams, written from StoreBilling's calls.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder setProductType(String type) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
