package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.keepassdroid.LockingActivity;
import com.pribeno.android.MVKApp;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

/**
 * Obtains a new key from the CreateKey activity and sets it as the password of the currently open
 * database. This only works for vaults whose filename ends in "mvk".
 */
public class ChangeVaultKeyActivity extends LockingActivity {

    private static final String TAG = MvkHelper.getTagName(ChangeVaultKeyActivity.class);
    private String keyValue;
    private int keyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String currentVaultFilename = MVKApp.getDB().mFilename;

        // Case-insensitive suffix check with no dot, so both "vault.MVK" and "xmvk" count as MVK
        // vaults.
        if (!currentVaultFilename.toLowerCase().endsWith("mvk")) {
            showWarningDialog();

        } else {
            UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);

            Intent intent = new Intent("com.pribeno.android.service.CreateKey");
            intent.putExtra("user.account.email", userAccount.getEmail());
            intent.putExtra("mvk.sync.pwd", MVKApp.getDB().mvkFileHeader.getSyncPassword());
            intent.putExtra("mvk.sync.salt", MVKApp.getDB().mvkFileHeader.getSyncSalt());

            // 7441 is the only request code handled. Any other code just finishes.
            startActivityForResult(intent, 7441);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != RESULT_OK) {
            Log.d(TAG, "result code not OK: " + resultCode);
            finish();

        } else {

            switch (requestCode) {

                case 7441:

                    keyValue = data.getStringExtra("unlock.key.final");
                    keyType = data.getIntExtra("key.type", 0);
                    changeDatabaseKey();
                    break;

                default:
                    finish();
            }
        }
    }

    private void changeDatabaseKey() {

        // An empty or missing key leaves the database key unchanged.
        if (!HelperUtil.isEmpty(keyValue)) {

            KeepassHelper.setDatabasePassword(this, keyType, keyValue, true);

        } else {
            Log.d(TAG, "null key - could not change database key");
        }

        // Finishes in both cases without setting a result.
        finish();
    }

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
