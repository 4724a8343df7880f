/*
 * Stand-in for the Google Play billing helper's Inventory: the purchases the store holds as owned
 * when the inventory was queried.
 */
package com.ralderel.cafedroid.billing.play;

import java.util.Map;

/**
 * Owned purchases by SKU, as of one query.
 */
public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    /**
     * @return the purchase of the SKU, or null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
