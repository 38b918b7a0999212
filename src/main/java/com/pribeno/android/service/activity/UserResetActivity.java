/*
 * Resets the user's data on the MVK server, then re-keys the stored account, through a chain of
 * asynchronous callbacks. onCreate checks the required extras; onResume asks OAuthDelegate for a
 * Google token, and the token callback starts a VB session. The session's success sends the reset,
 * and the reset's success picks a VB engine and sends an updated account. Only the final update
 * reply sets RESULT_OK, after saving the changed account locally; server failures go through
 * ViewHelper.handleException.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.remote.JsonInputCallbackHandler;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * User reset activity which resets the user data on the MVK service and updates the user status.
 */
public class UserResetActivity extends Activity implements OAuthDelegate.OAuthTokenListener {
  private static final String TAG = MvkHelper.getTagName(UserResetActivity.class);

  private OAuthDelegate oAuthDelegate;
  private View.OnClickListener onFinishListener;

  private String email;
  /**
   * Optional: when empty, setVBEngine asks the user to pick an engine instead of onCreate
   * rejecting the request.
   */
  private String vbConfig;
  /**
   * Stored by onGoogleTokenUpdate and reused later by performDelete and updateUserStatus from
   * server callbacks.
   */
  private String token;
  private String syncPassword;
  private byte[] syncSalt;
  /**
   * Holds the stored account after updateUserStatus edits it; UserUpdateHandler saves this same
   * object once the server accepts the update.
   */
  private UserAccount userStatus;
  /**
   * Set once the chain has been started, so that a later resume does not run it again.
   */
  private boolean resetStarted;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    onFinishListener = ViewHelper.createDefaultFinishListener(this);
    oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);

    email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
    syncPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD);
    syncSalt = getIntent().getByteArrayExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT);
    vbConfig = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_VBENGINE);
    // The checks run in the order e-mail, password, salt, so only the first missing value is
    // logged. Calling finish inside onCreate makes the framework skip onResume, so the token
    // request never starts for a bad request.
    if (MvkHelper.isEmpty(email)) {
      Log.e(TAG, "No account name was specified.");
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    } else if (MvkHelper.isEmpty(syncPassword)) {
      Log.e(TAG, "No synchronization password supplied for decrypting voice key.");
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    } else if (syncSalt == null || syncSalt.length < 1) {
      Log.e(TAG, "No synchronization salt supplied for decrypting voice key.");
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only the first resume requests a token and starts the session, reset and update chain. A
    // return from the access screen retries it in onActivityResult.
    if (resetStarted) {
      return;
    }
    resetStarted = true;
    // prepare for deletion
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ViewHelper.displayUserWait(UserResetActivity.this);
      }
    });
    oAuthDelegate.updateGoogleToken(email);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancel of the access screen ends the activity without a result.
    if (requestCode == MvkAndroidConstants.REQUEST_USER_AUTH) {
      // Only RESULT_OK retries; any other result code ends here, and other request codes are
      // ignored.
      if (resultCode == RESULT_OK) {
        oAuthDelegate.updateGoogleToken(email);
      } else {
        finish();
      }
    }
  }

  @Override
  public void onGoogleTokenUpdate(String token) {
    this.token = token;
    // start VB service session
    MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
        .startVbSession(email, token, new MVKCallbackHandler<VbSession>() {
          @Override
          public void handle(VbSession response) {
            // The reset is sent only after the session has started; the returned VbSession itself
            // is not read.
            performDelete();
          }

          @Override
          public void handle(Exception ex) {
            ViewHelper.handleException(UserResetActivity.this, ex, onFinishListener);
          }
        });
  }

  @Override
  public void onUserAuthRequired(UserRecoverableAuthException ex) {
    startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_USER_AUTH);
  }

  /**
   * Perform user reset on server.
   */
  private void performDelete() {
    MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
        .sendUserReset(email, token, new MVKCallbackHandler<Void>() {
          @Override
          public void handle(Void response) {
            // The toast and the next step run on the UI thread because Toast needs it and
            // setVBEngine may build a dialog.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(UserResetActivity.this, "MVK server data has been reset.", Toast.LENGTH_LONG).show();
                setVBEngine();
              }
            });
          }

          @Override
          public void handle(Exception ex) {
            ViewHelper.handleException(UserResetActivity.this, ex, onFinishListener);
          }
        });
  }

  /**
   * Built from userStatus; its input stream is passed to sendUserUpdate along with the handler
   * itself. Unlike the create flow, success returns RESULT_OK with no extras.
   */
  private class UserUpdateHandler extends JsonInputCallbackHandler<UserAccount, Void> {
    public UserUpdateHandler(UserAccount userStatus) {
      super(userStatus);
    }

    @Override
    public void customHandle(Void response) {
      UserAccountHelper.persistUserStatus(UserResetActivity.this, UserResetActivity.this.userStatus);
      setResult(RESULT_OK);
      finish();
    }

    @Override
    public void customHandle(Exception ex) {
      ViewHelper.handleException(UserResetActivity.this, ex, onFinishListener);
    }
  }

  /**
   * If not set via intent then show a list dialog to select the VB algorithm.
   */
  private void setVBEngine() {
    // The list holds only VB_CONFIG_PABLO, so the dialog offers a single choice, and which is its
    // index into items.
    if (MvkHelper.isEmpty(vbConfig)) {
      final String[] items = new String[]{MvkApiConstants.VB_CONFIG_PABLO};
      final AlertDialog.Builder builder = new AlertDialog.Builder(UserResetActivity.this);
      builder.setTitle("Select VB configuration");
      builder.setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          updateUserStatus(items[which]);
        }
      });
      // Back cannot dismiss the dialog, so the user must pick an entry before the update is sent.
      builder.setCancelable(false);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
    } else {
      updateUserStatus(vbConfig);
    }
  }

  /**
   * Update the user status on the server.
   * @param vbEngine the voice biometrics engine to use.
   */
  private void updateUserStatus(String vbEngine) {
    // Failures in this method show the error; its OK button finishes without a result.
    try {
      // Two keys are derived from the sync password and salt with the same arguments as the create
      // flow: keys[0] becomes the VB encrypted key and keys[1] the PP encrypted key.
      String[] keys = MvkCipher.generateUnlockKeys(syncPassword, syncSalt, 2);
      // Starts from the locally stored account rather than a new default, so its other fields are
      // kept.
      userStatus = UserAccountHelper.retrieveUserStatus(UserResetActivity.this);
      userStatus.setVbEncryptedKey(keys[0]);
      userStatus.setPpEncryptedKey(keys[1]);
      userStatus.setVbEngine(vbEngine);
      // update the user status on MVK service
      UserUpdateHandler handler = new UserUpdateHandler(userStatus);
      MvkRemoteClientWrapper.getInstance(UserResetActivity.this).getRemoteClient()
          .sendUserUpdate(email, token, handler.getInputStream(), handler);
    } catch (Exception ex) {
      Log.e(TAG, "Could not update user status on MVK server.", ex);
      ViewHelper.handleException(UserResetActivity.this, ex, onFinishListener);
    }
  }

}
