// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
