/*
 * Replaces the key of the currently open vault with a newly created one. onCreate refuses any
 * vault whose filename does not end in mvk and shows a warning that closes the activity. Otherwise
 * it launches the key-creation activity with the stored user's email and the open vault's sync
 * password and salt. The result comes back to onActivityResult, which reads the new key and its
 * type, and changeDatabaseKey applies them through KeepassHelper before finishing.
 */
package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.keepassdroid.LockingActivity;
import com.pribeno.android.MVKApp;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

public class ChangeVaultKeyActivity extends LockingActivity {

    private static final String TAG = MvkHelper.getTagName(ChangeVaultKeyActivity.class);
    /**
     * Both are filled from the key-creation result and read only by changeDatabaseKey.
     */
    private String keyValue;
    private int keyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String currentVaultFilename = MVKApp.getDB().mFilename;

        // The suffix check ignores case, so V.MVK passes, and it needs no dot, so a name like
        // vaultmvk passes as well.
        if (!currentVaultFilename.toLowerCase().endsWith("mvk")) {
            showWarningDialog();

        } else {
            // The stored account supplies the email passed to key creation.
            UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);

            Intent intent = new Intent(MvkAndroidConstants.ACTION_CREATE_KEY);
            intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, userAccount.getEmail());
            intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, MVKApp.getDB().mvkFileHeader.getSyncPassword());
            intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, MVKApp.getDB().mvkFileHeader.getSyncSalt());

            // This is the only request code handled. Any other code just finishes.
            startActivityForResult(intent, MvkAndroidConstants.REQUEST_NEW_KEY_VALUE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed key creation leaves the database key unchanged.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "result code not OK: " + resultCode);
            finish();

        } else {

            switch (requestCode) {

                case MvkAndroidConstants.REQUEST_NEW_KEY_VALUE:

                    keyValue = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);
                    keyType = data.getIntExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, 0);
                    changeDatabaseKey();
                    break;

                default:
                    finish();
            }
        }
    }

    private void changeDatabaseKey() {

        // An empty or missing key leaves the database key unchanged; the activity finishes either
        // way.
        if (!HelperUtil.isEmpty(keyValue)) {

            // The new key goes to KeepassHelper together with its component bitmask.
            KeepassHelper.setDatabasePassword(this, keyType, keyValue, true);

        } else {
            Log.d(TAG, "null key - could not change database key");
        }

        finish();
    }

    /**
     * Pressing OK finishes the activity; no result is set, so the caller sees RESULT_CANCELED.
     */
    private void showWarningDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cannot change key");
        builder.setMessage("MVK cannot change the key for this current vault. Please switch back to your MVK vault.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }
}
