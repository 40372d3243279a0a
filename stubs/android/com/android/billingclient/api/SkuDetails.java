/*
 * Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing, 3.x shape): the SKU and its price.
 */
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
