package com.pribeno.android.service.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.remote.JsonInputCallbackHandler;
import com.pribeno.android.service.userpriv.AccountPickerDelegate;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * User create activity which creates a new user account on the MVK service.
 */
public class UserCreateActivity extends AccountPickerDelegate.PlayClientActivity
    implements OAuthDelegate.OAuthTokenListener, AccountPickerDelegate.SelectionHandler {
  private static final String TAG = MvkHelper.getTagName(UserCreateActivity.class);

  private AccountPickerDelegate accountPickerDelegate;
  private OAuthDelegate oAuthDelegate;
  private View.OnClickListener onFinishListener;

  private String email;
  private String syncPassword;
  private byte[] syncSalt;
  private UserAccount userStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    onFinishListener = ViewHelper.createDefaultFinishListener(this);
    accountPickerDelegate = new AccountPickerDelegate(this, this);
    oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);

    // All three extras are read before any check. The sync values are checked first; without an
    // e-mail, the account picker then runs and its choice comes back through onAccountSelected.
    email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
    syncPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD);
    syncSalt = getIntent().getByteArrayExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT);
    if (MvkHelper.isEmpty(syncPassword)) {
      Log.e(TAG, "No synchronization password supplied for decrypting voice key.");
      // RESULT_INVALID_REQUEST is the result for every missing-input case here; key or server
      // failures below use RESULT_SERVICE_ERROR.
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    } else if (syncSalt == null || syncSalt.length < 1) {
      Log.e(TAG, "No synchronization salt supplied for decrypting voice key.");
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    } else if (MvkHelper.isEmpty(email)) {
      accountPickerDelegate.getUserAccount();
    } else {
      onAccountSelected(email);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A non-cancelled return from the access screen of onUserAuthRequired retries the token request.
    if (resultCode != RESULT_CANCELED && requestCode == MvkAndroidConstants.REQUEST_PLAY_UPDATE) {
      oAuthDelegate.updateGoogleToken(email);
    }
  }

  @Override
  public void onAccountSelected(String email) {
    // Stored before the token request because onGoogleTokenUpdate reads this field, not an
    // argument.
    this.email = email;
    oAuthDelegate.updateGoogleToken(email);
  }

  @Override
  public void onGoogleTokenUpdate(String token) {
    createUserAccount(email, token);
  }

  @Override
  public void onUserAuthRequired(UserRecoverableAuthException ex) {
    startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_PLAY_UPDATE);
  }

  /**
   * Create a local user account and send this user details to MVK service.
   *
   * @param email the Google account e-mail;
   * @param token the Google OAuth access token;
   */
  private void createUserAccount(final String email, final String token) {
    try {
      // The result must hold at least two keys, since indices 0 and 1 are both read below.
      String[] keys = MvkCipher.generateUnlockKeys(syncPassword, syncSalt, 2);

      userStatus = UserAccount.createDefault(email, keys[0], keys[1]);

      // try sending this user details to MVK service
      JsonInputCallbackHandler<UserAccount, Void> handler =
          new JsonInputCallbackHandler<UserAccount, Void>(userStatus) {
            @Override
            public void customHandle(Void aVoid) {
              // The account is only marked ACTIVE after the server accepted the create request,
              // and only then is it persisted locally.
              userStatus.setStatus(MvkApiConstants.COND_ACTIVE);
              // persist the user status locally
              UserAccountHelper.persistUserStatus(UserCreateActivity.this, userStatus);
              // send user status back to caller
              Intent intent = new Intent();
              Gson gson = new Gson();
              intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_ACCOUNT_JSON, gson.toJson(userStatus));
              // Password and salt go back to the caller along with the account JSON, under the
              // same extra names they arrived with.
              intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
              intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
              setResult(RESULT_OK, intent);
              finish();
            }

            @Override
            public void customHandle(Exception ex) {
              Log.e(TAG, "Could not fetch user status from server.", ex);
              setResult(MvkAndroidConstants.RESULT_SERVICE_ERROR);
              finish();
            }
          };
      MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
          .sendUserCreate(email, token, handler.getInputStream(), handler);
    } catch (Exception ex) {
      // This covers failures before the request is sent, such as key generation. Failures reported
      // by the server arrive in customHandle(Exception). Both paths end with RESULT_SERVICE_ERROR.
      Log.e(TAG, "Could not create new user account.", ex);
      setResult(MvkAndroidConstants.RESULT_SERVICE_ERROR);
      finish();
    }
  }

}
