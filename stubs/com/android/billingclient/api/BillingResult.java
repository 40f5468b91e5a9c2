// Stand-in for Play Billing's BillingResult (stubs/: no Play Store here): a response code and a message.
package com.android.billingclient.api;

public final class BillingResult {
	private int responseCode;
	private String debugMessage = "";

	public static Builder newBuilder() {
		return new Builder();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	public static class Builder {
		private int responseCode;
		private String debugMessage = "";

		public Builder setResponseCode(int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		public Builder setDebugMessage(String debugMessage) {
			this.debugMessage = debugMessage;
			return this;
		}

		public BillingResult build() {
			BillingResult r = new BillingResult();
			r.responseCode = responseCode;
			r.debugMessage = debugMessage;
			return r;
		}
	}
}
