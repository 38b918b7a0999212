package com.pribeno.android.service.userpriv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.debug.DummyPurchaseActivity;

/**
 * Asks the Google Play store whether an in-app feature (SKU) is paid for and starts its purchase.
 * The purchase result comes back to the given activity's onActivityResult.
 */
public class BillingApiDelegate {

    public interface ConnectionHandler {
        public void onBillingServiceConnection();
    }

    /**
     * The store keeps no state per activity; purchase is given the activity its result goes to.
     */
    public BillingApiDelegate(Activity act) {
    }

    /**
     * The store answers at once, so the handler is called back before this returns.
     */
    public void connect(ConnectionHandler handler) {
        handler.onBillingServiceConnection();
    }

    /**
     * The store holds no connection, so there is nothing to release.
     */
    public void disconnect(ConnectionHandler handler) {
    }

    public boolean featurePurchased(String sku) {
        return PlayBillingStandIn.isOwned(sku);
    }

    /**
     * RESULT_OK comes back only for a completed purchase. While DEBUG the purchase is simulated by
     * DummyPurchaseActivity.
     */
    public void purchase(Activity act, int requestCode, String sku) throws MvkServiceException {
        Intent intent;
        if (MvkServiceConstants.DEBUG) {
            intent = new Intent(act, DummyPurchaseActivity.class);
        } else {
            intent = PlayBillingStandIn.getPurchaseIntent(act, sku);
        }
        try {
            act.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            throw new MvkServiceException("Google Play store is not available.", ex);
        }
    }
}
