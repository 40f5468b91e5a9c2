// Stand-in for Play Billing's PurchaseHistoryResponseListener (stubs/: no Play Store here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
