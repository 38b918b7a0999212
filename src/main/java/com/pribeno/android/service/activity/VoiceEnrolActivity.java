/*
 * Runs voice enrolment once the inherited VB session starts: an enrolled user is reported at once,
 * the pablo engine first goes through phrase selection, and otherwise the enrol screen appears.
 * onEnrolRecordClick toggles between capturing audio and sending the utterance, and each reply's
 * condition marks a microphone good, shows a retry tip or completes enrolment. On completion the
 * server's encrypted unlock key is decrypted and returned as EXTRA_FIELD_VOICE_PART.
 */
package com.pribeno.android.service.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.model.resp.VbEnrolment;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.audio.AudioCaptureUtility;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.view.DialogsHelper;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.service.view.VolumeView;

import java.io.ByteArrayInputStream;

/**
 * Voice biometrics enrolment activity.
 */
public class VoiceEnrolActivity extends MvkVbSessionClientActivity {
  private static final String TAG = MvkHelper.getTagName(VoiceEnrolActivity.class);

  /**
   * One microphone image per good utterance, indexed by goodCount: good replies mark entries 0 to
   * goodCount-1, and a failed attempt marks entry goodCount.
   */
  private static final int[] MIC_VIEW = new int[]{R.id.enrolMic1, R.id.enrolMic2, R.id.enrolMic3};

