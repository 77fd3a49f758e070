// Stand-in for the Play Billing Library (not available here): a purchase made in the stand-in store
// (only when a test asked for one, see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String productId, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.products = Collections.singletonList(productId);
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
