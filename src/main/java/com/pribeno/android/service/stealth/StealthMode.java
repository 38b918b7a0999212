package com.pribeno.android.service.stealth;

import android.app.Activity;
import android.content.Context;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkServiceConstants;

/**
 * While stealth mode is on, the app opens only through the secret dial number: OutgoingCallReceiver
 * marks the intent it starts with EXTRA_STEALTH_OPEN.
 */
public class StealthMode {

    public static final String EXTRA_STEALTH_OPEN = "com.pribeno.stealth.open";

    public static boolean canOpenFromIntent(Activity act) {
        boolean enabled = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE, false);
        return !enabled || act.getIntent().getBooleanExtra(EXTRA_STEALTH_OPEN, false);
    }
}
