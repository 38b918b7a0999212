/*
 * Stand-in for Google Play services' GoogleAuthUtil. Google sign-in is not rebuilt: an account
 * on the device (AccountManager, type com.google) gets a plain token made from its name, which
 * the MVK service stand-in accepts; an account that is not on the device is refused with
 * IllegalArgumentException.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context ctx, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(ctx).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "standin-" + accountName;
            }
        }
        throw new IllegalArgumentException("Non existing account '" + accountName + "'");
    }
}
