/*
 * Lets the user switch the app to another vault file, proving the choice by unlocking it. onCreate
 * reads the email and the sync password and salt from the open database header. It then either
 * takes the file from a view intent or opens a file picker. A chosen file leads to a dialog asking
 * about a key file, then to a key-component dialog that starts a key-fetching activity. Each step
 * comes back through onActivityResult, which routes on request code; the key results call
 * openDatabase, and OnFinishUnlockAttempt either warns of a wrong password or stores the key type
 * and setup flag before finishing with RESULT_OK.
 */
package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.keepassdroid.LockingActivity;
import com.keepassdroid.database.edit.OnFinish;
import com.pribeno.android.MVKApp;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.R;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ChangeVaultFileActivity extends LockingActivity {

    private static final String TAG = MvkHelper.getTagName(ChangeVaultFileActivity.class);
    /**
     * Given to the wrong-password warning, so dismissing it closes the activity without calling
     * setResult, and the caller gets the default RESULT_CANCELED.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    /**
     * One callback instance serves every unlock attempt made by openDatabase.
     */
    private final OnFinishUnlockAttempt onFinishUnlockAttempt = new OnFinishUnlockAttempt();
    private File vaultFile;
    private String email;
    private String keyfileName;
    /**
     * Set once a key file is picked; openDatabase reads it to choose the overload that also takes
     * keyfileName.
     */
    private boolean hasKeyfile;
    private String action;
    /**
     * When true, a successful unlock writes the key type and the setup flag to shared preferences.
     */
    private boolean saveResult;
    /**
     * Sync password and salt are taken from the database already open in the app and passed on to
     * the key-fetching activity.
     */
    private String syncPassword;
    private byte[] syncSalt;
    private String keyValue;
    /**
     * Bitmask of key components, set from the dialog in getVaultKey or from a
     * REQUEST_NEW_KEY_VALUE result.
     */
    private int keyType;

    /// == Android UI Lifecycle == ///
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        email = intent.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);

        // Expects a database with its header to be loaded before this activity starts.
        syncPassword = MVKApp.getDB().mvkFileHeader.getSyncPassword();
        syncSalt = MVKApp.getDB().mvkFileHeader.getSyncSalt();

        // The email is passed to the key-fetching step, so without one the activity ends at once.
        if (HelperUtil.isEmpty(email)) {
            //Email blank
            Log.d(TAG, "No email specified");
            finish();

        } else {

            action = intent.getAction();
            saveResult = intent.getBooleanExtra(MvkAndroidConstants.EXTRA_FIELD_SAVE_RESULT, false);
            // A vault file handed in with a view action is used as it is; otherwise the user picks one.
            if (Intent.ACTION_VIEW.equals(action)) {
                // Only the file-scheme prefix is removed, and what is left is used as a plain
                // filesystem path.
                setVaultAndLaunchKeyfileActivity(new File(intent.getDataString().replace("file://", "")));
            } else {
                getUserSpecifiedVault();
            }
        }
    }

    /**
     * Shows the wait indicator and opens the picker under request code 1, whose result goes to
     * handleDatabaseLocation.
     */
    private void getUserSpecifiedVault() {

        ViewHelper.displayUserWait(this);
        HelperUtil.startFilePicker(this, 1, false);
    }

    /**
     * Takes a View so it can serve as a click handler, and reports cancellation explicitly before
     * finishing.
     */
    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result from any step ends the whole activity, whichever request it
        // answers.
        if (resultCode != RESULT_OK) {
            finish();

        } else {

            switch (requestCode) {

                // Request code 1 answers the vault file picker started by getUserSpecifiedVault.
                case 1:
                    handleDatabaseLocation(data);
                    break;

                // Request code 2 answers the key file picker started from the key file dialog.
                case 2:
                    handleKeyFileLocation(data);
                    break;

                // REQUEST_NEW_KEY_VALUE results carry their own key type. For REQUEST_KEY_VALUE,
                // keyType was already set in getVaultKey before launch, so only the key is read.
                case MvkAndroidConstants.REQUEST_NEW_KEY_VALUE:
                    keyValue = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);
                    keyType = data.getIntExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, 0);
                    openDatabase();
                    break;

                case MvkAndroidConstants.REQUEST_KEY_VALUE:
                    keyValue = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);
                    openDatabase();
                    break;

                // An unknown request code is only logged, and the activity stays open.
                default:
                    Log.d(TAG, "Unhandled request code in: " + ChangeVaultFileActivity.class.getName());
            }
        }
    }

    /**
     * Turns the picker result into a path; an encoding failure while parsing is shown with a
     * listener that finishes the activity.
     */
    private void handleDatabaseLocation(Intent data) {

        try {

            String filename = HelperUtil.parseFileResult(data);
            setVaultAndLaunchKeyfileActivity(new File(filename));

        } catch (UnsupportedEncodingException ex) {
            ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
        }
    }

    /**
     * Records the vault, then asks whether a key file protects it: yes opens the key file picker
     * (request 2, then handleKeyFileLocation), and no goes straight to getVaultKey.
     */
    private void setVaultAndLaunchKeyfileActivity(File vaultFile) {

        this.vaultFile = vaultFile;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to take one of the two paths.
        builder.setTitle(R.string.mvk_help_keyfile)
                .setCancelable(false)
                .setMessage(R.string.mvk_help_keyfile_tip)
                .setPositiveButton(R.string.mvk_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        HelperUtil.startFilePicker(ChangeVaultFileActivity.this, 2, false);
                    }
                })
                .setNegativeButton(R.string.mvk_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getVaultKey();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Asks which components make up the vault key and starts the key-fetching activity under
     * REQUEST_KEY_VALUE. keyType is stored before the launch because that result carries only the
     * key.
     */
    private void getVaultKey() {

        // Indexes follow the order of the key choices array; the null checked-items argument below
        // starts every item unchecked.
        final boolean[] selectedKeys = new boolean[3];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.key_components);
        builder.setCancelable(false);
        builder.setMultiChoiceItems(R.array.key_choices, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selectedKeys[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.mvk_button_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Key type is a bitmask of the selected key components
                int vaultType = (selectedKeys[0] ? MvkApiConstants.KEY_TEXT : 0) |
                        (selectedKeys[1] ? MvkApiConstants.KEY_VOICE : 0) |
                        (selectedKeys[2] ? MvkApiConstants.KEY_PATTERN : 0);

                // For example, text and pattern checked gives KEY_TEXT | KEY_PATTERN; nothing
                // checked gives 0, and that is still sent.
                keyType = vaultType;
                Intent intent = new Intent(MvkAndroidConstants.ACTION_FETCH_KEY);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, vaultType);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, ChangeVaultFileActivity.this.email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);

                startActivityForResult(intent, MvkAndroidConstants.REQUEST_KEY_VALUE);
            }
        });
        builder.setNegativeButton(R.string.mvk_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Records the key file path, then continues to key-component selection just as the no-key-file
     * path does.
     */
    private void handleKeyFileLocation(Intent data) {

        try {

            hasKeyfile = true;
            keyfileName = HelperUtil.parseFileResult(data);
            getVaultKey();

        } catch (UnsupportedEncodingException ex) {
            ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
        }
    }

    /**
     * Unlocks the chosen vault with the collected key, adding the key file path when one was
     * picked; the outcome arrives in onFinishUnlockAttempt.
     */
    private void openDatabase() {

        String filename = vaultFile.getAbsolutePath();
        if (hasKeyfile) {
            KeepassHelper.openDatabase(filename, keyfileName, keyValue, this, onFinishUnlockAttempt, true);
        } else {
            KeepassHelper.openDatabase(filename, keyValue, this, onFinishUnlockAttempt, true);
        }
    }

    private class OnFinishUnlockAttempt extends OnFinish {

        @Override
        public void run() {

            // mSuccess comes from the OnFinish base and reflects the unlock attempt; on failure
            // the warning's listener ends the activity.
            if (!mSuccess) {

                ViewHelper.displayUserWarning(R.string.mvk_incorrect_password, ChangeVaultFileActivity.this, cancelListener);

            } else {

                /// == Store vault type and complete setup == ///
                if (saveResult) {
                    // Written only after a successful unlock, so a wrong key never changes the
                    // stored key type.
                    SharedPreferences prefs = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com.pribeno.vault.key.type", keyType);
                    editor.putBoolean("com.pribeno.setup.flag", true);
                    // apply writes in the background and exists from API 9 (Gingerbread) onward;
                    // older versions use the blocking commit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        editor.apply();
                    } else {
                        editor.commit();
                    }
                }

                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
