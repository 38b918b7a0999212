/*
 * Groups the navigation-drawer actions: IHandler declares one callback per drawer item, each
 * taking the clicked View in the shape of an android:onClick handler, and DefaultHandler supplies
 * static implementations that take the Activity to launch from. Most actions start a screen with
 * the user's email as an extra; settings and about delegate to keepassdroid helpers, and the
 * password-groups action replaces the current activity with GroupActivity.
 */
package com.pribeno.android.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.keepassdroid.AboutDialog;
import com.keepassdroid.GroupActivity;
import com.keepassdroid.settings.AppSettingsActivity;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.activity.ChangeVaultFileActivity;
import com.pribeno.android.activity.ChangeVaultKeyActivity;
import com.pribeno.android.activity.ExportVaultActivity;

public class NavDrawerItemHandler {
    public static interface IHandler {
        public void onSettings(View v);
        public void onSwitchVault(View v);
        public void onExportVault(View v);
        public void onChangeKey(View v);
        public void onSetupStealthMode(View v);
        public void onAboutDialog(View v);
        public void onChangeVoiceKey(View v);
        public void onPasswordGroups(View v);
    }

    /**
     * Default implementation
     */
    public static final class DefaultHandler {
        public static void onSettings(Activity act) {
            AppSettingsActivity.Launch(act);
        }
        
        public static void onAboutDialog(Activity act) {
            AboutDialog.show(act);
        }
        
        public static void onSwitchVault(Activity act, String email) {
            Intent switchIntent = new Intent(act, ChangeVaultFileActivity.class);
            switchIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
            act.startActivity(switchIntent);            
        }
        
        public static void onExportVault(Activity act, String email) {
            Intent exportIntent = new Intent(act, ExportVaultActivity.class);
            exportIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
            act.startActivity(exportIntent);                       
        }
        
        public static void onChangeKey(Activity act, String email) {
            Intent resetKeyIntent = new Intent(act, ChangeVaultKeyActivity.class);
            resetKeyIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
            act.startActivity(resetKeyIntent);                       
        }
        
        public static void onSetupStealthMode(Activity act, String email) {
            // An implicit action with no package set, so the system resolves it to whichever
            // activity handles ACTION_SETUP_STEALTH; the extras name this app's package, a
            // launcher alias component and the startup activity class.
            Intent stealthSetupIntent = new Intent(MvkAndroidConstants.ACTION_SETUP_STEALTH);
            stealthSetupIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_APP, "com.pribeno.android");
            stealthSetupIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_COMPONENT, "com.pribeno.android.alias.IconLauncher");
            stealthSetupIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
            stealthSetupIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_CLASSNAME, "com.pribeno.android.activity.StartupActivity");
            act.startActivity(stealthSetupIntent);
        }
        
        public static void onChangeVoiceKey(Activity act, String email, String syncPassword, byte[] syncSalt) {
            Intent voiceIntent = new Intent(MvkAndroidConstants.ACTION_RESET_VOICE_KEY);
            // setPackage restricts resolution of the action to activities of this app.
            voiceIntent.setPackage(act.getPackageName());
            voiceIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
            // The sync password and salt are forwarded unchanged as extras.
            voiceIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
            voiceIntent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
            act.startActivity(voiceIntent);
        }
        
        public static void onPasswordGroups(Activity act) {
            // Launched with FLAG_ACTIVITY_CLEAR_TOP so an existing GroupActivity comes to the
            // front with activities above it removed; the caller is then finished so it does not
            // stay in the back stack.
            GroupActivity.launch(act, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.finish(); /* finish previous activity */
        } 
    }
}
