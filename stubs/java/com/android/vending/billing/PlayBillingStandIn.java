/*
 * Stand-in for the Google Play billing service: it answers unpaid. Nothing here records a purchase;
 * only test code in this package (src/test) may add a SKU to owned.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class PlayBillingStandIn {

    static final Set<String> owned = new HashSet<String>();

    public static boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    public static Intent getPurchaseIntent(Context context, String sku) {
        return new Intent(context, PurchaseActivity.class);
    }
}
