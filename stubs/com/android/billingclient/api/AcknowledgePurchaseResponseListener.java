// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (stubs/: no Play Store here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
