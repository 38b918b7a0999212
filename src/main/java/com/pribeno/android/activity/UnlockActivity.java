package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.keepassdroid.LockingActivity;
import com.keepassdroid.database.edit.OnFinish;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.R;
import com.pribeno.android.data.MvkFileHeader;
import com.pribeno.android.data.MvkFileUtil;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.view.DialogsHelper;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;
import com.pribeno.android.util.UnlockHelper;

import java.io.IOException;

/**
 * Reads the default vault's header and asks for a key file if one is flagged. It then fetches the
 * key with REQUEST_KEY_VALUE and opens the vault. Failed opens count toward the unlock timeout.
 */
public class UnlockActivity extends LockingActivity {

  private final static String TAG = MvkHelper.getTagName(UnlockActivity.class);
  /**
   * onResume also runs when the FetchKey activity or file picker returns, so this flag stops the
   * key from being requested twice. Only a successful unlock followed by a pause sets it again.
   */
  private boolean startFetchKey = true;
  private boolean isDBUnlocked = false;
  private boolean hasKeyfile;
  private String databaseFilename;
  private String keyfileFilename;
  private SharedPreferences preferences;
  private final OnFinishUnlockAttempt onFinish = new OnFinishUnlockAttempt();
  private MvkFileHeader mvkFileHeader;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
  	}

    ViewHelper.displayUserWait(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Request the vault key
    if (startFetchKey) {
      startFetchKey = false;

      preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
      databaseFilename = HelperUtil.getDefaultDB(this).getAbsolutePath();
      hasKeyfile = preferences.getBoolean("com.pribeno.keyfile.flag", false);

      try {
        // The header must be read before getUnlockKey, which takes the key type and sync values
        // from it. Any failure here shows the error and finishes.
        mvkFileHeader = MvkFileUtil.readMvkFileHeader(databaseFilename);
        if (hasKeyfile) {
          showKeyFileDialog();
        } else {
          getUnlockKey();
        }
      } catch (Exception ex) {
        ViewHelper.displayException(ex, this, ViewHelper.createDefaultFinishListener(this));
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // After an unlock, fetch the key again when the activity resumes
    if (isDBUnlocked) {
      startFetchKey = true;
      isDBUnlocked = false;
    }
  }

  @Override
  protected void onActivityResult(int request, int response, Intent data) {

    // Handle response codes for various ways to exit the activity
    if (response == RESULT_CANCELED) {
      finish();
      return;
    } else if (response != RESULT_OK) {
      String msg = String.format("unexpected result code [%d] for request [%d]", response, request);
      Log.e(TAG, msg);
      finish();
      return;
    }

    // onActivityResult runs before onResume, so these fields are loaded here instead of relying on
    // onResume. In an instance recreated while a child ran, this result continues the unlock, so
    // onResume does not start another one.
    preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
    databaseFilename = HelperUtil.getDefaultDB(this).getAbsolutePath();
    hasKeyfile = preferences.getBoolean("com.pribeno.keyfile.flag", false);
    startFetchKey = false;

    // Key file picked
    if (request == 2) {
      try {
          keyfileFilename = HelperUtil.parseFileResult(data);
          mvkFileHeader = MvkFileUtil.readMvkFileHeader(databaseFilename);
          getUnlockKey();
      } catch (IOException ex) {
          ViewHelper.displayException(ex, this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              finish();
            }
          });
        }
      }
    /*
     * Vault key fetched
     *
     * Use the returned key to unlock the database.
     */
    else if (request == MvkAndroidConstants.REQUEST_KEY_VALUE) {
      String unlockKey = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);
      unlockDatabase(unlockKey);
    } else {
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.error, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //  Handle item selection
    boolean handledFlag = false;
    switch (item.getItemId()) {
      case R.id.menu_change_database:
        Intent i = new Intent(this, ChangeVaultFileActivity.class);
        i.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, UserRecordPersistence.retrieveUserStatus(this).getEmail());
        startActivity(i);
        finish();
        handledFlag = true;
        break;
    }

    if (!handledFlag) {
      handledFlag = super.onOptionsItemSelected(item);
    }
    return handledFlag;
  }


  private void unlockDatabase(String unlockKey) {
    if (hasKeyfile) {
      // keyfileFilename is set only by the request 2 result, so hasKeyfile implies the picker has
      // returned.
      KeepassHelper.openDatabase(databaseFilename, keyfileFilename, unlockKey, this, onFinish, true);
    } else {
      KeepassHelper.openDatabase(databaseFilename, unlockKey, this, onFinish, true);
    }
  }

  /*
   * getUnlockKey
   *
   * Does the actual fetch of the key. Called directly, or once the key file
   * has been picked.
   */
  private void getUnlockKey() {
    // Ask for the vault key
    UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
    // Unlike StartupActivity, this always uses FetchKey, because the vault already exists and its
    // header holds the key type.
    Intent intent = new Intent(MvkAndroidConstants.ACTION_FETCH_KEY);
    intent.setPackage(getPackageName());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, userAccount.getEmail());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, mvkFileHeader.getKeyType());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, mvkFileHeader.getSyncPassword());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, mvkFileHeader.getSyncSalt());
    startActivityForResult(intent, MvkAndroidConstants.REQUEST_KEY_VALUE);
  }

  private void showKeyFileDialog() {
    //Show the key file location prompt
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.mvk_keyfile_locked);
    builder.setMessage(R.string.mvk_keyfile_locked_tip);
    // Not cancelable, so with a key file flagged the user can only proceed by picking one.
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.mvk_button_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        HelperUtil.startFilePicker(UnlockActivity.this, 2, false);
      }
    });
    builder.show();
  }

  /*
   * OnFinishUnlockAttempt
   *
   * On failure counts the attempt and offers a retry unless the unlock has
   * timed out. On success resets the unlock timeout.
   */
  private class OnFinishUnlockAttempt extends OnFinish {
    @Override
    public void run() {
      if (!mSuccess) {
        // The attempt is counted before the timeout check, so the failing attempt itself can
        // trigger the timeout.
        UnlockHelper.increaseUnlockAttempts(UnlockActivity.this);

        if (UnlockHelper.isUnlockTimeout(UnlockActivity.this)) {
          UnlockHelper.showTimoutDialog(UnlockActivity.this);
        } else {
          SharedPreferences preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
          SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnlockActivity.this);
          String prefUnlockAttempts = getResources().getString(R.string.mvk_unlock_attempts_key);
          int attempts = preferences.getInt("com.pribeno.unlock.attempts", 0);
          // The maximum is stored as a string in the default preferences. A non-numeric value
          // throws NumberFormatException. With a maximum of 5 and 2 attempts, 3 tries remain. With
          // the "-1" default there is no limit, so no count of tries left is shown.
          int maxAttempts = Integer.parseInt(settings.getString(prefUnlockAttempts, "-1"));

          int remainingTries = maxAttempts - attempts;

          String msg = (maxAttempts == -1) ? getString(R.string.mvk_incorrect_password)
              : getResources().getQuantityString(R.plurals.mvk_unlock_attempt_fail_msg, remainingTries,
              remainingTries);
          // The first listener retries from the key file prompt or from the key fetch. The second
          // cancels and finishes.
          final AlertDialog dialog = DialogsHelper.createSimpleAlertDialog(UnlockActivity.this, "Unlock Failed",
              msg, new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (hasKeyfile) {
                    showKeyFileDialog();
                  } else {
                    getUnlockKey();
                  }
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
      } else {
        UnlockHelper.resetUnlockTimeout(UnlockActivity.this);
        // The next onPause sees this flag and arms startFetchKey again, so a return to this
        // activity fetches the key anew.
        isDBUnlocked = true;
      }
    }
  }

}
