// Stand-in for the Play Billing Library (not available here): a store that never takes payment.
// Setup succeeds, every product asked for exists, and a purchase flow ends as cancelled by the user
// with no purchase. Only tests call answerNextFlowPurchased(true), which makes the next purchase
// flow end with one unacknowledged purchase of the product. Answers are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static boolean answerPurchased;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: makes the next launchBillingFlow end with a purchase (true) or not (false). */
    public static void answerNextFlowPurchased(boolean purchased) {
        answerPurchased = purchased;
    }

    /**
     * The context is ignored, even null, which Play Billing rejects.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            productDetailsList.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), productDetailsList));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean purchased = answerPurchased;
        answerPurchased = false;
        if (purchased) {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            List<Purchase> purchases = Collections.singletonList(
                    new Purchase(productId, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), false));
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "stand-in store takes no payment"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // The token is ignored and the answer is always OK.
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing throws here without a listener or enablePendingPurchases; this stub builds
         * anyway.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
