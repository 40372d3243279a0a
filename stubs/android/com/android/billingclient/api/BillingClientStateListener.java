/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing, 3.x shape): told when the connection is set up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
