/*
 * Screen that MvkKeyActivity starts for result to collect the password part; the typed text goes
 * back in the result intent, and any result other than RESULT_OK makes MvkKeyActivity cancel the
 * whole key.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.service.R;

/**
 * Asks the user for the password part of a key and returns it under "key.text.part" with
 * RESULT_OK.
 */
public class PasswordEntryActivity extends Activity{
	private EditText passwordView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Honeycomb the title bar is dropped; the window feature must be requested before
		// setContentView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.mvk_password_entry);
		passwordView = (EditText) findViewById(R.id.passwordEntryView);
	}

	public void onContinue(View view){
		Intent intent = new Intent();
		// The text goes back as typed, so an empty field yields an empty part; when creating,
		// MvkKeyActivity next asks for it to be confirmed.
		intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART, passwordView.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onCancel(View view){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
