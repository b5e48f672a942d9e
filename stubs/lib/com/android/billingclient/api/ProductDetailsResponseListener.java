// Stand-in for Google Play Billing's product query callback, written from StoreBilling's calls.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult inventory);
}
