// Stand-in for Google Play Billing's product query result; this build finds no products.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    QueryProductDetailsResult() {}

    public List<ProductDetails> getProductDetailsList() { return Collections.emptyList(); }
}
