/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing, 3.x shape): no store behind
 * it. It connects OK and answers unpaid: no purchases and an empty history unless a test's own
 * addTestPurchase call put one in; SKU details with a price for the SKUs asked; a purchase flow ends in
 * USER_CANCELED. Listeners are called on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // the price every SKU is offered at
    static final String PRICE = "R$ 9,90";

    // the purchases of the user, by SKU type
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the real builder uses it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with a null listener or without enablePendingPurchases, where the real Play
         * Billing builder throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests only: the user buys sku (of type skuType: SkuType.INAPP or SkuType.SUBS) now. */
    public static synchronized Purchase addTestPurchase(String skuType, String sku) {
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis(),
                Purchase.PurchaseState.PURCHASED);
        purchasesOf(skuType).add(purchase);
        return purchase;
    }

    /** For tests only: forgets every purchase. */
    public static synchronized void clearTestPurchases() {
        purchases.clear();
    }

    private static List<Purchase> purchasesOf(String skuType) {
        List<Purchase> list = purchases.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(skuType, list);
        }
        return list;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers with the test purchases even before startConnection has run, whereas the real client
     * returns SERVICE_DISCONNECTED while it is not connected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new ArrayList<>(purchasesOf(skuType)));
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchasesOf(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getSku()));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku, PRICE));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * Ignores the activity and params and shows no screen, whereas the real client opens the Play
     * purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        synchronized (BillingClient.class) {
            for (List<Purchase> list : purchases.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        purchase.acknowledge();
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
