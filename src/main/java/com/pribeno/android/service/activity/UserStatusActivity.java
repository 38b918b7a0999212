/*
 * Reads the user's account from the MVK server and returns it to the caller as JSON. The e-mail
 * comes from the intent, or from the account picker when it is empty; either way onAccountSelected
 * asks OAuthDelegate for a Google token. The token callback sends the read, and the reply ends the
 * activity with RESULT_OK and the account, or with RESULT_SERVICE_ERROR.
 */
package com.pribeno.android.service.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.userpriv.AccountPickerDelegate;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * User status activity which attempts to read the user status from the MVK service.
 */
public class UserStatusActivity extends AccountPickerDelegate.PlayClientActivity
    implements OAuthDelegate.OAuthTokenListener, AccountPickerDelegate.SelectionHandler {
  private static final String TAG = MvkHelper.getTagName(UserStatusActivity.class);

  private AccountPickerDelegate accountPickerDelegate;
  protected OAuthDelegate oAuthDelegate;

  private View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);
  /**
   * Set from the intent or by onAccountSelected; the token retry in onActivityResult reuses it.
   */
  private String email;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The wait screen covers the picker and token steps; this activity never shows other content
    // before it finishes.
    ViewHelper.displayUserWait(this);

    accountPickerDelegate = new AccountPickerDelegate(this, this);
    oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);

    email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
    if (MvkHelper.isEmpty(email)) {
      accountPickerDelegate.getUserAccount();
    } else {
      onAccountSelected(email);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a non-cancelled return from the access screen (REQUEST_PLAY_UPDATE, see
    // onUserAuthRequired) retries the token request; nothing else happens here for other results.
    if (resultCode != RESULT_CANCELED) {
      if (requestCode == MvkAndroidConstants.REQUEST_PLAY_UPDATE) {
        oAuthDelegate.updateGoogleToken(email);
      }
    }
  }

  @Override
  public void onAccountSelected(String email) {
    this.email = email;
    oAuthDelegate.updateGoogleToken(email);
  }

  @Override
  public void onGoogleTokenUpdate(String token) {
    // request the user status from the MVK service
    MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
        .sendUserRead(email, token, new MVKCallbackHandler<UserAccount>() {
          @Override
          public void handle(UserAccount response) {
            returnUserStatus(response);
          }

          @Override
          public void handle(Exception ex) {
            Log.e(TAG, "Could not fetch user status from server", ex);
            // RESULT_SERVICE_ERROR marks a failed server read, matching the create flow.
            setResult(MvkAndroidConstants.RESULT_SERVICE_ERROR);
            finish();
          }
        });
  }

  @Override
  public void onUserAuthRequired(UserRecoverableAuthException ex) {
    startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_PLAY_UPDATE);
  }

  /**
   * Serialises the account with Gson into EXTRA_FIELD_ACCOUNT_JSON, the extra the create flow also
   * fills; unlike that flow, nothing is saved locally here.
   */
  private void returnUserStatus(UserAccount status) {
    Gson gson = new Gson();
    String statusStr = gson.toJson(status);

    Intent result = new Intent();
    result.putExtra(MvkAndroidConstants.EXTRA_FIELD_ACCOUNT_JSON, statusStr);
    setResult(RESULT_OK, result);
    finish();
  }

}
