/*
 * Callbacks through which BillingManager reports billing outcomes to its owner. Methods that take
 * a requestId return the id the caller passed into the matching BillingManager call, so replies to
 * overlapping async requests can be matched. Connection events and onPurchasesUpdated have no
 * request behind them and carry none.
 */
package com.briberia.mobile.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface BillingListener {

    void onAcknowledgePurchase(@Nullable String requestId, @NonNull String purchaseToken, @NonNull BillingResult result);

    void onConsumeAsync(@Nullable  String requestId, @NonNull String purchaseToken, @NonNull BillingResult result);

    void onBillingServiceConnected(@NonNull BillingResult result);

    /**
     * Gets the synchronous outcomes of BillingManager.launchBillingFlow: an unknown product type
     * or id, or the result of trying to open the purchase screen.
     */
    void onBillingResult(@Nullable String requestId, @NonNull BillingResult billingResult);

    void onPurchaseHistoryAsync(@Nullable String requestId, BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);

    void onPurchases(@Nullable String requestId, @NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);

    void onProductDetailsAsync(@Nullable String requestId, @NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList);

    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);

    void onBillingException(String requestId, Exception exception);
    void onBillingServiceDisconnected(BillingResult result);

}
