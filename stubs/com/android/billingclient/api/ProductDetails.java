// Stand-in for Play Billing's ProductDetails (stubs/: no Play Store here). A test builds one and adds it with
// BillingClient.addTestProduct: an "inapp" product has one-time offer details, a "subs" product one offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
	private final String productId;
	private final String productType;
	private final String title;
	private final String name;
	private final String description;
	private final OneTimePurchaseOfferDetails oneTimeOffer;
	private final List<SubscriptionOfferDetails> subscriptionOffers;

	/**
	 * The real ProductDetails has no public constructor and is only obtained from a product query.
	 * Here a test builds one directly.
	 */
	public ProductDetails(String productId, String productType, String title, String name, String description,
			String formattedPrice, long priceAmountMicros, String currencyCode) {
		this.productId = productId;
		this.productType = productType;
		this.title = title;
		this.name = name;
		this.description = description;
		if (BillingClient.ProductType.SUBS.equals(productType)) {
			// One monthly offer, recurring without end, with a token made from the product id.
			PricingPhase phase = new PricingPhase(formattedPrice, priceAmountMicros, currencyCode);
			oneTimeOffer = null;
			subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer", phase));
		} else {
			oneTimeOffer = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode);
			subscriptionOffers = null;
		}
	}

	public String getProductId() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Null for subscriptions. */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return oneTimeOffer;
	}

	/** Null for one-time products. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return subscriptionOffers;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;
		private final long priceAmountMicros;
		private final String priceCurrencyCode;

		OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
			this.formattedPrice = formattedPrice;
			this.priceAmountMicros = priceAmountMicros;
			this.priceCurrencyCode = priceCurrencyCode;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}

		public long getPriceAmountMicros() {
			return priceAmountMicros;
		}

		public String getPriceCurrencyCode() {
			return priceCurrencyCode;
		}
	}

	public static final class SubscriptionOfferDetails {
		private final String offerToken;
		private final PricingPhases pricingPhases;

		SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
			this.offerToken = offerToken;
			this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
		}

		public String getOfferToken() {
			return offerToken;
		}

		/**
		 * Always empty, while the real offer returns the tags set for it in the Play Console.
		 */
		public List<String> getOfferTags() {
			return Collections.emptyList();
		}

		public PricingPhases getPricingPhases() {
			return pricingPhases;
		}
	}

	public static final class PricingPhases {
		private final List<PricingPhase> pricingPhaseList;

		PricingPhases(List<PricingPhase> pricingPhaseList) {
			this.pricingPhaseList = pricingPhaseList;
		}

		public List<PricingPhase> getPricingPhaseList() {
			return pricingPhaseList;
		}
	}

	public static final class PricingPhase {
		private final String formattedPrice;
		private final long priceAmountMicros;
		private final String priceCurrencyCode;

		PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
			this.formattedPrice = formattedPrice;
			this.priceAmountMicros = priceAmountMicros;
			this.priceCurrencyCode = priceCurrencyCode;
		}

		public int getBillingCycleCount() {
			return 0;
		}

		/**
		 * Fixed to one month for every subscription, where the real phase reports the period
		 * configured for the product.
		 */
		public String getBillingPeriod() {
			return "P1M";
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}

		public long getPriceAmountMicros() {
			return priceAmountMicros;
		}

		public String getPriceCurrencyCode() {
			return priceCurrencyCode;
		}

		/** 1: recurs until cancelled. */
		public int getRecurrenceMode() {
			return 1;
		}
	}
}
