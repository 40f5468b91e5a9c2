// Stand-in for Play Billing's QueryProductDetailsParams (stubs/: no Play Store here): the products asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
	List<Product> productList = new ArrayList<>();

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<Product> productList = new ArrayList<>();

		public Builder setProductList(List<Product> productList) {
			this.productList = new ArrayList<>(productList);
			return this;
		}

		public QueryProductDetailsParams build() {
			QueryProductDetailsParams p = new QueryProductDetailsParams();
			p.productList = productList;
			return p;
		}
	}

	public static final class Product {
		String productId;
		String productType;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private String productId;
			private String productType;

			public Builder setProductId(String productId) {
				this.productId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				this.productType = productType;
				return this;
			}

			/**
			 * Unlike Play Billing, which throws IllegalArgumentException when the product id or
			 * type is unset, this stub builds with nulls.
			 */
			public Product build() {
				Product p = new Product();
				p.productId = productId;
				p.productType = productType;
				return p;
			}
		}
	}
}
