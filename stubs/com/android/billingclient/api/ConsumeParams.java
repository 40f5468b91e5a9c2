// Stand-in for Play Billing's ConsumeParams (stubs/: no Play Store here): the token to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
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

		public ConsumeParams build() {
			ConsumeParams p = new ConsumeParams();
			p.purchaseToken = purchaseToken;
			return p;
		}
	}
}
