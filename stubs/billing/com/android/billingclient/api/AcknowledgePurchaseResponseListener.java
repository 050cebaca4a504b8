// Stand-in for Google Play Billing (no registry serves it): it answers as for a user who has bought nothing.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
