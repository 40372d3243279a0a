/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Google Play Billing, 3.x shape): told when a purchase is acknowledged.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
