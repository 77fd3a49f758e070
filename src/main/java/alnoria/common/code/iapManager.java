/*
 * Drives the one-time remove-ads purchase through Google Play Billing. Init builds the client and
 * connects. Start remembers the detail fragment and, once connected, queries the product and
 * launches the purchase flow. Play reports results to onPurchasesUpdated, which acknowledges a
 * bought remove-ads purchase if needed and then, on the UI thread, tells MainActivity and the
 * remembered fragment. Init must run before Start, because Start reads the client without a null
 * check.
 */
package alnoria.common.code;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class iapManager implements PurchasesUpdatedListener {
    private static final String TAG = "billingClient";
    public static final String PRODUCT_REMOVE_ADS = "remove_ads";
    private final MainActivity mainActivity;
    private BillingClient billingClient;
    /**
     * The fragment from the latest Start call. It is told to update once the purchase arrives, and
     * it stays null if Start never ran.
     */
    private DetailFragment df;

    public iapManager(MainActivity mainActivity) {
        // Created as a field of MainActivity, before onCreate; the client is built in Init.
        this.mainActivity = mainActivity;
    }

    public void Init() {
        billingClient = BillingClient.newBuilder(mainActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // There is no follow-up action here; this call only opens the connection so that a later
        // Start can launch at once.
        connect(null);
    }

    private void connect(final Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                // Only a successful setup runs the follow-up. A failed setup or a later disconnect
                // is just logged, and nothing retries until the next Start.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && onReady != null) {
                    onReady.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    public void Start(DetailFragment df) {
        this.df = df;
        if (billingClient.isReady()) {
            launchRemoveAds();
        } else {
            // If the client is not ready yet, the flow launches from the connection callback
            // instead, provided setup succeeds.
            connect(this::launchRemoveAds);
        }
    }

    private void launchRemoveAds() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_REMOVE_ADS)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // An error or an unknown product ends here with a log line, and the user sees no flow.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList == null || productDetailsList.isEmpty()) {
                Log.d(TAG, "Product not found: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            // The query named only one product, so the first entry is that product.
            ProductDetails productDetails = productDetailsList.get(0);
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // The outcome of the flow does not come back here; it arrives through
            // onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(mainActivity, flowParams);
            Log.d(TAG, "launchBillingFlow: " + result.getResponseCode());
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // Cancellations and errors reach this branch and change nothing.
            Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases and purchases of any other product are ignored, so ads stay until the
        // state reads PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !purchase.getProducts().contains(PRODUCT_REMOVE_ADS)) {
            Log.d(TAG, "Purchase not handled: " + purchase.getProducts() + " state " + purchase.getPurchaseState());
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The acknowledgement result is only logged; the UI update below does not wait for it.
            billingClient.acknowledgePurchase(params, result -> Log.d(TAG, "acknowledgePurchase: " + result.getResponseCode()));
        }
        // Posted to the UI thread because both calls below act on the activity and its views.
        mainActivity.runOnUiThread(() -> {
            mainActivity.iapCloseAdComplete();
            if (df != null) {
                df.UpdateAfterCloseAd();
            }
        });
    }

    public void Destroy() {
        // The null check lets Destroy run even when Init never did.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
