// Stand-in for Play Billing's Purchase (stubs/: no Play Store here): built from the purchase's JSON, as a test
// does before BillingClient.addTestPurchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
	private final String originalJson;
	final String signature;
	private final String purchaseToken;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.purchaseToken = new JSONObject(originalJson).optString("purchaseToken", null);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
