/*
 * Exports the default vault as a plain KeePass .kdb file protected by a new text password. The
 * work is a chain of dialogs and activity results: pick an export filename, copy the default vault
 * there (dropping the header of an mvk vault), fetch the current key, and pick the key file too
 * when the stored key-file flag is set. The current key is tested by opening the exported copy;
 * success leads to creating a new text key, and failure asks for the current key again. The new
 * password is set on the copy, then the default vault is reopened with the current key, which
 * finishes the activity on success.
 */
package com.pribeno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.keepassdroid.database.edit.OnFinish;
import com.pribeno.android.MVKApp;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.R;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.view.DialogsHelper;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ExportVaultActivity extends Activity {

    private static final String TAG = MvkHelper.getTagName(ExportVaultActivity.class);
    /**
     * Passed to exception dialogs, so dismissing one ends the activity.
     */
    private final View.OnClickListener finishListener = ViewHelper.createDefaultFinishListener(this);
    /**
     * Handles the result of opening the exported copy with the current key; a wrong key loops back
     * to confirmCurrentKey so the user can try again.
     */
    private final OnFinish onFinishRequestNewKey = new OnFinish() {
        @Override
        public void run() {
            if (mSuccess) {
                createPasswordKey();
            } else {
                confirmCurrentKey();
            }

        }
    };
    /**
     * Handles the result of reopening the default vault after the export password is set: success
     * finishes the activity, and failure logs the message.
     */
    private final OnFinish onFinishSetExportKey = new OnFinish() {
        @Override
        public void run() {
            if (mSuccess) {
                finish();
            } else {
                Log.d(TAG, mMessage);
            }
        }
    };
    /**
     * Current key of the default vault, kept from REQUEST_CURRENT_KEY so the default vault can be
     * reopened after the export password is set.
     */
    private String defaultVaultKey;
    /**
     * Read from preferences and sent to the key fetch, so it asks for the components the default
     * vault uses.
     */
    private int defaultVaultKeyType;
    private String keyFileName;
    private String exportVaultName;
    private String syncPassword;
    private byte[] syncSalt;
    private boolean hasKeyFile;
    /**
     * Private request codes that tell apart the four results handled in onActivityResult.
     */
    private static final int REQUEST_EXPORT_FILENAME = 0xFF01;
    private static final int REQUEST_CURRENT_KEY = 0xFF02;
    private static final int REQUEST_NEW_KEY = 0xFF03;
    private static final int REQUEST_KEYFILE_NAME = 0xFF04;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects a database with its header to be loaded already.
        syncPassword = MVKApp.getDB().mvkFileHeader.getSyncPassword();
        syncSalt = MVKApp.getDB().mvkFileHeader.getSyncSalt();

        final SharedPreferences prefs = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
        // Both preferences fall back to false and 0 when they were never stored.
        hasKeyFile = prefs.getBoolean("com.pribeno.keyfile.flag", false);
        defaultVaultKeyType = prefs.getInt("com.pribeno.vault.key.type", 0);

        // Continuing opens the internal picker for the export name; cancelling ends the activity
        // with RESULT_CANCELED.
        AlertDialog dialog = DialogsHelper.createSimpleAlertDialog(this, "Select exported KDB name",
                "Please create and/or select the filename for your export.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HelperUtil.startInternalFilePicker(ExportVaultActivity.this, REQUEST_EXPORT_FILENAME, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code is checked in turn, and only one can match a given result.
        if (resultCode == RESULT_OK) {

            /// == Return from export name selection == ///
            if (REQUEST_EXPORT_FILENAME == requestCode) {

                try {

                    exportVaultName = HelperUtil.parseFileResult(data);

                    // The extension check ignores case: backup becomes backup.kdb, and Backup.KDB
                    // stays as it is.
                    if (!exportVaultName.toLowerCase().endsWith(".kdb")) {
                        exportVaultName += ".kdb";
                    }

                    File exportedVault = new File(exportVaultName);
                    File defaultVault = HelperUtil.getDefaultDB(this);

                    // The key is confirmed only on a complete copy.
                    if (copyVaultFile(defaultVault, exportedVault)) {
                        confirmCurrentKey();
                    }

                } catch (UnsupportedEncodingException ex) {
                    ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
                }
            }

            /// == Return from current key input == ///
            if (REQUEST_CURRENT_KEY == requestCode) {
                defaultVaultKey = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);

                if (hasKeyFile) {

                    showKeyFileDialog();

                } else {
                    // Testing the key on the copy checks it and also leaves the copy opened for
                    // the password change after REQUEST_NEW_KEY.
                    KeepassHelper.openDatabase(exportVaultName, defaultVaultKey, this, onFinishRequestNewKey, false);
                }
            }

            /// == Return from new key input == ///
            if (REQUEST_NEW_KEY == requestCode) {
                // Only the text part of the created key is used.
                String exportVaultKey = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART);

                File defaultVault = HelperUtil.getDefaultDB(this);
                // The export is keyed by a text password alone. The password is set while the
                // exported copy is the database opened last.
                KeepassHelper.setDatabasePassword(this, MvkApiConstants.KEY_TEXT, exportVaultKey, false);
                // Reopening the default vault makes it the open database again, with the key file
                // when one is needed; its callback finishes the activity.
                if (hasKeyFile) {
                    KeepassHelper.openDatabase(defaultVault.getAbsolutePath(), keyFileName, defaultVaultKey, this, onFinishSetExportKey, true);
                } else {
                    KeepassHelper.openDatabase(defaultVault.getAbsolutePath(), defaultVaultKey, this, onFinishSetExportKey, true);
                }
            }

            /// == Return from keyfile location input == ///
            if (REQUEST_KEYFILE_NAME == requestCode) {
                try {

                    keyFileName = HelperUtil.parseFileResult(data);
                    // The current key and the key file are checked against the exported copy.
                    KeepassHelper.openDatabase(exportVaultName, keyFileName, defaultVaultKey, this, onFinishRequestNewKey, false);

                } catch (Exception ex) {
                    ViewHelper.displayException(ex, this, finishListener);
                }
            }

        } else {
            // A cancelled step at any stage ends the export; a copy already written stays on disk.
            finish();
        }
    }

    /**
     * Not cancelable; OK opens the key file picker, whose result arrives as REQUEST_KEYFILE_NAME.
     */
    private void showKeyFileDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.mvk_keyfile_locked);
        builder.setMessage(R.string.mvk_keyfile_locked_tip);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mvk_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HelperUtil.startFilePicker(ExportVaultActivity.this, REQUEST_KEYFILE_NAME, false);
            }
        });

        builder.show();

    }

    /**
     * Reached after a complete copy and again after a failed unlock; the key fetch uses the stored
     * key type so it asks for the right components.
     */
    private void confirmCurrentKey() {

        AlertDialog dialog = DialogsHelper.createSimpleAlertDialog(this, "Input current key",
                "Please input the for your currently active vault.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(ExportVaultActivity.this);

                        Intent intent = new Intent(MvkAndroidConstants.ACTION_FETCH_KEY);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, userAccount.getEmail());
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, defaultVaultKeyType);

                        startActivityForResult(intent, REQUEST_CURRENT_KEY);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Reached only after the current key has opened the copy; it launches text key creation under
     * REQUEST_NEW_KEY.
     */
    private void createPasswordKey() {

        AlertDialog dialog = DialogsHelper.createSimpleAlertDialog(this, "Input new key",
                "Please input a new text password for your KeePass database.",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(ExportVaultActivity.this);

                        Intent intent = new Intent(MvkAndroidConstants.ACTION_CREATE_TEXT_KEY);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                        intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, userAccount.getEmail());

                        startActivityForResult(intent, REQUEST_NEW_KEY);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Returns true only when the whole copy was written and closed.
     */
    private boolean copyVaultFile(File source, File destination) {

        // Both streams start null so the finally block can tell which ones were opened.
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        boolean complete = false;

        try {

            // Copying a file onto itself is refused: the picker is reopened and false is returned,
            // so no key prompt follows.
            if (destination.getAbsoluteFile().equals(source.getAbsoluteFile())) {
                HelperUtil.startInternalFilePicker(this, REQUEST_EXPORT_FILENAME, true);

            } else {

                // The file is created only when it is missing; a failed creation is reported
                // through the IOException handler.
                if (!destination.exists()) {
                    if (!destination.createNewFile()) {
                        throw new IOException("Vault export file could not be created.");
                    }
                }

                inStream = new BufferedInputStream(new FileInputStream(source));
                // Opening the output truncates any existing file, so an earlier export with that
                // name is replaced.
                outStream = new BufferedOutputStream(new FileOutputStream(destination));

                // MVK vaults carry a header in front of the KeePass data
                if (source.getAbsolutePath().toLowerCase().endsWith("mvk")) {
                    // The bytes dropped are the data offset from the loaded database's header; for
                    // example, an offset of 512 starts the copy at the 513th byte.
                    inStream.skip(MVKApp.getDB().mvkFileHeader.getDataOffset());
                }

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int copied = inStream.read(buffer);

                while (copied > 0) {
                    outStream.write(buffer, 0, copied);
                    copied = inStream.read(buffer);
                }
                // Set only after every chunk is written; the finally block can still clear it if
                // flushing or closing the output fails.
                complete = true;
            }

        } catch (IOException inputOutputEx) {
            ViewHelper.displayException(inputOutputEx, ExportVaultActivity.this, finishListener);

        } finally {

            // Failures while closing are shown with the finishing listener, just like copy errors.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                    ViewHelper.displayException(ex, ExportVaultActivity.this, finishListener);
                }
                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException ex) {
                        complete = false;
                        ViewHelper.displayException(ex, ExportVaultActivity.this, finishListener);
                    }
                }
            }
        }
        return complete;
    }
}
