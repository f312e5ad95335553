/*
 * Stand-in for the inventory of the Play in-app billing helper, which can't be had here (see
 * BillingHelper): the purchases owned when it was queried.
 */
package com.app.billing.inapp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> owned) {
		purchases = new LinkedHashMap<String, Purchase>(owned);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** The SKUs owned; every purchase here is an in-app product ("inapp"). */
	public List<String> getOwnedSkus(String itemType) {
		return "inapp".equals(itemType) ? new ArrayList<String>(purchases.keySet()) : new ArrayList<String>();
	}
}
