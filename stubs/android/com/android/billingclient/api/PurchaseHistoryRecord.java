/*
 * Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (Google Play Billing, 3.x shape): a past purchase.
 */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {

    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
