// Stand-in for Play Billing's AcknowledgePurchaseParams (stubs/: no Play Store here): the token to acknowledge.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	String purchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
			p.purchaseToken = purchaseToken;
			return p;
		}
	}
}
