/*
 * Tracks failed unlock attempts and a lockout deadline under two keys in the app's private
 * preferences, while the attempt limit and wait time come from the user's default preferences.
 * increaseUnlockAttempts counts a failure and may set the deadline, isUnlockTimeout compares that
 * deadline with the current time, resetUnlockTimeout zeroes the counter, and showTimoutDialog
 * tells the user and closes the activity. The deadline is stored as an absolute wall-clock time in
 * milliseconds.
 */
package com.pribeno.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.R;

/**
 * Offers some utility helper methods when trying to unlock
 */
public class UnlockHelper {
    
    /**
     * Resets the unlock timeout
     * @param act
     */
    public static void resetUnlockTimeout(Activity act) {
        SharedPreferences preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only the counter is reset; a stored deadline is left untouched, so an active lockout
        // still lasts until it passes.
        editor.putInt("com.pribeno.unlock.attempts",0); // reset flag
        editor.commit();
    }
    
    /**
     * Check timeout status
     * @param act
     */
    public static boolean isUnlockTimeout(Activity act) {
        SharedPreferences preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        // With no deadline stored the default -1 makes the result false; a stored 0, written while
        // under the limit, is false too.
        long timeout = preferences.getLong("com.pribeno.unlock.timeout", -1);
        return timeout > System.currentTimeMillis();
    }
    
    /**
     * Show timeout dialog
     * @param act
     */
    public static void showTimoutDialog(final Activity act) {
        // The dialog is built on the UI thread, so this can be called from a background thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(R.string.mvk_unlock_timeout);
                builder.setMessage(R.string.mvk_unlock_timeout_msg);
                // Not cancelable, so the only way out is OK, which finishes the activity.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.mvk_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        act.finish();
                    }
                });
                builder.show();
            }
        });
    }
    
    /**
     * Increases attempts count. Also, sets a timeout if attempts exceeds
     * the max allowed
     * @param act 
     */
    public static void increaseUnlockAttempts(Activity act) {
        SharedPreferences preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
    
        // Limit and wait are stored as strings under resource-defined keys and parsed below; a
        // non-numeric value throws NumberFormatException.
        String prefUnlockAttempts = act.getResources().getString(R.string.mvk_unlock_attempts_key);
        String prefUnlockTimeout = act.getResources().getString(R.string.mvk_unlock_timeout_key);
        
        int attemptsCnt = preferences.getInt("com.pribeno.unlock.attempts",0);
        attemptsCnt++;
        long timeout = 0;
        
        // -1, also the default when unset, turns the lock off entirely: nothing is written, not
        // even the counter.
        int maxAttempts = Integer.parseInt(settings.getString(prefUnlockAttempts, "-1"));
        long timoutWait = Long.parseLong(settings.getString(prefUnlockTimeout, "60000"));
        if(maxAttempts != -1) { /* time lock enabled */
            // Example: with a limit of 3 and the default 60000 ms, the third failure sets the
            // deadline to now + 60 s; the counter keeps growing, so each later failure pushes it
            // out again, while a failure below the limit writes 0 and lifts any earlier deadline.
            if(attemptsCnt >= maxAttempts) {
                timeout = System.currentTimeMillis() + timoutWait;
            }
            
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("com.pribeno.unlock.timeout", timeout);
            editor.putInt("com.pribeno.unlock.attempts", attemptsCnt);
            editor.commit();
        }
    }
}
