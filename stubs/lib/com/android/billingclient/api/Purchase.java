// Stand-in for Google Play Billing's Purchase, written from StoreBilling's calls; this build
// never returns one.
package com.android.billingclient.api;

import java.util.List;

public interface Purchase {
    final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }

    List<String> getProducts();

    int getPurchaseState();

    String getPurchaseToken();
}
