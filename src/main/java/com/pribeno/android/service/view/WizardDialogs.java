/*
 * Lazily builds and caches the tutorial AlertDialogs for one Activity: each getter creates its
 * dialog on first call and returns the same instance afterward. The welcome dialog chains to the
 * info dialog through Next, or to the disable dialog through its exit button. The disable dialog
 * writes one of two tutorial flags to shared preferences. The key and info dialogs have OK buttons
 * that only dismiss.
 */
package com.pribeno.android.service.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.R;

public class WizardDialogs {
    private final Activity act;
    /**
     * Each stays null until its getter runs and is reused afterward; the dialogs are built against
     * act, so this object should not outlive that activity.
     */
    private AlertDialog welcomeDialog;
    private AlertDialog infoButtonDialog;
    private AlertDialog disableTutorialDialog;
    private AlertDialog voiceKeyDialog;
    private AlertDialog passwordKeyDialog;
    private AlertDialog patternKeyDialog;
    private AlertDialog combinedKeyDialog;

    public WizardDialogs(Activity ctx) {
        act = ctx;
    }

    public AlertDialog getWelcomeDialog() {
        if (welcomeDialog != null) {
            return welcomeDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.mvk_tut_welcome)
                .setMessage(R.string.mvk_tut_welcome_tip);

        // AlertDialog buttons dismiss their dialog automatically, so welcome closes before the
        // next dialog, itself built lazily on first use, is shown.
        builder.setNegativeButton(R.string.mvk_tut_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getDisableTutorialDialog().show();
            }
        });

        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getInfoButtonDialog().show();
            }
        });

        welcomeDialog = builder.create();
        return welcomeDialog;
    }

    public AlertDialog getPasswordDialog() {
        if (passwordKeyDialog != null) {
            return passwordKeyDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        // Inflated with a null parent, so layout_* attributes on the layout's root element are
        // ignored; the builder supplies the container.
        View v = inflater.inflate(R.layout.mvk_tut_password, null);
        builder.setView(v)
                .setTitle(R.string.mvk_tut_password_key)
                .setMessage(R.string.mvk_tut_password_key_tip);

        // The empty handler still closes the dialog, because AlertDialog dismisses on any button
        // press.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        passwordKeyDialog = builder.create();
        return passwordKeyDialog;
    }

    /**
     * Same pattern as the password dialog, with the mvk_tut_voice layout as its custom view.
     */
    public AlertDialog getVoiceKeyDialog() {
        if (voiceKeyDialog != null) {
            return voiceKeyDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        View v = inflater.inflate(R.layout.mvk_tut_voice, null);
        builder.setView(v)
                .setTitle(R.string.mvk_tut_voice_key)
                .setMessage(R.string.mvk_tut_voice_key_tip);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        voiceKeyDialog = builder.create();
        return voiceKeyDialog;
    }

    /**
     * Same pattern again, using the mvk_tut_pattern layout.
     */
    public AlertDialog getPatternDialog() {
        if (patternKeyDialog != null) {
            return patternKeyDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        View v = inflater.inflate(R.layout.mvk_tut_pattern, null);
        builder.setView(v)
                .setTitle(R.string.mvk_tut_pattern_key)
                .setMessage(R.string.mvk_tut_pattern_key_tip);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        patternKeyDialog = builder.create();
        return patternKeyDialog;
    }

    /**
     * Unlike the other key dialogs it has no custom view, only a title and a message.
     */
    public AlertDialog getCombinedDialog() {
        if (combinedKeyDialog != null) {
            return combinedKeyDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.mvk_tut_combined_key)
                .setMessage(R.string.mvk_tut_combined_key_tip);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        combinedKeyDialog = builder.create();
        return combinedKeyDialog;
    }

    /**
     * Last step reached from welcome's Next button; its OK only dismisses, so the chain ends here.
     */
    public AlertDialog getInfoButtonDialog() {
        if (infoButtonDialog != null) {
            return infoButtonDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        LayoutInflater inflater = act.getLayoutInflater();
        View v = inflater.inflate(R.layout.mvk_tut_info, null);
        builder.setView(v)
                .setTitle(R.string.mvk_tut_info)
                .setMessage(R.string.mvk_tut_info_tip);

        builder.setPositiveButton("OK, got it!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        infoButtonDialog = builder.create();
        return infoButtonDialog;
    }

    /**
     * The negative button turns the tutorial off for good through disableTutorial; the positive
     * button only sets the session flag, leaving the permanent setting as it was.
     */
    public AlertDialog getDisableTutorialDialog() {
        if (disableTutorialDialog != null) {
            return disableTutorialDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.mvk_tut_disable)
                .setMessage(R.string.mvk_tut_disable_tip);

        // Add the buttons
        builder.setNegativeButton("Disable tutorial", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                disableTutorial();
            }
        });
        builder.setPositiveButton("Show next time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                disableSessionTutorial();
            }
        });
        disableTutorialDialog = builder.create();
        return disableTutorialDialog;
    }

    /**
     * Stores false under MVK_PREFS_TUTORIAL, using asynchronous apply() on API 9 and later and
     * synchronous commit() before that; it is public so callers can switch the tutorial off
     * without the dialog.
     */
    public void disableTutorial() {
        SharedPreferences preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MvkServiceConstants.MVK_PREFS_TUTORIAL, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Stores true under the session flag and leaves MVK_PREFS_TUTORIAL untouched, so this path
     * does not disable the tutorial permanently.
     */
    private void disableSessionTutorial() {
        SharedPreferences preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MvkServiceConstants.MVK_PREFS_TUTORIAL_SESSION_FLAG, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
