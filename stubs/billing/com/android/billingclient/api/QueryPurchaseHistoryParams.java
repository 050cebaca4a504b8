// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams {

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams(productType);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }
}
