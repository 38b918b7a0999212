/*
 * Settings come from the shared preferences that StealthSetupActivity writes: the enable flag, the
 * dial number and the class of the activity to open. An outgoing call that matches is cancelled
 * and that activity is started with StealthMode.EXTRA_STEALTH_OPEN set.
 * StealthMode.canOpenFromIntent accepts the launch because of that extra.
 */
package com.pribeno.android.service.stealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkServiceConstants;

/**
 * Dialling the stealth number while stealth mode is on cancels the call and opens the stored
 * activity instead.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        String number = preferences.getString(MvkServiceConstants.MVK_PREFS_STEALTH_NUMBER, "");
        // The stored number is the receiver of equals, so a missing phone-number extra (null)
        // compares false instead of throwing.
        if (preferences.getBoolean(MvkServiceConstants.MVK_PREFS_STEALTH_ENABLE, false)
                && number.equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
            // A null result data cancels the call.
            setResultData(null);
            Intent openIntent = new Intent();
            // The class name is the one StealthSetupActivity saved from its app.activity.classname
            // extra.
            openIntent.setClassName(context, preferences.getString(MvkServiceConstants.MVK_PREFS_STEALTH_ACTIVITY, null));
            // A BroadcastReceiver's context is not an activity, so starting an activity from it
            // needs a new task.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.putExtra(StealthMode.EXTRA_STEALTH_OPEN, true);
            context.startActivity(openIntent);
        }
    }
}
