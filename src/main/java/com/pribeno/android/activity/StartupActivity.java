/*
 * Decides at launch whether to hand over to UnlockActivity, create a new user and vault, reset the
 * user, or import a vault file, by chaining child activities through startActivityForResult and
 * resuming in onActivityResult. The deciding inputs are the setup flag in shared preferences, the
 * fetched or cached user status, and whether the default vault file exists. Values needed by later
 * steps (email, key type, sync password and salt, createVault) are kept in fields between
 * callbacks. A successful vault open through OnFinishUnlockAttempt stores the key type and sets
 * the setup flag, so the next launch skips fetching the user.
 */
package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;
import com.keepassdroid.LockingActivity;
import com.keepassdroid.database.edit.OnFinish;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.R;
import com.pribeno.android.data.MvkFileHeader;
import com.pribeno.android.data.MvkFileUtil;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.stealth.StealthMode;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;
import com.pribeno.android.util.UnlockHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Drives the startup flow through request codes. REQUEST_FETCH_USER fetches the user,
 * REQUEST_CREATE_USER creates a user, REQUEST_RESET_USER resets a user, REQUEST_KEY_VALUE fetches
 * the vault key and 1 picks an existing vault file. Every branch ends by unlocking, creating or
 * importing the vault, or by finishing.
 */
public class StartupActivity extends LockingActivity {

  private final static String TAG = MvkHelper.getTagName(StartupActivity.class);

  private OnFinishUnlockAttempt onFinishUnlockAttempt  = new OnFinishUnlockAttempt();
  private SharedPreferences preferences;
  /**
   * Defaults to true when the preference is absent. onPause stores false, so the welcome screen
   * appears only until this activity first pauses.
   */
  private boolean firstRunFlag;
  /**
   * True for any user status other than COND_NOUSER. It is read by launchNextActivity only when
   * the device is not yet set up.
   */
  private boolean userEnrolFlag;
  /**
   * Set true in preferences by OnFinishUnlockAttempt after a successful open, and cleared by
   * deleteLocalData.
   */
  private boolean deviceSetupFlag;
  /**
   * Set to true only by startNewUserActivity and startResetUserActivity. When true, the
   * REQUEST_KEY_VALUE result writes a new vault before opening it. An existing vault read in
   * launchNextActivity leaves it false, so that file is opened, not recreated.
   */
  private boolean createVault     = false;
  private String  vaultFilename;
  /**
   * 0 makes startFetchVaultKey ask for a new key instead of fetching an existing one. It is loaded
   * from the vault header or the key result, and saved to preferences on a successful open.
   */
  private int     keyType;
  private String  keyValue;
  private String  email;
  /**
   * Generated by MvkCipher for a new or reset user, or read from the existing vault header. Sent
   * to every child activity and to createDatabase.
   */
  private String  syncPassword;
  private byte[]  syncSalt;

  private PromptDialogs promptDialogs = new PromptDialogs();

