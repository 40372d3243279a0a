/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing, 3.x shape): told how a purchase flow ended.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
