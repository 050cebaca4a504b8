// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The products and purchases the store knows of: none, unless a test registers them. */
public class BillingStandIn {

    static final List<ProductDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();

    public static void registerProduct(ProductDetails productDetails) {
        products.add(productDetails);
    }

    public static void registerPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static void reset() {
        products.clear();
        purchases.clear();
    }

    static List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }
}
