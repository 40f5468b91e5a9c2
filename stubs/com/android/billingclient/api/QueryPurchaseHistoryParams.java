// Stand-in for Play Billing's QueryPurchaseHistoryParams (stubs/: no Play Store here): the product type asked.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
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

		public QueryPurchaseHistoryParams build() {
			QueryPurchaseHistoryParams p = new QueryPurchaseHistoryParams();
			p.productType = productType;
			return p;
		}
	}
}
