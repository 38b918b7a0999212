/*
 * Stand-in for the KeePassDroid library's Interaction: whether any activity handles an action.
 */
package com.keepassdroid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Interaction {

    public static boolean isIntentAvailable(Context ctx, String action) {
        Intent intent = new Intent(action);
        return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
