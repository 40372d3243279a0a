/*
 * Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (Google Play Billing, 3.x shape): gets the purchase history.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
