/*
 * The user picks a voice phrase in a chain of callbacks. onCreate checks the email and asks
 * OAuthDelegate for a Google token. onGoogleTokenUpdate keeps the token and fetches the phrase
 * list. A tap on a list entry sends the chosen phrase id and text as a user update, and on success
 * copies them into the locally stored account status before finishing with RESULT_OK. If Google
 * needs the user's consent, the auth screen is started and a successful return asks for the token
 * again. Every service failure goes to ViewHelper.handleException with the shared finish listener.
 */
package com.pribeno.android.service.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.model.resp.VbPhrase;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.R;
import com.pribeno.android.service.data.UserAccountHelper;
import com.pribeno.android.service.remote.JsonInputCallbackHandler;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.userpriv.OAuthDelegate;
import com.pribeno.android.service.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the phrase to speak for voice enrolment. The choice is stored on the MVK
 * service and then locally, and the activity ends with RESULT_OK.
 */
public class PhraseSelectActivity extends Activity implements OAuthDelegate.OAuthTokenListener {
  private static final String TAG = MvkHelper.getTagName(PhraseSelectActivity.class);

  /**
   * Shared by the OAuthDelegate and by both error paths of the remote calls.
   */
  private View.OnClickListener onFinishListener = ViewHelper.createDefaultFinishListener(this);
  private OAuthDelegate oAuthDelegate;
  private String email;
  /**
   * Set in onGoogleTokenUpdate and used later by selectPhrase. A phrase can only be tapped once
   * the list has been fetched with a token, so it is set by then.
   */
  private String token;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    email = getIntent().getStringExtra(MvkAndroidConstants.EXTRA_FIELD_EMAIL);
    // Without an account name no token is requested and the caller gets RESULT_INVALID_REQUEST.
    if (MvkHelper.isEmpty(email)) {
      Log.e(TAG, "No account name was specified.");
      setResult(MvkAndroidConstants.RESULT_INVALID_REQUEST);
      finish();
    } else {
      ViewHelper.displayUserWait(this);
      // The activity serves both as the host and as the listener for token updates.
      oAuthDelegate = new OAuthDelegate(this, onFinishListener, this);
      oAuthDelegate.updateGoogleToken(email);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a non-cancelled return from the consent screen retries. A cancel does nothing here, so
    // the activity stays on its wait view.
    if (resultCode != RESULT_CANCELED && requestCode == MvkAndroidConstants.REQUEST_USER_AUTH) {
      oAuthDelegate.updateGoogleToken(email);
    }
  }

  @Override
  public void onGoogleTokenUpdate(String token) {
    this.token = token;
    // The reply arrives on the remote client's worker thread, as the runOnUiThread below needs, so
    // views are only touched through it.
    MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
        .sendPhrasesListFetch(email, token, new MVKCallbackHandler<List<VbPhrase>>() {
          @Override
          public void handle(final List<VbPhrase> phrases) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showPhrases(phrases);
              }
            });
          }

          @Override
          public void handle(Exception ex) {
            // Fetch failures are passed on as they are, from the worker thread.
            ViewHelper.handleException(PhraseSelectActivity.this, ex, onFinishListener);
          }
        });
  }

  @Override
  public void onUserAuthRequired(UserRecoverableAuthException ex) {
    // The exception's intent is Google's consent screen. Its result comes back to onActivityResult
    // under REQUEST_USER_AUTH.
    startActivityForResult(ex.getIntent(), MvkAndroidConstants.REQUEST_USER_AUTH);
  }

  private void showPhrases(final List<VbPhrase> phrases) {
    setContentView(R.layout.mvk_phrase_select);
    // The texts are built in list order, so a row position indexes phrases directly.
    List<String> texts = new ArrayList<String>();
    for (VbPhrase phrase : phrases) {
      texts.add(phrase.getText());
    }
    ListView listView = (ListView) findViewById(R.id.phraseListView);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps to phrases.get directly, e.g. the third row is phrases.get(2).
        selectPhrase(phrases.get(position));
      }
    });
  }

  private void selectPhrase(final VbPhrase phrase) {
    // The list is replaced by the wait view, so no second phrase can be tapped while the update is
    // pending.
    ViewHelper.displayUserWait(this);

    // The update carries only the email and the phrase fields. The handler is built around it and
    // supplies it as the request body through getInputStream.
    UserAccount update = new UserAccount();
    update.setEmail(email);
    update.setVbPhraseId(phrase.getId());
    update.setVbPhraseText(phrase.getText());
    JsonInputCallbackHandler<UserAccount, Void> handler =
        new JsonInputCallbackHandler<UserAccount, Void>(update) {
          @Override
          public void customHandle(Void aVoid) {
            // Stored locally only once the service took it; the other stored fields are kept.
            UserAccount userStatus = UserAccountHelper.retrieveUserStatus(PhraseSelectActivity.this);
            userStatus.setVbPhraseId(phrase.getId());
            userStatus.setVbPhraseText(phrase.getText());
            UserAccountHelper.persistUserStatus(PhraseSelectActivity.this, userStatus);
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
          }

          @Override
          public void customHandle(Exception ex) {
            ViewHelper.handleException(PhraseSelectActivity.this, ex, onFinishListener);
          }
        };
    // The same handler is both the source of the body and the callback for the reply.
    MvkRemoteClientWrapper.getInstance(this).getRemoteClient()
        .sendUserUpdate(email, token, handler.getInputStream(), handler);
  }

}
