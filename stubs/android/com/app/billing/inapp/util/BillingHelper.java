/*
 * Stand-in for the Play in-app billing helper (an IabHelper-style class copied into the app),
 * which can't be had here: there is no Play store to buy from. It answers unpaid: setup succeeds,
 * the inventory holds no purchases, and a purchase flow ends with a failure result. Only tests
 * may set paid, after which purchases go through and stay owned until consumed.
 */
package com.app.billing.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingHelper {
	/** Set only by tests: purchases then succeed. */
	public static boolean paid = false;

	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static int orders = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventoryQueried(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** The stand-in has nothing to log. */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final SetupListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventory(final InventoryListener listener) {
		final Inventory inventory = new Inventory(owned);
		post(new Runnable() {
			public void run() {
				listener.onInventoryQueried(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String payload) {
		final Purchase purchase = paid ? new Purchase(sku, "order-" + (++orders), payload, System.currentTimeMillis(), 0, "USD") : null;
		if (purchase != null) owned.put(sku, purchase);
		post(new Runnable() {
			public void run() {
				if (purchase == null) listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR, "In-app billing is not available here."), null);
				else listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
		final boolean consumed = owned.remove(purchase.getSku()) != null;
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consumed ? new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku())
						: new BillingResult(BillingResult.ERROR, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/** No purchase screen is ever started, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	/** Answers come later on the main thread, as the store's do; none after dispose. */
	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) answer.run();
			}
		});
	}
}
