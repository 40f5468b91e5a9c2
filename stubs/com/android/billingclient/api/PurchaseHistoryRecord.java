// Stand-in for Play Billing's PurchaseHistoryRecord (stubs/: no Play Store here): a past purchase's JSON.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
	private final String originalJson;

	public PurchaseHistoryRecord(String originalJson, String signature) { // the signature is not kept
		this.originalJson = originalJson;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
