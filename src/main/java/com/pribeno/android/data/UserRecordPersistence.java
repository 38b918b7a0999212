package com.pribeno.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.model.resp.UserAccount;

/**
 * Stores and restores the user account status
 * in the application's shared preferences.
 */
public class UserRecordPersistence {

	/**
	 * All keys live in the private "com.pribeno.android.preferences" file. Only these five account
	 * fields are persisted.
	 */
	public static final String MVK_PREFS_USER_EMAIL = "com.vicorp.mvk.user.email";
	public static final String MVK_PREFS_USER_PHRASE = "com.vicorp.mvk.user.phrase";
	public static final String MVK_PREFS_USER_PHRASE_ID = "com.vicorp.mvk.user.phrase.id";
	public static final String MVK_PREFS_USER_ENGINE = "com.vicorp.mvk.user.engine";
	public static final String MVK_PREFS_USER_SUBS_MILLIS = "com.vicorp.mvk.user.subs.millis";
	
	/**
	 * Update preferences with user account status.
	 * 
	 * @param ctx the context used to open the preferences
	 * @param userStatus the account status to store
	 */
	public static void saveUserStatus(Context ctx, UserAccount userStatus) {
		SharedPreferences preferences = ctx.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Null strings and a phrase id of 0 are skipped, so any previously stored value under
		// those keys stays. subsMillis is always written.
		if (userStatus.getEmail() != null) {
			editor.putString(MVK_PREFS_USER_EMAIL, userStatus.getEmail());
		}
		if (userStatus.getVbEngine() != null) {
			editor.putString(MVK_PREFS_USER_ENGINE, userStatus.getVbEngine());
		}
		if (userStatus.getVbPhraseText() != null) {
			editor.putString(MVK_PREFS_USER_PHRASE, userStatus.getVbPhraseText());
		}
		if (userStatus.getVbPhraseId() != 0) {
			editor.putInt(MVK_PREFS_USER_PHRASE_ID, userStatus.getVbPhraseId());
		}
		editor.putLong(MVK_PREFS_USER_SUBS_MILLIS, userStatus.getSubsMillis());
		// apply() only exists from Gingerbread on, so older releases fall back to the synchronous
		// commit().
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
	
	/**
	 * Retrieve the user account status from preferences.
	 * 
	 * @param ctx the context used to open the preferences
	 * @return the stored account status
	 */
	public static UserAccount retrieveUserStatus(Context ctx) {
		// Missing keys come back as null or 0. Every other UserAccount field keeps its default.
		SharedPreferences preferences = ctx.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
		UserAccount result = new UserAccount();
		result.setEmail(preferences.getString(MVK_PREFS_USER_EMAIL, null));
		result.setVbEngine(preferences.getString(MVK_PREFS_USER_ENGINE, null));
		result.setVbPhraseText(preferences.getString(MVK_PREFS_USER_PHRASE, null));
		result.setVbPhraseId(preferences.getInt(MVK_PREFS_USER_PHRASE_ID, 0));
		result.setSubsMillis(preferences.getLong(MVK_PREFS_USER_SUBS_MILLIS, 0));
		return result;
	}
	
}
