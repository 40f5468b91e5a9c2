// Stand-in for Play Billing's ConsumeResponseListener (stubs/: no Play Store here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
