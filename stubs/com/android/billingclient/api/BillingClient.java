// Stand-in for Play Billing's BillingClient (stubs/: no Play Store here). Connects OK, knows only the
// products and purchases a test adds, and never takes payment. Results are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	// The store, static across clients: products, and owned purchases mapped to their product type.
	private static final List<ProductDetails> storeProducts = new ArrayList<>();
	private static final Map<Purchase, String> ownedPurchases = new LinkedHashMap<>();

	/** Test hook: the store offers this product. */
	public static synchronized void addTestProduct(ProductDetails product) {
		storeProducts.add(product);
	}

	/** Test hook: the user owns this purchase of the given product type ("inapp" or "subs"). */
	public static synchronized void addTestPurchase(String productType, Purchase purchase) {
		ownedPurchases.put(purchase, productType);
	}

	/** Test hook: empties the store. */
	public static synchronized void resetTestStore() {
		storeProducts.clear();
		ownedPurchases.clear();
	}

	/**
	 * The context is ignored here, whereas the real client binds to the Play Store with it.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Does nothing in this stub; the real builder's build() refuses a client whose
		 * pending-purchase support was not enabled.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;
	private boolean ended;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.purchasesUpdatedListener = listener;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	public void startConnection(BillingClientStateListener listener) {
		ended = false;
		// The connection always succeeds in this stub, whereas the real client can report a setup
		// error or call onBillingServiceDisconnected.
		post(() -> {
			if (ended) {
				return; // endConnection came first
			}
			ready = true;
			listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
		});
	}

	// The real client does not call onBillingServiceDisconnected here; the caller reports it.
	public void endConnection() {
		ended = true;
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public BillingResult isFeatureSupported(String feature) {
		// Every feature is reported as supported, where the real client answers per feature and
		// device.
		return result(BillingResponseCode.OK, "");
	}

	private static synchronized Purchase findOwned(String token, boolean remove) {
		Iterator<Purchase> it = ownedPurchases.keySet().iterator();
		while (it.hasNext()) {
			Purchase p = it.next();
			if (token != null && token.equals(p.getPurchaseToken())) {
				if (remove) {
					it.remove();
				}
				return p;
			}
		}
		return null;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		BillingResult r = findOwned(params.purchaseToken, false) != null
				? result(BillingResponseCode.OK, "")
				: result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
		post(() -> listener.onAcknowledgePurchaseResponse(r));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		String token = params.purchaseToken;
		BillingResult r = findOwned(token, true) != null
				? result(BillingResponseCode.OK, "")
				: result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
		post(() -> listener.onConsumeResponse(r, token));
	}

	// Answers OK at once; the purchase is never paid, so the listener hears USER_CANCELED afterwards.
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<BillingFlowParams.ProductDetailsParams> list = params.productDetailsParamsList;
		if (list == null || list.isEmpty() || list.get(0).productDetails == null) {
			return result(BillingResponseCode.DEVELOPER_ERROR, "No product details");
		}
		if (purchasesUpdatedListener != null) {
			post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
		}
		return result(BillingResponseCode.OK, "");
	}

	private static synchronized List<Purchase> ownedOfType(String productType) {
		List<Purchase> list = new ArrayList<>();
		for (Map.Entry<Purchase, String> e : ownedPurchases.entrySet()) {
			if (e.getValue().equals(productType)) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		for (Purchase p : ownedOfType(params.productType)) {
			records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.signature));
		}
		post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		List<Purchase> purchases = ownedOfType(params.productType);
		post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		List<ProductDetails> found = new ArrayList<>();
		synchronized (BillingClient.class) {
			for (QueryProductDetailsParams.Product asked : params.productList) {
				for (ProductDetails p : storeProducts) {
					if (p.getProductId().equals(asked.productId) && p.getProductType().equals(asked.productType)) {
						found.add(p);
					}
				}
			}
		}
		post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
	}
}
