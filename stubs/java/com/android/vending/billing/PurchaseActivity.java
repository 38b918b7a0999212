/*
 * Stand-in for the Google Play billing service's purchase screen: the store refuses every purchase,
 * so it always finishes with RESULT_CANCELED.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
