/*
 * Stand-in for Google Play services' UserRecoverableAuthException: an auth failure the user can
 * fix through the activity of getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String msg, Intent intent) {
        super(msg);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
