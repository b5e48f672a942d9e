// Stand-in for Google Play Billing's BillingClient, written from se.fensara.app.StoreBilling's
// calls. Play Billing is not available in this build: every call answers BILLING_UNAVAILABLE.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    private static final BillingResult UNAVAILABLE =
            new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);

    private BillingClient() {}

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) { return this; }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        /**
         * Nothing given to the builder is kept or checked; the Play library's build throws when no
         * purchases listener or pending-purchases setting was given.
         */
        public BillingClient build() { return new BillingClient(); }
    }

    public boolean isReady() { return false; }

    public void startConnection(BillingClientStateListener listener) {
        // Answers at once on the caller's thread, where the Play library answers later.
        listener.onBillingSetupFinished(UNAVAILABLE);
    }

    public void endConnection() {}

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(UNAVAILABLE, Collections.emptyList());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(UNAVAILABLE, new QueryProductDetailsResult());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return UNAVAILABLE;
    }
}
