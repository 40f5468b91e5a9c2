// Stand-in for Play Billing's BillingFlowParams (stubs/: no Play Store here): what a purchase launch asks for.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	List<ProductDetailsParams> productDetailsParamsList;
	String obfuscatedAccountId;
	String obfuscatedProfileId;
	SubscriptionUpdateParams subscriptionUpdateParams;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			params.productDetailsParamsList = list;
			return this;
		}

		public Builder setObfuscatedAccountId(String id) {
			params.obfuscatedAccountId = id;
			return this;
		}

		public Builder setObfuscatedProfileId(String id) {
			params.obfuscatedProfileId = id;
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
			params.subscriptionUpdateParams = updateParams;
			return this;
		}

		/**
		 * Returns the builder's own object without any checks, so setters called later still
		 * change it. In this stub an empty product list only surfaces as DEVELOPER_ERROR from
		 * launchBillingFlow.
		 */
		public BillingFlowParams build() {
			return params;
		}
	}

	public static final class ProductDetailsParams {
		ProductDetails productDetails;
		String offerToken;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private final ProductDetailsParams params = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails productDetails) {
				params.productDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				params.offerToken = offerToken;
				return this;
			}

			public ProductDetailsParams build() {
				return params;
			}
		}
	}

	public static final class SubscriptionUpdateParams {
		String oldPurchaseToken;
		int replacementMode;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

			public Builder setOldPurchaseToken(String token) {
				params.oldPurchaseToken = token;
				return this;
			}

			public Builder setSubscriptionReplacementMode(int mode) {
				params.replacementMode = mode;
				return this;
			}

			public SubscriptionUpdateParams build() {
				return params;
			}
		}
	}
}
