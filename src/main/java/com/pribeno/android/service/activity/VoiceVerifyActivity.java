/*
 * Runs voice verification for the user. The session flow calls onSessionStart, which shows the
 * recording screen if the voice is enrolled and otherwise tells the caller it is not enrolled.
 * Tapping the record button toggles recording; stopping sends the utterance, with the email and
 * token fields (not declared here, so inherited), to the server. VerificationHandler closes the
 * stream and sends the response on by its condition. An accepted response has its unlock key
 * decrypted with the sync password and salt and returned; every other condition redraws the screen
 * with a hint so the user can try again.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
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
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.model.resp.VbVerification;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.audio.AudioCaptureUtility;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.view.ViewHelper;
import com.pribeno.android.service.view.VolumeView;

import java.io.ByteArrayInputStream;

/**
 * Activity to handle voice key verification.
 */
public class VoiceVerifyActivity extends MvkVbSessionClientActivity {

   private final static String TAG = MvkHelper.getTagName(VoiceVerifyActivity.class);
   /**
    * Loaded in onCreate and read by setVerifyView to choose the speaking tip.
    */
   private UserAccount userStatus;
   private VolumeView volumeView;
   /**
    * Assigned only in setVerifyView, which runs again each time the layout is rebuilt.
    */
   private Button recordButton;
   private AudioCaptureUtility audioCaptureUtility;
   private View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // requestWindowFeature must come before any setContentView; in this class that only happens
      // later, in setVerifyView.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { //hide the title bar before Android 3.0
         requestWindowFeature(Window.FEATURE_NO_TITLE);
      }

      // When capture stops on its own, the button image and cleanup are posted to the UI thread
      // because they touch views.
      audioCaptureUtility = new AudioCaptureUtility(this){
         @Override
         protected void onForcedStop() {
            VoiceVerifyActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  recordButton.setBackgroundResource(R.drawable.mvk_record_button);
                  stopAndClean();
               }});
         }
      };

      //retrieve user account data
      userStatus = UserAccountHelper.retrieveUserStatus(VoiceVerifyActivity.this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The wait screen shows on every resume until setVerifyView replaces it.
      ViewHelper.displayUserWait(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stops any recording in progress so capture does not continue while the activity is paused.
      audioCaptureUtility.stopAndClean();
   }

   /***********************************************************************************
    * Callback from delegates
    ***********************************************************************************/
   @Override
   protected void onSessionStart(VbSession response) {
      // Any condition other than enrolled returns RESULT_OK with the not-enrolled flag, so the
      // caller starts enrolment instead of treating it as a failure.
      if (MvkApiConstants.VB_COND_ENROLLED.equals(response.getCondition())) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               setVerifyView();
            }});
      }
      else {
         Intent intent = new Intent();
         intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_NOT_ENROLLED, true);
         setResult(Activity.RESULT_OK, intent);
         finish();
      }

   }

   /***********************************************************************************
    * View onClick(s)
    ***********************************************************************************/ 
   public void onVerifyRecordClick(View v) {
      // The first tap starts recording and the second stops it and sends the utterance.
      if (audioCaptureUtility.isRecording()) {
         recordButton.setBackgroundResource(R.drawable.mvk_record_button);
         audioCaptureUtility.stopRecording();
         // The wait screen stays until a response handler rebuilds the verify layout.
         ViewHelper.displayUserWait(this);
         try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(audioCaptureUtility.getRecordedUtterance());
            // The handler owns the stream and closes it on both success and error.
            MvkRemoteClientWrapper.getInstance(this).getRemoteClient().sendVbVerify(email, token, inputStream, new VerificationHandler(inputStream));
         }
         catch(Exception ex) {
            ViewHelper.handleException(VoiceVerifyActivity.this, ex, onFinishListener);
         }
      }
      else {
         // Looked up on every start because setVerifyView may have replaced the layout, which
         // would leave an older reference pointing at a discarded view.
         volumeView = (VolumeView) this.findViewById(R.id.verifyEqualizerView);
         audioCaptureUtility.setAudioListener(new AudioCaptureUtility.OnAudioCaptureListener(this, volumeView));
         recordButton.setBackgroundResource(R.drawable.mvk_stop_button);
         audioCaptureUtility.startRecording();
      }
   }

   /**
    * equals is called on the constants, so a null or unknown condition falls through to
    * handleRetry.
    */
   private void handleVerificationResponse(VbVerification response) {
       if (MvkApiConstants.VB_COND_ACCEPT.equals(response.getCondition())) {
          handleVerified(response);
       }
       else if (MvkApiConstants.VB_COND_FAIL.equals(response.getCondition())) {
          handleFailure(response);
       }
       else if (MvkApiConstants.VB_COND_UNSURE.equals(response.getCondition())) {
          handleUnsure(response);
       }
       else {
          handleRetry(response);
       }
   }

   private void handleVerified(VbVerification response) {
      // The server returns the key Base64-encoded and password-encrypted. It is decrypted with the
      // sync password and salt. If decryption fails, the error is only logged and the activity
      // finishes with no result set, which the caller sees as not OK.
      byte[] encryptedKey = Base64.decode(response.getUnlockKey(), Base64.DEFAULT);
      try {
         byte[] unlockKeyBytes = MvkCipher.passwordDecryptData(encryptedKey, syncPassword, syncSalt);
         // Builds the string with the platform default charset.
         String unlockKey = new String(unlockKeyBytes);
         Intent intent = new Intent();
         intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_VOICE_PART, unlockKey);
         setResult(Activity.RESULT_OK, intent);
      }
      catch (Exception ex) {
         Log.d(TAG, "Could not decrypt the unlock key.", ex);
      }
      finish();
   }

   private void handleRetry(final VbVerification response) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            VoiceVerifyActivity.this.setVerifyView();

            ImageView micView = (ImageView)VoiceVerifyActivity.this.findViewById(R.id.verifyMicView);
            micView.setBackgroundResource(R.drawable.mvk_mic_failed);
            TextView tipView = (TextView)VoiceVerifyActivity.this.findViewById(R.id.verifyTipView);
            // Maps the server's retry reason to a string resource id for the tip.
            int reason = MvkHelper.getReasonIdFor(response.getRetryReason());
            tipView.setText(reason);
         }});
   }

   private void handleFailure(final VbVerification response) {
      Log.e(TAG, MvkHelper.getResponseLogMsg(response));
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            VoiceVerifyActivity.this.setVerifyView();

            ImageView micView = (ImageView)VoiceVerifyActivity.this.findViewById(R.id.verifyMicView);
            micView.setBackgroundResource(R.drawable.mvk_mic_failed);
            TextView tipView = (TextView)VoiceVerifyActivity.this.findViewById(R.id.verifyTipView);
            tipView.setText(R.string.mvk_vberror_unlock);
         }});
   }

   private void handleUnsure(final VbVerification response) {
      Log.e(TAG, MvkHelper.getResponseLogMsg(response));
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            VoiceVerifyActivity.this.setVerifyView();

            ImageView micView = (ImageView)VoiceVerifyActivity.this.findViewById(R.id.verifyMicView);
            micView.setBackgroundResource(R.drawable.mvk_mic_failed);
            TextView tipView = (TextView)VoiceVerifyActivity.this.findViewById(R.id.verifyTipView);
            tipView.setText(R.string.mvk_vberror_unsure);
         }});
   }

   /**
    * Rebuilds the whole layout and rebinds recordButton. The failure handlers call this first and
    * then mark the mic and tip on the new views. For the PABLO engine, the tip template is filled
    * with the account's phrase; other engines get a fixed tip.
    */
   private void setVerifyView() {
      // Display voice recognition view      
      setContentView(R.layout.mvk_vb_verify);
      recordButton = (Button) this.findViewById(R.id.buttonVerifyRecord);

      //set speaking tip
      TextView tipView = (TextView) this.findViewById(R.id.verifyTipView);
      if (MvkApiConstants.VB_CONFIG_PABLO.equals(userStatus.getVbEngine())) {
         String template = getResources().getString(R.string.mvk_pablo_verify_tip);
         // The built-in sentence is used when the account has no phrase text.
         String enrolTip = String.format(template, userStatus.getVbPhraseText() == null ? "My voice is the key that I don't have to remember." : userStatus.getVbPhraseText());
         tipView.setText(enrolTip);
      }
      else {
         tipView.setText(R.string.mvk_steve_verify_tip);
      }
   }

   /***********************************************************************************
    * Callback handler class
    ***********************************************************************************/
   private class VerificationHandler implements MVKCallbackHandler<VbVerification> {
      /**
       * The utterance stream sent with the request, kept so it can be closed once the server
       * replies.
       */
      private final ByteArrayInputStream inputStream;
      public VerificationHandler(ByteArrayInputStream inputStream) {
         this.inputStream = inputStream;
      }

      @Override
      public void handle(VbVerification mvkUtteranceResponse) {
         // The stream is closed first on both paths, before the response or error is handled.
         closeStream();
         handleVerificationResponse(mvkUtteranceResponse);
      }

      @Override
      public void handle(Exception ex) {
         closeStream();
         ViewHelper.handleException(VoiceVerifyActivity.this, ex, onFinishListener);
      }

      private void closeStream() {
         try {
            inputStream.close();
         }
         catch (Exception ex) {
            // A failure to close is reported like any other error and can finish the activity.
            ViewHelper.handleException(VoiceVerifyActivity.this, ex, onFinishListener);
         }
      }
   }
}
