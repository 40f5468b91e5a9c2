// Stand-in for Play Billing's QueryPurchasesParams (stubs/: no Play Store here): the product type asked.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
	String productType;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String productType;

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			QueryPurchasesParams p = new QueryPurchasesParams();
			p.productType = productType;
			return p;
		}
	}
}
