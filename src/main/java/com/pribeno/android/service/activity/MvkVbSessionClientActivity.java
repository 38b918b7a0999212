package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * <p/>
 * Super class for Android activities that need to communicate with MVK servers to implement a feature that
 * relies on a VB session. This activity handles connecting to Google to retrieve an OAuth token
 * and then starting a VB session.
 */
public abstract class MvkVbSessionClientActivity extends Activity implements OAuthDelegate.OAuthTokenListener {
	/**
	 * Subclasses receive the session through onSessionStart. Failures go through ViewHelper and
	 * end with the default finish listener.
	 */
	private static final String TAG = MvkHelper.getTagName(MvkVbSessionClientActivity.class);
	protected String email;
	protected String token;
	protected byte[] syncSalt;
	protected String syncPassword;
	protected OAuthDelegate oAuthDelegate;

	/* A call back handler to process the result of starting the VB session. */
	protected final MVKCallbackHandler<VbSession> sessionHandler = new MVKCallbackHandler<VbSession>() {
		public void handle(VbSession response) {
			onSessionStart(response);
		}

		public void handle(final Exception ex) {
			ViewHelper.handleException(MvkVbSessionClientActivity.this, ex, onFinishListener);
		}
	};

	@Override
	public void onGoogleTokenUpdate(String token){
		this.token = token;
		MvkRemoteClientWrapper.getInstance(this).getRemoteClient().startVbSession(email, token, sessionHandler);
	}

	@Override
	public void onUserAuthRequired(UserRecoverableAuthException ex){
		// The returned intent lets the user grant access. REQUEST_USER_AUTH marks the return from it.
		startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_USER_AUTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The token is requested again once the user has granted access; a cancel ends the
		// activity without a result.
		if(requestCode == MvkAndroidConstants.REQUEST_USER_AUTH){
			if(resultCode == RESULT_OK){
				oAuthDelegate.updateGoogleToken(email);
			} else{
				finish();
			}
		}
	}

	protected abstract void onSessionStart(VbSession response);

	/**
	 * This is declared after sessionHandler, but the handler only reads it when an error arrives,
	 * so initialization order does not matter.
	 */
	private final View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check email. We use this info to check if there is an authenticated user.
		this.email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
		this.syncPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD);
		this.syncSalt = getIntent().getByteArrayExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT);
		// Email, sync password and a non-empty salt are all required. If any is missing, the
		// activity ends with RESULT_INVALID_REQUEST and no token is requested.
		if (MvkHelper.isEmpty(this.email)) {
			Log.e(TAG, "No account name was specified.");
			setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
			finish();
		} else if (MvkHelper.isEmpty(this.syncPassword)) {
			Log.e(TAG, "No synchronization password supplied for decrypting voice key.");
			setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
			finish();
		} else if (this.syncSalt == null || this.syncSalt.length < 1) {
			Log.e(TAG, "No synchronization salt supplied for decrypting voice key.");
			setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
			finish();
		} else {
			this.oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);
			oAuthDelegate.updateGoogleToken(email);
		}

	}
}
