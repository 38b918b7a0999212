/*
 * Runs a voice-key flow: it checks the email, sync password and sync salt extras, then either
 * fetches the voice key through verification or, for the reset action, warns the user, verifies
 * them, resets the account on the server with a Google token and enrols again. Each step is a
 * child activity started for result. onActivityResult sends every result to one of two handlers,
 * chosen by isResetAction, which is set once in onCreate. The three extras are kept in fields and
 * passed on to each child. A non-OK child result ends the flow without this activity setting a
 * result.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

/**
 * {@link android.app.Activity Activity} to coordinate requesting, resetting, and enrolling voice key.
 */
public class VoiceKeyActivity extends Activity implements OAuthDelegate.OAuthTokenListener {

    /**
     * RESULT_INVALID_REQUEST is set whenever a required extra is missing. It and the request codes
     * REQUEST_PLAY_UPDATE, REQUEST_VOICE_ENROL and REQUEST_VOICE_UNLOCK must match what callers and
     * onActivityResult expect.
     */
    private final static String TAG = MvkHelper.getTagName(VoiceKeyActivity.class);
    /**
     * Built only when all extras are present, with this activity as its token listener, so its
     * results come back through onGoogleTokenUpdate or onUserAuthRequired.
     */
    private OAuthDelegate oAuthDelegate;
    private String syncPassword;
    private byte[] syncSalt;
    private String email;
    /**
     * Set once in onCreate; decides whether onActivityResult uses the reset handler or the key
     * handler.
     */
    private boolean isResetAction;   
    /**
     * Shared by the OAuth delegate and the exception handlers so an error can close this activity.
     */
    private View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewHelper.displayUserWait(this);
        
