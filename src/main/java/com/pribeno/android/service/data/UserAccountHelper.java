/*
 * Saves and loads a UserAccount's engine, phrase text, phrase id and subscription millis in
 * private shared preferences under fixed keys. persistUserStatus writes them in one editor batch,
 * and retrieveUserStatus builds a new UserAccount from whatever keys are present.
 */
package com.pribeno.android.service.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.model.resp.UserAccount;

/**
 * Keeps UserAccount fields in the "com.pribeno.android.preferences" private SharedPreferences file.
 */
public class UserAccountHelper
{
	public static final String MVK_PREFS_USER_ENGINE = "com.vicorp.mvk.user.engine";

	public static final String MVK_PREFS_USER_PHRASE = "com.vicorp.mvk.user.phrase";

	public static final String MVK_PREFS_USER_PHRASE_ID = "com.vicorp.mvk.user.phrase.id";

	public static final String MVK_PREFS_USER_SUBS_MILLIS = "com.vicorp.mvk.user.subs.millis";

	public static void persistUserStatus(Context ctx, UserAccount userStatus)
	{
		SharedPreferences preferences = ctx.getSharedPreferences(
				MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);

		// Write the preferences
		SharedPreferences.Editor editor = preferences.edit();

		// Null strings and a zero id are skipped, so a value stored by an earlier save is kept
		// rather than cleared. subsMillis is always written, even when zero.
		if (userStatus.getVbEngine() != null)
		{
			editor.putString(UserAccountHelper.MVK_PREFS_USER_ENGINE, userStatus.getVbEngine());
		}

		if (userStatus.getVbPhraseText() != null)
		{
			editor.putString(UserAccountHelper.MVK_PREFS_USER_PHRASE, userStatus.getVbPhraseText());
		}

		if (userStatus.getVbPhraseId() != 0)
		{
			editor.putInt(UserAccountHelper.MVK_PREFS_USER_PHRASE_ID, userStatus.getVbPhraseId());
		}

		editor.putLong(UserAccountHelper.MVK_PREFS_USER_SUBS_MILLIS, userStatus.getSubsMillis());

		// Commit
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			// apply writes asynchronously and exists only from API 9 (Gingerbread); older devices
			// fall back to the blocking commit.
			editor.commit();
		}
		else
		{
			editor.apply();
		}
	}

	public static UserAccount retrieveUserStatus(Context ctx)
	{
		SharedPreferences preferences = ctx.getSharedPreferences(
				MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);

		// Missing keys give null strings and zero numbers, so an account that was never saved
		// comes back with every field unset.
		UserAccount result = new UserAccount();
		result.setVbEngine(preferences.getString(UserAccountHelper.MVK_PREFS_USER_ENGINE, null));
		result.setVbPhraseText(preferences.getString(UserAccountHelper.MVK_PREFS_USER_PHRASE, null));
		result.setVbPhraseId(preferences.getInt(UserAccountHelper.MVK_PREFS_USER_PHRASE_ID, 0));
		result.setSubsMillis(preferences.getLong(UserAccountHelper.MVK_PREFS_USER_SUBS_MILLIS, 0));

		return result;
	}
}
