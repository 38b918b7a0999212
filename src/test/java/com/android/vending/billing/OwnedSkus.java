package com.android.vending.billing;

/** Marks a SKU paid on the billing stand-in, for tests only. */
public class OwnedSkus {

    public static void own(String sku) {
        PlayBillingStandIn.owned.add(sku);
    }

    public static void clear() {
        PlayBillingStandIn.owned.clear();
    }
}