        //retrieve extras
        email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
        syncPassword = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD);
        syncSalt = getIntent().getByteArrayExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT);

        // Checks run in order email, password, salt; the first one that fails logs, returns
        // RESULT_INVALID_REQUEST and finishes, and no child activity is started.
        if (MvkHelper.isEmpty(email)) {
        	Log.e(TAG, "No account name was specified.");
            setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
            finish();
        }
        else if (MvkHelper.isEmpty(syncPassword)) {
        	Log.e(TAG, "No synchronization password supplied for decrypting voice key.");
          setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
          finish();
        }
        else if (syncSalt == null || syncSalt.length < 1) {
        	Log.e(TAG, "No synchronization salt supplied for decrypting voice key.");
          setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
          finish();
        }
        else {
        	//determine what function is needed
        	String action = getIntent().getAction();
        	// equals is called on the constant, so a null action is simply treated as a key
        	// request, as is any action other than reset.
        	isResetAction = MvkAndroidConstants.ACTION_RESET_VOICE_KEY.equals(action);
            
            //create token listener
        	oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);

            if (isResetAction) {
                showResetWarning();
            }
            else {
                //show voice verification
                Intent intent = new Intent(this, VoiceVerifyActivity.class);
                // The verification child gets the same three extras; its result returns under
                // REQUEST_VOICE_UNLOCK.
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                startActivityForResult(intent, MvkAndroidConstants.REQUEST_VOICE_UNLOCK);
            }
        }
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result from any child, such as a cancelled verification, ends the whole flow
        // here.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }
        else {
            if (isResetAction) {
                handleVoiceResetRequest(requestCode, data);
            }
            else {
                handleVoiceKeyRequest(requestCode, data);
            }
        }
    }

    /**
     * Reset paths: a verified user gets a token request, then onGoogleTokenUpdate resets the
     * server and starts enrolment under REQUEST_VOICE_ENROL; a user who is not enrolled goes
     * straight to enrolment. Either way the ENROL result finishes with RESULT_OK. The three checks
     * are separate ifs, not else-ifs.
     */
    private void handleVoiceResetRequest(int requestCode, Intent data) {
        if (requestCode == MvkAndroidConstants.REQUEST_VOICE_UNLOCK) { //authenticate to reset
            // The verification child sets this flag when its session reports the voice is not
            // enrolled; it defaults to false.
            boolean notEnrolled = data.getBooleanExtra(MvkAndroidConstants.EXTRA_FIELD_NOT_ENROLLED, false);
            if (notEnrolled) { //voice not enrolled yet, enrol instead
                Intent intent = new Intent(this, VoiceEnrolActivity.class);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                startActivityForResult(intent, MvkAndroidConstants.REQUEST_VOICE_ENROL);
            }
            else { //confirm with Google as well as the MVK server
                // The reset now goes on asynchronously, in onGoogleTokenUpdate on success or in
                // onUserAuthRequired when the user must first grant access.
                oAuthDelegate.updateGoogleToken(email);
            }
        }
        // The user granted access in the screen of onUserAuthRequired: ask for the token again.
        if (requestCode == MvkAndroidConstants.REQUEST_PLAY_UPDATE) {
            oAuthDelegate.updateGoogleToken(email);
        }
        // REQUEST_VOICE_ENROL is also the request code used after a server reset in
        // onGoogleTokenUpdate. So either enrolment path ends here with RESULT_OK and no data.
        if (requestCode == MvkAndroidConstants.REQUEST_VOICE_ENROL) { //done, return result
            setResult(Activity.RESULT_OK);
        	finish();
        }
    }

    /**
     * Key retrieval returns the child's data unchanged, so the caller gets whatever extras the
     * verification or enrolment child put in it.
     */
    private void handleVoiceKeyRequest(int requestCode, Intent data) {
        if (requestCode == MvkAndroidConstants.REQUEST_VOICE_UNLOCK) {
            boolean notEnrolled = data.getBooleanExtra(MvkAndroidConstants.EXTRA_FIELD_NOT_ENROLLED, false);
            if (notEnrolled) { //show enrollment
                Intent intent = new Intent(this, VoiceEnrolActivity.class);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                startActivityForResult(intent, MvkAndroidConstants.REQUEST_VOICE_ENROL);
            }
            else { //return result
                // After a successful verification, this data carries the decrypted unlock key
                // under EXTRA_FIELD_VOICE_PART.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
        else { //return result
            // Reached for any other request code, for example REQUEST_VOICE_ENROL after a
            // first-time enrolment.
            setResult(Activity.RESULT_OK, data);
        	finish();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: Continue starts verification under
     * REQUEST_VOICE_UNLOCK, and Cancel returns RESULT_CANCELED.
     */
    private void showResetWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING!");
        builder.setMessage(R.string.mvk_reset_voice_instructions);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mvk_button_continue, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //need to verify account before resetting
                Intent intent = new Intent(VoiceKeyActivity.this, VoiceVerifyActivity.class);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                startActivityForResult(intent, MvkAndroidConstants.REQUEST_VOICE_UNLOCK);
            }});
        builder.setNegativeButton(R.string.mvk_button_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }});
        builder.show();
    }

    /***********************************************************************************
     * Callback from delegates
     ***********************************************************************************/
    @Override
    public void onGoogleTokenUpdate(String token) {
       // Sends the reset with the email and the fresh Google token. On success, enrolment starts
       // under REQUEST_VOICE_ENROL, which handleVoiceResetRequest turns into RESULT_OK. On
       // failure, the exception handler gets the finish listener.
       MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
               .sendUserReset(email, token, new MVKCallbackHandler<Void>(){
            @Override
            public void handle(Void rst) { //continue to enroll
                Intent intent = new Intent(VoiceKeyActivity.this, VoiceEnrolActivity.class);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL, email);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_PWD, syncPassword);
                intent.putExtra(MvkAndroidConstants.EXTRA_FIELD_SYNC_SALT, syncSalt);
                startActivityForResult(intent, MvkAndroidConstants.REQUEST_VOICE_ENROL);
            }
            @Override
            public void handle(Exception ex) {
                ViewHelper.handleException(VoiceKeyActivity.this, ex, onFinishListener);
            }});
    }

    @Override
    public void onUserAuthRequired(UserRecoverableAuthException ex) {
        // The recovery intent's result comes back through onActivityResult under
        // REQUEST_PLAY_UPDATE.
        startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_PLAY_UPDATE);
    }
}
