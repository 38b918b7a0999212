package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;

/**
 * Handles CreateKey, FetchKey and CreatePasswordKey. The key type mask comes from
 * KeyPickerActivity (CreateKey), from "key.type" (FetchKey) or is the password alone
 * (CreatePasswordKey). The parts are then collected in bit order (password, voice, pattern) and
 * joined into "unlock.key.final". Any step that does not return RESULT_OK cancels the whole key.
 */
public class MvkKeyActivity extends Activity {
	private String email;
	private String syncPassword;
	private byte[] syncSalt;
	private boolean creating;

	private int keyType;
	/** Bit of the next part to look at: 1 password, 2 voice, 4 pattern. */
	private int nextPart = MvkApiConstants.KEY_TEXT;
	private final StringBuilder key = new StringBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getAction();
		email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
		syncPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD);
		syncSalt = getIntent().getByteArrayExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT);
		creating = !MvkAndroidConstants.ACTION_FETCH_KEY.equals(action);

		if (MvkAndroidConstants.ACTION_CREATE_KEY.equals(action)) {
			Intent intent = new Intent(this, KeyPickerActivity.class);
			intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
			startActivityForResult(intent, MvkAndroidConstants.REQUEST_KEY_TYPE);
		} else {
			if (MvkAndroidConstants.ACTION_CREATE_TEXT_KEY.equals(action)) {
				keyType = MvkApiConstants.KEY_TEXT;
			} else {
				keyType = getIntent().getIntExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, 0);
			}
			collectNextPart();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		switch (requestCode) {
			case MvkAndroidConstants.REQUEST_KEY_TYPE:
				keyType = data.getIntExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, 0);
				collectNextPart();
				break;

			// The entry screen; a new password is confirmed before it is taken.
			case MvkAndroidConstants.REQUEST_PASSWORD_UNLOCK:
				String password = data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART);
				if (creating) {
					Intent intent = new Intent(this, PasswordConfirmActivity.class);
					intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART, password);
					startActivityForResult(intent, MvkAndroidConstants.REQUEST_PASSWORD_ENROL);
				} else {
					addPart(password);
				}
				break;

			case MvkAndroidConstants.REQUEST_PASSWORD_ENROL:
				addPart(data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART));
				break;

			case MvkAndroidConstants.REQUEST_VOICE_ENROL:
			case MvkAndroidConstants.REQUEST_VOICE_UNLOCK:
				addPart(data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_VOICE_PART));
				break;

			case MvkAndroidConstants.REQUEST_PATTERN_ENROL:
			case MvkAndroidConstants.REQUEST_PATTERN_UNLOCK:
				addPart(data.getStringExtra(MvkAndroidConstants.EXTRA_FIELD_PATTERN_PART));
				break;
		}
	}

	private void addPart(String part) {
		key.append(part);
		nextPart <<= 1;
		collectNextPart();
	}

	/**
	 * Starts the screen for the next bit set in keyType, or returns the key once none is left.
	 */
	private void collectNextPart() {
		while (nextPart <= MvkApiConstants.KEY_PATTERN && (keyType & nextPart) == 0) {
			nextPart <<= 1;
		}

		if (nextPart == MvkApiConstants.KEY_TEXT) {
			Intent intent = new Intent(this, PasswordEntryActivity.class);
			startActivityForResult(intent, MvkAndroidConstants.REQUEST_PASSWORD_UNLOCK);
		} else if (nextPart == MvkApiConstants.KEY_VOICE) {
			// VoiceKeyActivity verifies an enrolled voice and enrols one otherwise.
			Intent intent = new Intent(this, VoiceKeyActivity.class);
			putAccountExtras(intent);
			startActivityForResult(intent, creating ? MvkAndroidConstants.REQUEST_VOICE_ENROL
					: MvkAndroidConstants.REQUEST_VOICE_UNLOCK);
		} else if (nextPart == MvkApiConstants.KEY_PATTERN) {
			Intent intent = new Intent(this, PatternKeyActivity.class);
			intent.setAction(creating ? MvkAndroidConstants.ACTION_CREATE_KEY : MvkAndroidConstants.ACTION_FETCH_KEY);
			putAccountExtras(intent);
			startActivityForResult(intent, creating ? MvkAndroidConstants.REQUEST_PATTERN_ENROL
					: MvkAndroidConstants.REQUEST_PATTERN_UNLOCK);
		} else {
			Intent intent = new Intent();
			intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_TYPE, keyType);
			intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_KEY_FINAL, key.toString());
			if (MvkAndroidConstants.ACTION_CREATE_TEXT_KEY.equals(getIntent().getAction())) {
				// The key is the password part alone.
				intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART, key.toString());
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private void putAccountExtras(Intent intent) {
		intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
		intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
		intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
	}
}
