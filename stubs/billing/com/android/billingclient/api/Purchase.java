// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    final String productType;
    private final List<String> products;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken = UUID.randomUUID().toString();
    boolean acknowledged = false;

    /** For tests: a purchase of products of one ProductType, made at purchaseTime (ms since 1970). */
    public Purchase(String productType, List<String> products, long purchaseTime, int purchaseState) {
        this.productType = productType;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
