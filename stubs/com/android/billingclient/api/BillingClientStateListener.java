// Stand-in for Play Billing's BillingClientStateListener (stubs/: no Play Store here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
