/*
 * Stand-in for a purchase of the Play in-app billing helper, which can't be had here (see
 * BillingHelper).
 */
package com.app.billing.inapp.util;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final long purchaseTime;
	private final long price;
	private final String currency;

	Purchase(String sku, String orderId, String developerPayload, long purchaseTime, long price, String currency) {
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
		this.purchaseTime = purchaseTime;
		this.price = price;
		this.currency = currency;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/** Milliseconds since the epoch. */
	public long getPurchaseTime() {
		return purchaseTime;
	}

	/** In micro-units of the currency. */
	public long getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}
}
