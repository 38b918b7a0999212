/*
 * Asks the user to retype the password passed in EXTRA_FIELD_TEXT_PART and returns it with
 * RESULT_OK only on an exact, case-sensitive match. A mismatch keeps the screen open, turns the
 * prompt red and shows a no-match message. The keyboard's Done action and the continue button both
 * go through onConfirmClick, and cancel returns RESULT_CANCELED.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.R;

public class PasswordConfirmActivity extends Activity{
	private EditText confirmationView;
	private TextView promptView;
	private String originalPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.mvk_vb_master_confirm);
		promptView = (TextView) findViewById(R.id.confirmationPromptView);
		confirmationView = (EditText) findViewById(R.id.confirmationView);
		confirmationView.setImeActionLabel("CONFIRM", EditorInfo.IME_ACTION_DONE);
		confirmationView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done on empty text is not handled and returns false, so the keyboard's default
				// Done behaviour applies.
				if(actionId == EditorInfo.IME_ACTION_DONE
					&& !MvkHelper.isEmpty(confirmationView.getText().toString())){
					onConfirmClick();
					handled = true;
				}
				return handled;
			}
		});

		// If the extra is absent, originalPassword is null and no entry can ever match it.
		originalPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART);
	}

	public void onContinue(View view){
		onConfirmClick();
	}

	public void onCancel(View view){
		setResult(RESULT_CANCELED);
		finish();
	}

	private void onConfirmClick(){
		String confirm = confirmationView.getText().toString();
		if(confirm != null && confirm.equals(originalPassword)){
			Intent intent = new Intent();
			intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_TEXT_PART, confirm);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promptView.setTextColor(getResources().getColor(R.color.mvk_red));
					promptView.setText(R.string.mvk_password_nomatch);
				}
			});
		}
	}

}
