/*
 * Stand-in for the KeePassDroid library's AboutDialog: a plain dialog naming the app.
 */
package com.keepassdroid;

import android.app.Activity;
import android.app.AlertDialog;

import com.pribeno.android.R;

public class AboutDialog {

    public static void show(Activity act) {
        new AlertDialog.Builder(act)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
