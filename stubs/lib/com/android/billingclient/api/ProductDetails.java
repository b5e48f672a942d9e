// Stand-in for Google Play Billing's ProductDetails, written from StoreBilling's calls; this
// build never returns one.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetails {
    String getProductId();

    List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    interface SubscriptionOfferDetails {
        String getBasePlanId();

        String getOfferId();

        String getOfferToken();

        PricingPhases getPricingPhases();
    }

    interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    interface PricingPhase {
        String getBillingPeriod();

        int getRecurrenceMode();

        String getFormattedPrice();
    }
}