  private View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);
  private AudioCaptureUtility audioCaptureUtility;
  private UserAccount userStatus;

  /**
   * Counts OK replies; it is never reset, so it outlives each rebuild of the layout by
   * setContentView.
   */
  private int goodCount;
  private boolean isFirstRun = true;
  private VolumeView volumeView;
  private Button recordButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Read before super.onCreate starts the session: onSessionStart may run on a worker thread
    // before the rest of onCreate.
    userStatus = UserAccountHelper.retrieveUserStatus(this);
    super.onCreate(savedInstanceState);

    // request no title
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    ViewHelper.displayUserWait(this);

    // Handles a stop the utility forces by itself: on the UI thread it restores the record icon
    // and calls the utility's own stopAndClean.
    audioCaptureUtility = new AudioCaptureUtility(this) {
      @Override
      protected void onForcedStop() {
        VoiceEnrolActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VoiceEnrolActivity.this.recordButton.setBackgroundResource(R.drawable.mvk_record_button);
            stopAndClean();
          }
        });
      }
    };
  }

  @Override
  protected void onPause() {
    super.onPause();
    audioCaptureUtility.stopAndClean();
  }

  @Override
  protected void onSessionStart(VbSession vbSession) {
    // An already enrolled session returns RESULT_OK with EXTRA_FIELD_ENROLLED set to true and no
    // recording at all.
    if (MvkApiConstants.VB_COND_ENROLLED.equals(vbSession.getCondition())) {
      Intent intent = new Intent();
      intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_ENROLLED, true);
      setResult(RESULT_OK, intent);
      finish();
    } else if (MvkApiConstants.VB_CONFIG_PABLO.equals(userStatus.getVbEngine())) {
      // pablo engine requires phrase selection before it can start enrolment
      Intent intent = new Intent(this, PhraseSelectActivity.class);
      intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
      startActivityForResult(intent, MvkAndroidConstants.REQUEST_PHRASE_SELECT);
    } else {
      // other engines do not need phrase selection
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setEnrollScreen();
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the phrase screen's result is handled; a non-OK result finishes without setResult, so
    // the caller sees RESULT_CANCELED.
    if (requestCode == MvkAndroidConstants.REQUEST_PHRASE_SELECT) {
      if (resultCode == RESULT_OK) {
        // refresh user status
        userStatus = UserAccountHelper.retrieveUserStatus(this);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setEnrollScreen();
          }
        });
      } else {
        finish();
      }
    }
  }

  public void onEnrolRecordClick(View view) {
    // A first press starts capture with a level listener on the equalizer view; the next press
    // stops it, shows the wait screen and sends the utterance with the inherited email and token.
    if (audioCaptureUtility.isRecording()) {
      recordButton.setBackgroundResource(R.drawable.mvk_record_button);

      audioCaptureUtility.stopRecording();
      ViewHelper.displayUserWait(VoiceEnrolActivity.this);

      try {
        // try sending the recording to MVK server
        ByteArrayInputStream inputStream = new ByteArrayInputStream(audioCaptureUtility.getRecordedUtterance());
        MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
            .sendVbEnroll(email, token, inputStream, new EnrolmentHandler(inputStream));
      } catch (Exception ex) {
        ViewHelper.handleException(this, ex, onFinishListener);
      }
    } else {
      // The view is looked up on each start because setEnrollScreen may have rebuilt the layout
      // since the last one.
      volumeView = (VolumeView) findViewById(R.id.enrolEqualizerView);
      audioCaptureUtility.setAudioListener(new AudioCaptureUtility.OnAudioCaptureListener(this, volumeView));

      recordButton.setBackgroundResource(R.drawable.mvk_stop_button);
      audioCaptureUtility.startRecording();
    }
  }

  public void onEnrolCancelClick(View view) {
    audioCaptureUtility.stopAndClean();
    setResult(RESULT_CANCELED);
    finish();
  }

  private class EnrolmentHandler implements MVKCallbackHandler<VbEnrolment> {
    private final ByteArrayInputStream inputStream;

    public EnrolmentHandler(ByteArrayInputStream inputStream) {
      this.inputStream = inputStream;
    }

    @Override
    public void handle(VbEnrolment response) {
      closeStream();
      handleUtteranceResponse(response);
    }

    @Override
    public void handle(Exception ex) {
      closeStream();
      ViewHelper.handleException(VoiceEnrolActivity.this, ex, onFinishListener);
    }

    private void closeStream() {
      try {
        inputStream.close();
      } catch (Exception ex) {
        ViewHelper.handleException(VoiceEnrolActivity.this, ex, onFinishListener);
      }
    }
  }

  private void handleUtteranceResponse(VbEnrolment response) {
    // Any condition other than OK or ACCEPT counts as a retry; with the constant on the left, a
    // null condition also takes the retry path instead of throwing.
    if (MvkApiConstants.VB_COND_OK.equals(response.getCondition())) {
      handleGoodUtterance(response);
    } else if (MvkApiConstants.VB_COND_ACCEPT.equals(response.getCondition())) {
      handleEnrolled(response);
    } else {
      handleRetry(response);
    }
  }

  private void handleGoodUtterance(VbEnrolment response) {
    // Incremented before the UI update, so the new microphone is coloured: after the second OK
    // reply, entries 0 and 1 are marked and the tip becomes the excellent one.
    goodCount++;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // setEnrollScreen rebuilds the layout and wipes earlier microphone marks, so they are
        // redrawn right after.
        setEnrollScreen();
        updateGoodMicrophones();
      }
    });
  }

  private void handleEnrolled(VbEnrolment response) {
    // The key arrives Base64-encoded and password-encrypted; it is decoded, decrypted with the
    // sync password and salt, and turned into a String with the platform default charset.
    byte[] encryptedKey = Base64.decode(response.getUnlockKey(), Base64.DEFAULT);
    try {
      byte[] unlockKeyBytes =
          MvkCipher.passwordDecryptData(encryptedKey, syncPassword, syncSalt);
      String unlockKey = new String(unlockKeyBytes);

      Intent intent = new Intent();
      intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_VOICE_PART, unlockKey);
      setResult(RESULT_OK, intent);
      finish();
    } catch (Exception ex) {
      // A decryption failure finishes without setResult, so the caller sees RESULT_CANCELED rather
      // than a key.
      Log.e(TAG, "Could not decrypt the unlock key.", ex);
      finish();
    }
  }

  private void handleRetry(final VbEnrolment response) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setEnrollScreen();
        updateGoodMicrophones();
        // The failed mark goes on the microphone after the good ones: with goodCount 1, entry 1
        // shows as failed.
        updateFailMicrophone();
        TextView tipView = (TextView) findViewById(R.id.enrolTipView);
        // The server's retry reason is mapped to a string resource id that replaces the tip set
        // above.
        int reason = MvkHelper.getReasonIdFor(response.getRetryReason());
        tipView.setText(reason);
      }
    });
  }

  /**
   * Within activity view switch to enrol screen.
   */
  private void setEnrollScreen() {
    // Each call inflates the layout anew, so every view reference, recordButton included, is
    // fetched again after it.
    setContentView(R.layout.mvk_vb_enrol);

    if (isFirstRun) {
      isFirstRun = false;
      // display the message dialog before enrolling for the first time
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        // The positive button's listener is empty, so enrolment simply continues; Cancel ends the
        // activity with RESULT_CANCELED.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      };

      DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          setResult(RESULT_CANCELED);
          finish();
        }
      };
      DialogsHelper.createSimpleAlertDialog(this, "Background noise",
          "For best results please move to a quiet location with low background noise.",
          "Got it!", clickListener, "Cancel", cancelListener).show();
    }

    recordButton = (Button) findViewById(R.id.buttonEnrolRecord);
    // put in the enrollment tip
    TextView tipView = (TextView) findViewById(R.id.enrolTipView);
    if (MvkApiConstants.VB_CONFIG_PABLO.equals(userStatus.getVbEngine())) {
      String template = getResources().getString(R.string.mvk_pablo_enrol_tip);
      String enrolTip = String.format(template, userStatus.getVbPhraseText());
      tipView.setText(enrolTip);
    } else {
      tipView.setText(R.string.mvk_steve_enroll_tip);
    }
  }

  /**
   * Mark the microphones of the good utterances as processed and update the tip.
   */
  private void updateGoodMicrophones() {
    for (int i = 0; i < goodCount; ++i) {
      ImageView micView = (ImageView) findViewById(VoiceEnrolActivity.MIC_VIEW[i]);
      micView.setImageResource(R.drawable.mvk_mic_processed);
      micView.invalidate();
    }

    TextView tipView = (TextView) findViewById(R.id.enrolTipView);
    // One good utterance shows the good tip, two the excellent tip, and any other count keeps the
    // tip setEnrollScreen just set.
    switch (goodCount) {
      case 1:
        if (MvkApiConstants.VB_CONFIG_PABLO.equals(userStatus.getVbEngine())) {
          String template = getResources().getString(R.string.mvk_pablo_enrol_tip_good);
          String enrolTip = String.format(template, userStatus.getVbPhraseText());
          tipView.setText(enrolTip);
        } else {
          tipView.setText(R.string.mvk_steve_enrol_tip_good);
        }
        break;
      case 2:
        if (MvkApiConstants.VB_CONFIG_PABLO.equals(userStatus.getVbEngine())) {
          String template = getResources().getString(R.string.mvk_pablo_enrol_tip_excellent);
          String enrolTip = String.format(template, userStatus.getVbPhraseText());
          tipView.setText(enrolTip);
        } else {
          tipView.setText(R.string.mvk_steve_enrol_tip_excellent);
        }
        break;
      default:
        // ignore
    }
  }

  /**
   * Mark the microphone of the current attempt as failed.
   */
  private void updateFailMicrophone() {
    ImageView micView = (ImageView) findViewById(VoiceEnrolActivity.MIC_VIEW[goodCount]);
    micView.setImageResource(R.drawable.mvk_mic_failed);
  }

}
