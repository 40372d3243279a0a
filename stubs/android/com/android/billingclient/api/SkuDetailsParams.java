/*
 * Stand-in for com.android.billingclient.api.SkuDetailsParams (Google Play Billing, 3.x shape): which SKUs of which type to describe.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {

    final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> skusList = new ArrayList<>();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        // every SKU asked is described, whatever its type
        public Builder setType(String skuType) {
            return this;
        }

        public SkuDetailsParams build() {
            // A type that was never set does not throw here, unlike Play Billing's build().
            return new SkuDetailsParams(skusList);
        }
    }
}
