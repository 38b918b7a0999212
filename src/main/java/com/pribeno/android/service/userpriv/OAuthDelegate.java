/*
 * Fetches a Google OAuth token for a chosen account on a background thread and hands the outcome
 * to a caller-supplied listener or shows it as a warning screen. updateGoogleToken checks
 * connectivity first, then doUpdateGoogleToken starts a thread that stores the account in email
 * and the result in token. A recoverable auth failure goes to the listener, IO and other failures
 * are logged and shown on the UI thread through handleGoogleException, and an
 * IllegalArgumentException clears the stored account and device-setup flag. Listener callbacks run
 * on that worker thread, not the UI thread.
 */
package com.pribeno.android.service.userpriv;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View.OnClickListener;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.view.ViewHelper;

import java.io.IOException;

public class OAuthDelegate {

    private static final String TAG = MvkHelper.getTagName(OAuthDelegate.class);

    /**
     * The "oauth2:" prefix followed by a scope URL is the scope-string form
     * GoogleAuthUtil.getToken accepts; it asks only for the user's email address.
     */
    private static final String SCOPES =
            "oauth2: https://www.googleapis.com/auth/userinfo.email";

    /**
     * Both methods are called from the worker thread started in doUpdateGoogleToken, so
     * implementations must switch to the UI thread before touching views.
     */
    public interface OAuthTokenListener {
        public void onGoogleTokenUpdate(String newToken);
        public void onUserAuthRequired(UserRecoverableAuthException e);
    }

    protected Activity context;
    protected OnClickListener onFinishListener;
    protected OAuthTokenListener tokenListener;
    protected AccountManager accountManager;
    protected SharedPreferences preferences;

    /**
     * Written by the worker thread; email is set before the token request so the catch-all error
     * log can name the account even when getToken fails.
     */
    protected String email;
    protected String token;

    public OAuthDelegate(Activity act, OnClickListener onFinishListener, OAuthTokenListener tokenListener) {
        this.context = act;
        this.tokenListener = tokenListener;
        this.onFinishListener = onFinishListener;
        this.accountManager = AccountManager.get(act);
        this.preferences = act.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * With no network it shows the network warning directly and starts no thread, so this method
     * should be called from the UI thread, since displayUserWarning replaces the activity's
     * content view.
     */
    public void updateGoogleToken(String accountName) {
        if (!MvkHelper.hasNetworkConnection(context)) {
            ViewHelper.displayUserWarning(R.string.mvk_network_error, context, onFinishListener);
        } else {
            doUpdateGoogleToken(accountName);
        }
    }

    private void doUpdateGoogleToken(final String emailAddress) {
        // A separate thread is needed because GoogleAuthUtil.getToken blocks on network I/O and
        // may not run on the main thread.
        Thread thread = new Thread() {
            public void run() {
                try {
                    email = emailAddress;
                    token = GoogleAuthUtil.getToken(context, emailAddress, SCOPES);
                    tokenListener.onGoogleTokenUpdate(token);
                } catch (UserRecoverableAuthException ex) {
                    tokenListener.onUserAuthRequired(ex);
                } catch (IOException ex) {
                    handleGoogleException(ex, "IO error while trying to authenticate", R.string.mvk_network_error);
                } catch (IllegalArgumentException e) {
                    resetLocalEnrolFlags();             // auto-logout!
                } catch (Exception ex) {
                    String msg = "could not update google account [" + email + "]";
                    handleGoogleException(ex, msg, R.string.mvk_google_auth_error);
                }
            }
        };
        thread.start();
    }

    /**
     * Writes null for the stored account and false for device setup; apply() saves asynchronously
     * on API 9 and later, commit() saves synchronously on older versions. The warning is posted
     * with runOnUiThread because this runs on the worker thread.
     */
    protected void resetLocalEnrolFlags() {
        SharedPreferences preferences = context.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MvkServiceConstants.MVK_PREFS_GOOGLE_ACCOUNT, null);
        editor.putBoolean(MvkServiceConstants.MVK_PREFS_DEVICE_SETUP, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewHelper.displayUserWarning(R.string.mvk_default_account_error, context, onFinishListener);
            }
        });
    }

    /**
     * Logs the full exception with its stack trace, then posts the warning to the UI thread; msgId
     * is final so the anonymous Runnable can capture it.
     */
    protected void handleGoogleException(Exception ex, String logMsg, final int msgId) {
        Log.e(TAG, logMsg, ex);
        context.runOnUiThread(new Runnable() {
            public void run() {
                ViewHelper.displayUserWarning(msgId, context, onFinishListener);
            }
        });
    }

}
