// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
