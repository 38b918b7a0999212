package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.PpEnrolment;
import com.pribeno.android.model.resp.PpVerification;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.view.ViewHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * Collects the pattern key: the user taps the dots of a 3x3 grid in order. With the action
 * CreateKey the sequence is enrolled, otherwise it is verified. An OK reply carries the stored
 * pattern key, which is decrypted with the sync password and salt and returned under
 * "key.pattern.part". FAIL and UNSURE keep the screen open for another try.
 */
public class PatternKeyActivity extends MvkVbSessionClientActivity {

	private boolean creating;
	/** The tapped dots, e.g. "0,4,8". */
	private final StringBuilder pattern = new StringBuilder();
	private final View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		creating = MvkAndroidConstants.ACTION_CREATE_KEY.equals(getIntent().getAction());
		// The grid shows once the session has started.
		ViewHelper.displayUserWait(this);
	}

	@Override
	protected void onSessionStart(VbSession response) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setPatternView(R.string.mvk_pattern_prompt);
			}
		});
	}

	/**
	 * A dot's tag is its index 0..8. A tapped dot is disabled, so each dot is used once.
	 */
	public void onPatternClick(View view) {
		if (pattern.length() > 0) {
			pattern.append(',');
		}
		pattern.append(view.getTag());
		view.setEnabled(false);
	}

	public void onClearClick(View view) {
		setPatternView(R.string.mvk_pattern_prompt);
	}

	public void onCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onDoneClick(View view) {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(pattern.toString().getBytes(Charset.forName("UTF-8")));
		ViewHelper.displayUserWait(this);
		if (creating) {
			MvkRemoteClientWrapper.getInstance(this).getRemoteClient().sendPpEnroll(email, token, inputStream,
					new MVKCallbackHandler<PpEnrolment>() {
						@Override
						public void handle(PpEnrolment response) {
							handleResponse(response.getCondition(), response.getUnlockKey());
						}

						@Override
						public void handle(Exception ex) {
							ViewHelper.handleException(PatternKeyActivity.this, ex, onFinishListener);
						}
					});
		} else {
			MvkRemoteClientWrapper.getInstance(this).getRemoteClient().sendPpVerify(email, token, inputStream,
					new MVKCallbackHandler<PpVerification>() {
						@Override
						public void handle(PpVerification response) {
							handleResponse(response.getCondition(), response.getUnlockKey());
						}

						@Override
						public void handle(Exception ex) {
							ViewHelper.handleException(PatternKeyActivity.this, ex, onFinishListener);
						}
					});
		}
	}

	/**
	 * Runs on the worker thread of the remote client.
	 */
	private void handleResponse(String condition, String unlockKey) {
		if (MvkApiConstants.PP_COND_OK.equals(condition)) {
			try {
				byte[] encryptedKey = Base64.decode(unlockKey, Base64.DEFAULT);
				String patternPart = new String(MvkCipher.passwordDecryptData(encryptedKey, syncPassword, syncSalt));
				Intent intent = new Intent();
				intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_PATTERN_PART, patternPart);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (Exception ex) {
				ViewHelper.handleException(this, ex, onFinishListener);
			}
		} else {
			final int msgId = MvkApiConstants.PP_COND_FAIL.equals(condition) ? R.string.mvk_pattern_fail
					: R.string.mvk_pattern_unsure;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPatternView(msgId);
				}
			});
		}
	}

	/**
	 * Shows an empty grid with the given message.
	 */
	private void setPatternView(int msgId) {
		setContentView(R.layout.mvk_pattern);
		TextView messageView = (TextView) findViewById(R.id.patternMessageView);
		messageView.setText(msgId);
		pattern.setLength(0);
	}
}