  // Simple clickListener that closes MVK
  private final View.OnClickListener cancelListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      finish();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Are we timedout
    if (UnlockHelper.isUnlockTimeout(this)) {
      UnlockHelper.showTimoutDialog(this);
    } else {
      // Reset the unlock timout
      UnlockHelper.resetUnlockTimeout(this);
      if (!StealthMode.canOpenFromIntent(this)) {
        finish();
      } else {
      	
      	// requestWindowFeature must run before any content view is set, so it comes before
      	// displayUserWait.
      	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
      	}

        // 'Loading' displayed while we wait for the user details
        ViewHelper.displayUserWait(this);

        preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
        deviceSetupFlag = preferences.getBoolean("com.pribeno.setup.flag", false);
        firstRunFlag = preferences.getBoolean("com.pribeno.firstrun.flag", true);

        // Skip fetching the user once the device has been set up
        if (deviceSetupFlag) {
          // Uses the status that handleUserStatusRefresh saved on an earlier run instead of
          // starting the fetch activity.
          UserAccount user = UserRecordPersistence.retrieveUserStatus(this);
          handleUserStatusRefresh(user);
        } else {
          // Send intent to fetch the user's account information
          Intent intent = new Intent(MvkAndroidConstants.ACTION_FETCH_USER);
          // setPackage limits resolution of the action to this app's own components.
          intent.setPackage(getPackageName());
          startActivityForResult(intent, MvkAndroidConstants.REQUEST_FETCH_USER);
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Clear the first run flag
    preferences = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // commit writes synchronously, so the cleared flag is on disk before the activity can be
    // killed.
    editor.putBoolean("com.pribeno.firstrun.flag", false);
    editor.commit();
  }

  @Override
  protected void onActivityResult(int request, int response, Intent data) {
    // finish only schedules closing, so the request branches below still run. Each of them handles
    // a non-OK response by logging or finishing again.
    if (response == RESULT_CANCELED) {
      finish();
    }

    /*
     * User refresh
     *
     * Continue with the returned user account details.
     */
    if (request == MvkAndroidConstants.REQUEST_FETCH_USER) {
      if (response == RESULT_OK) {
        String userString = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_ACCOUNT_JSON);
        // A null or empty extra ends startup. Otherwise the JSON is mapped onto UserAccount by
        // Gson.
        if (HelperUtil.isEmpty(userString)) {
          Log.e(TAG, "No user account data was returned");
          finish();
        } else {
          Gson gson = new Gson();
          UserAccount tmpUser = gson.fromJson(userString, UserAccount.class);
          handleUserStatusRefresh(tmpUser);
        }
      } else {
        Log.e(TAG, "Could not fetch user details");
      }

    }
    /*
     * New user created
     *
     * Continue to retrieving the key.
     */
    else if (request == MvkAndroidConstants.REQUEST_CREATE_USER) {
      if (response == RESULT_OK) {
    	   startFetchVaultKey();
      } else {
        finish();
      }

    }
    /*
     * Vault key fetched
     *
     * Create the vault if needed, then try to unlock it. Exit otherwise.
     */
    else if (request == MvkAndroidConstants.REQUEST_KEY_VALUE) {
      if (response == RESULT_OK) {

        // The vault always lives at the default database path, whether it was just created, copied
        // in or already present.
        vaultFilename = HelperUtil.getDefaultDB(this).getAbsolutePath();
        // Defaults to 0 if the child activity did not return a key type.
        keyType = data.getIntExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, 0);

        keyValue = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL);

        // createVault is checked first, so an existing vault never reaches createDatabase. A
        // failed create shows a warning whose button finishes the activity, and the open is
        // skipped.
        if (createVault && !KeepassHelper.createDatabase(vaultFilename, keyValue, keyType, syncPassword, syncSalt)) {
          ViewHelper.displayUserWarning(R.string.mvk_create_vault_error, this, cancelListener);
          return;
        }

        // The outcome is reported to onFinishUnlockAttempt, which either saves setup state and
        // finishes or shows the wrong-password warning.
        KeepassHelper.openDatabase(vaultFilename, keyValue, this, onFinishUnlockAttempt, true);
      } else {
        finish();
      }

    } else if (request == MvkAndroidConstants.REQUEST_RESET_USER) {
        if (response == RESULT_OK) {
          // User was reset, fetch the new vault key
           startFetchVaultKey();
        } else {
          finish();
        }
    /*
     * REQUEST_VAULT_LOC
     * 
     * Get the result, copy the vault file over and continue with the main flow.
     */
    } else if (request == 1) {
      if (response == RESULT_OK) {
        try {
          String filename = HelperUtil.parseFileResult(data);
          // Copies the picked file to the default vault location. launchNextActivity then finds it
          // and reads its header. A failed parse or copy shows the exception with a finishing
          // button.
          MvkFileUtil.copyMvkVaultFromFilename(this, filename);
          launchNextActivity();
        } catch (IOException ex) {
          ViewHelper.displayException(ex, this, cancelListener);
          return;
        }
      } else {
        // No further step here. A cancelled pick has already called finish above.
        Log.d(TAG, "Result not OK for REQUEST_VAULT_LOC");
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    //  Inflate the menu. This adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.debug, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //  Handle action bar item clicks here.
    boolean handledFlag = false;

    switch (item.getItemId()) {
      case R.id.menu_reset_account:
        // The old vault and setup flag are removed before the reset. The reset sets createVault,
        // so the REQUEST_KEY_VALUE result writes a fresh vault.
        deleteLocalData();
        startResetUserActivity();
        handledFlag = true;
        break;
    }

    // All others handled by super
    if (!handledFlag) {
      handledFlag = super.onOptionsItemSelected(item);
    }
    return handledFlag;
  }

  public void onContinueClick(View view) {
    launchNextActivity();
  }

  /**
   * Saves the status so later launches can reuse it. Example: an existing user on a non-first run
   * goes straight to launchNextActivity.
   */
  private void handleUserStatusRefresh(UserAccount user) {
    userEnrolFlag = !MvkApiConstants.COND_NOUSER.equals(user.getStatus());
    email = user.getEmail();
    UserRecordPersistence.saveUserStatus(this, user);
    if (firstRunFlag) {
      showWelcomeScreen();
    } else {
      launchNextActivity();
    }
  }

  private void showWelcomeScreen() {
    // Posted to the UI thread, so the layout change is safe even when the caller is not on it.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setContentView(R.layout.mvk_welcome);
      }
    });
  }

  /**
   * The main logic flow is handled here
   */
  private void launchNextActivity() {
    // Decision table. Setup done with the file present opens UnlockActivity. Setup done or
    // enrolled without the file shows the import/reset prompt. Enrolled with the file reads the
    // header and fetches the key, leaving createVault false. Not enrolled starts a new user.
    File file = HelperUtil.getDefaultDB(this);
    boolean dbExists = file.exists();

    if (deviceSetupFlag) {
      if (dbExists) {
        Intent intent = new Intent(this, UnlockActivity.class);
        startActivity(intent);
        finish();
      } else {
        promptDialogs.showUserResetPromptDialog();
      }
    } else if (userEnrolFlag) {
      // Read the sync details from the existing vault header
      if (dbExists) {
        // Kept outside the try so the finally block can close the stream. A close failure is shown
        // like a read failure.
        FileInputStream fis = null;
        MvkFileHeader header;
        try {
          fis = new FileInputStream(file);

          header = MvkFileUtil.readMvkFileHeader(fis);

          syncPassword = header.getSyncPassword();
          syncSalt = header.getSyncSalt();
          keyType = header.getKeyType();
          // Runs only after the header has been read, so the key request carries the vault's own
          // key type and sync values.
          startFetchVaultKey();
        } catch (IOException ex) {
          ViewHelper.displayException(ex, this, cancelListener);
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException ex) {
              ViewHelper.displayException(ex, this, cancelListener);
            }
          }
        }
      } else {
          promptDialogs.showUserResetPromptDialog();
      }
    } else {
      // New User
      startNewUserActivity();
    }
  }

  private void startNewUserActivity() {
    // Fresh sync credentials are made before the create request. createVault makes the later key
    // result build a new vault with them.
    syncPassword = MvkCipher.createPassword();
    syncSalt = MvkCipher.createPasswordSalt(8);
    createVault = true;
    
    Intent intent = new Intent(MvkAndroidConstants.ACTION_CREATE_USER);
    intent.setPackage(getPackageName());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL,email);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_VBENGINE, MvkApiConstants.VB_CONFIG_PABLO);
    startActivityForResult(intent, MvkAndroidConstants.REQUEST_CREATE_USER);

  }

  private void startResetUserActivity() {
    syncPassword = MvkCipher.createPassword();
    syncSalt = MvkCipher.createPasswordSalt(8);
    createVault = true;
    
    Intent intent = new Intent(MvkAndroidConstants.ACTION_RESET_USER);
    intent.setPackage(getPackageName());
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL,email);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_VBENGINE, MvkApiConstants.VB_CONFIG_PABLO);
    startActivityForResult(intent, MvkAndroidConstants.REQUEST_RESET_USER);
  }
  
  private void startFetchVaultKey() {
	Intent intent;
	// Example: a new user keeps the field default of 0 and gets ACTION_CREATE_KEY. A vault header
	// with a non-zero type gets ACTION_FETCH_KEY.
	if (keyType == 0) {
		intent = new Intent(MvkAndroidConstants.ACTION_CREATE_KEY);
	} else {
		intent = new Intent(MvkAndroidConstants.ACTION_FETCH_KEY);
	}
	intent.setPackage(getPackageName());
	intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, keyType);
	intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL,email);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
    intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
    startActivityForResult(intent, MvkAndroidConstants.REQUEST_KEY_VALUE); 
  }

  private void startSelectExistingVault() {
    // Uses request code 1, the code onActivityResult handles as the vault pick.
    HelperUtil.startFilePicker(StartupActivity.this, 1, false);
  }

  /**
   * Removes the default vault file and clears the setup flag. apply writes the flag in the
   * background.
   */
  private void deleteLocalData() {
    SharedPreferences sharedPref = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
    File vaultFile = HelperUtil.getDefaultDB(this);

    if (vaultFile.exists()) {
      vaultFile.delete();
    }

    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("com.pribeno.setup.flag", false);
    editor.apply();
  }

  /*
  * This class handles prompts used in the StartupActivity
  */
  private final class PromptDialogs {
    /**
     * The dialog is built here and shown through runOnUiThread, so callers on any thread can use
     * it.
     */
    private void showUserResetPromptDialog()  {
      AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
      builder.setTitle("Existing User");
      builder.setMessage(
          "We found your details on the server, but we could not find a local MVK vault. " +
          "Would you like to import one now?");
      builder.setPositiveButton("Import Vault", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          startSelectExistingVault();
        }
      });
      builder.setNegativeButton("Reset Data", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Reset asks for confirmation in a second dialog instead of running at once.
          showResetDialog();
        }
      });
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
    }

    private void showResetDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
      builder.setTitle("WARNING!");
      builder.setIcon(R.drawable.mvk_warn);
      builder.setMessage(
          "Choosing to reset your security data will make it impossible to gain access to any existing MVK vault. " +
          "Are you sure you want to continue?");
      builder.setPositiveButton("Reset Data", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // Confirmed reset generates new sync credentials and starts the reset activity. Its
          // result is handled under REQUEST_RESET_USER.
          startResetUserActivity();
        }
      });

      builder.setNeutralButton("Exit MVK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          finish();
        }
      });

      builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Back returns to the import/reset prompt, so the user can still choose to import.
          showUserResetPromptDialog();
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

  /**
   * On success setResult and finish run at once. On failure, the warning stays until its listener
   * finishes the activity.
   */
  private class OnFinishUnlockAttempt extends OnFinish {
    @Override
    public void run() {
      // mSuccess is inherited from OnFinish and holds the open's outcome.
      if (!mSuccess) {
        ViewHelper.displayUserWarning(R.string.mvk_incorrect_password, StartupActivity.this, cancelListener);
      } else {
        SharedPreferences sharedPref = getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The stored key type and setup flag let later launches skip the user fetch and go
        // straight to UnlockActivity.
        editor.putInt("com.pribeno.vault.key.type", keyType);
        editor.putBoolean("com.pribeno.setup.flag", true);

        // apply exists only from Gingerbread on. Older platforms fall back to the synchronous
        // commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          editor.apply();
        } else {
          editor.commit();
        }
        // RESULT_OK tells whichever activity started this one that setup completed.
        setResult(RESULT_OK);
        finish();
      }
    }
  }
}
