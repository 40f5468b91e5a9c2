/*
 * Wraps one Play Billing client for one Activity and turns its callbacks into BillingListener
 * calls tagged with the caller's request id. getBillingClient builds the client lazily, a
 * disconnect drops it, and the next call rebuilds it, so connect() must run again before a rebuilt
 * client is usable. queryProductDetailsAsync fills a cache of ProductDetails by type and id, and
 * launchBillingFlow reads it, so a purchase can only start for a product fetched earlier. Purchase
 * updates arrive through onPurchasesUpdated because this object is registered as the client's
 * purchases listener.
 */
package com.briberia.mobile.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * This is the status before setup finishes and after any disconnect.
     */
    private static final BillingResult STATUS_DISCONNECTED = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).setDebugMessage("Billing service disconnected").build();
    private final Activity activity;
    private final BillingListener billingListener;

    private BillingClient billingClient;

    /**
     * Product cache keyed first by product type, then by product id, e.g.
     * products.get("subs").get("premium"). Only the queryProductDetailsAsync callback writes it,
     * and launchBillingFlow reads it.
     */
    private final Map<String, Map<String, ProductDetails>> products = new ConcurrentHashMap<>();

    /**
     * Holds the last connection result: the setup result from connect(), or STATUS_DISCONNECTED.
     * It is volatile so a write made in a callback is visible to getStatus callers on other
     * threads.
     */
    private volatile BillingResult billingClientStatus;


    public BillingManager(Activity activity, BillingListener billingListener) {
        this.activity = activity;
        this.billingListener = billingListener;
        this.billingClientStatus = STATUS_DISCONNECTED;
        this.billingClient = null;
    }

    /**
     * Builds the client on first use and again after a disconnect has cleared the field. A rebuilt
     * client is not connected until connect() starts it. Every public call goes through here, so
     * even isReady() or isFeatureSupported() can create a fresh client.
     */
    private BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }

    public BillingResult getStatus() {
        return billingClientStatus;
    }

    public void connect() {
        getBillingClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("briberia", "Billing client setup finished. Response code " + billingResult.getResponseCode() + " debug message " + billingResult.getDebugMessage());
                // The setup result is stored as is, even when it is not OK, and before the
                // listener runs, so the listener can already read it through getStatus.
                billingClientStatus = billingResult;
                billingListener.onBillingServiceConnected(billingResult);

            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientStatus = STATUS_DISCONNECTED;
                billingListener.onBillingServiceDisconnected(billingClientStatus);
                // The listener is told first, then the client is cleared, so the next call builds
                // a new one.
                billingClient = null;
                Log.d("briberia", "Billing client disconnected");
            }
        });
    }

    /**
     * Status is reset and the listener is notified even when no client exists, so two calls in a
     * row report two disconnects.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        billingClientStatus = STATUS_DISCONNECTED;
        billingListener.onBillingServiceDisconnected(billingClientStatus);
        Log.d("briberia", "Billing client disconnected");
    }

    public void acknowledgePurchase(String requestId, String purchaseToken) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        // The outcome arrives later. requestId and the token are captured so the reply can be
        // matched to this call.
        getBillingClient().acknowledgePurchase(builder.build(),
                billingResult -> billingListener.onAcknowledgePurchase(requestId, purchaseToken, billingResult));
    }

    public void consumeAsync(String requestId, String purchaseToken) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        // Passes on the token reported in the callback, not the argument.
        getBillingClient().consumeAsync(builder.build(),
                (billingResult, token) ->
                        billingListener.onConsumeAsync(requestId, token, billingResult));
    }

    public BillingResult isFeatureSupported(String featureType) {
        return  getBillingClient().isFeatureSupported(featureType);
    }

    public boolean isReady() {
        return  getBillingClient().isReady();
    }

    /**
     * The product must already be cached by queryProductDetailsAsync. An unknown type or id is
     * answered with an ERROR result through onBillingResult, and nothing is launched. The final
     * onBillingResult only says whether the purchase screen could start; the purchase itself comes
     * later through onPurchasesUpdated.
     */
    public void launchBillingFlow(String reqId, String productType, String productId, String offerToken, String obfuscatedAccountId, String obfuscatedProfileId, String oldPurchaseToken, Integer replacementMode) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        Map<String, ProductDetails> typeProducts = products.get(productType);
        if (typeProducts == null) {
            billingListener.onBillingResult(reqId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("Unknown product type").build());
            return;
        }
        ProductDetails productDetails = typeProducts.get(productId);
        if (productDetails == null) {
            billingListener.onBillingResult(reqId, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("Unknown product").build());
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder  productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails);
        // Null leaves the offer token unset.
        if (offerToken != null) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }
        builder.setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));
        if (obfuscatedAccountId != null) {
            builder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null) {
            builder.setObfuscatedProfileId(obfuscatedProfileId);
        }
        // A non-null old token turns the flow into a subscription replacement. replacementMode is
        // used only together with an old token, and a null mode leaves it unset.
        if (oldPurchaseToken != null) {
            BillingFlowParams.SubscriptionUpdateParams.Builder  subUpdateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            subUpdateBuilder.setOldPurchaseToken(oldPurchaseToken);
            if (replacementMode != null) {
                subUpdateBuilder.setSubscriptionReplacementMode(replacementMode);
            }
           builder.setSubscriptionUpdateParams(subUpdateBuilder.build());
        }
        billingListener.onBillingResult(reqId, getBillingClient().launchBillingFlow(activity, builder.build()));
    }

    public void queryPurchaseHistoryAsync(String reqId, String productType) {
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(productType)
                .build();
        getBillingClient().queryPurchaseHistoryAsync(params, (billingResult, purchaseHistoryRecordList) ->
                billingListener.onPurchaseHistoryAsync(reqId, billingResult, purchaseHistoryRecordList));
    }

    public void queryPurchasesAsync(String reqId, String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        // Forwards the result unchanged and touches no local state.
        getBillingClient().queryPurchasesAsync(params, (billingResult, purchases) ->
                billingListener.onPurchases(reqId, billingResult, purchases));
    }

    public void queryProductDetailsAsync(String reqId, List<QueryProductDetailsParams.Product> productList) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        getBillingClient().queryProductDetailsAsync(
                params,
                (billingResult, productDetailsList) -> {
                    // On success each returned product is stored, and it overwrites any earlier
                    // entry with the same type and id. For example, a second fetch of "premium"
                    // replaces its cached details.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (ProductDetails productDetails: productDetailsList) {
                            Map<String, ProductDetails> typeProducts = products.get(productDetails.getProductType());
                            // The first product seen for a type creates that type's inner map.
                            if (typeProducts == null) {
                                typeProducts = new ConcurrentHashMap<>();
                                products.put(productDetails.getProductType(), typeProducts);
                            }
                            typeProducts.put(productDetails.getProductId(), productDetails);
                        }
                    } else {
                        // On failure, cached entries for any returned products are removed, so
                        // launchBillingFlow rejects them until a later fetch succeeds. An empty
                        // list leaves the cache unchanged.
                        for (ProductDetails productDetails: productDetailsList) {
                            Map<String, ProductDetails> typeProducts = products.get(productDetails.getProductType());
                            if (typeProducts != null) {
                                typeProducts.remove(productDetails.getProductId());
                            }
                        }
                    }

                    //Invoke listener with products in case of error or only the valid ones
                    billingListener.onProductDetailsAsync(reqId, billingResult, productDetailsList);
                }
        );
    }

    /**
     * The client built in getBillingClient calls this. The purchase list may be null and is passed
     * on unchanged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        billingListener.onPurchasesUpdated(billingResult, purchases);
    }
}
