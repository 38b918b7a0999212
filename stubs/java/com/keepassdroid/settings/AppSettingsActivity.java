/*
 * Stand-in for the KeePassDroid library's AppSettingsActivity: the settings screen, showing
 * R.xml.mvk_settings (unlock attempts and unlock timeout).
 */
package com.keepassdroid.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pribeno.android.R;

public class AppSettingsActivity extends PreferenceActivity {

    public static void Launch(Activity act) {
        act.startActivity(new Intent(act, AppSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mvk_settings);
    }
}
