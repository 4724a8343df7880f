/*
 * Stand-in for the Google Play billing helper's Purchase: an owned item, its SKU and the developer
 * payload it was bought with. Only tests make one (see IabHelper.addOwnedPurchase).
 */
package com.ralderel.cafedroid.billing.play;

/**
 * An item the user owns.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() { return sku; }

    public String getDeveloperPayload() { return developerPayload; }
}
