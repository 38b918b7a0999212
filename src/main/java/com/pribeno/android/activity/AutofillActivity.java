/*
 * Takes a URL, username and password from the launching intent, loads the autofill script once per
 * process, then opens the URL in a WebView with a JavaScript bridge. The bridge hands out
 * credentials only for the intent URL's host. On each finished page the script is re-injected
 * until it reports through `setStatus` that a field was filled. `onResume` clears those flags, so
 * filling starts again when the activity returns. The navigation drawer callbacks delegate to a
 * shared handler, passing the stored account email.
 */
package com.pribeno.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.keepassdroid.LockingActivity;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.view.NavDrawerItemHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Opens a login URL in a WebView and fills in the username and password through an injected
 * script. The credentials are released only while the page's host equals the host of the URL that
 * was passed in, and only to a caller that passes the key handed to the injected script.
 */
public class AutofillActivity extends LockingActivity implements NavDrawerItemHandler.IHandler {

    private static final String TAG = MvkHelper.getTagName(AutofillActivity.class);

    private DrawerLayout drawerLayout;
    private WebView webView;
    /**
     * Written by the script through `setStatus` and read in `onPageFinished`. While both are
     * false, each finished page gets the script again.
     */
    boolean unameFilled;
    boolean passwFilled;
    /**
     * Written on the UI thread in `onPageStarted` and read by bridge methods that the WebView
     * calls on another thread. `volatile` makes the latest host visible there.
     */
    private volatile String pageHost;
    /**
     * The bridge is injected into every frame, so a frame of another origin can call it too. Only
     * the script injected into the main page is given this key.
     */
    private final String bridgeKey = new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * Static, so it is read once and shared by later instances. `null` means not loaded yet.
     */
    private static String autofillJs = null;

    /**
     * Returns null for a null URL, and `getHost` can also be null, for example for `about:blank`.
     * `sameHost` treats null as no match.
     */
    private static String hostOf(String url) {
        if (url == null)
            return null;
        return Uri.parse(url).getHost();
    }

    /**
     * Compares case-insensitively, so `Example.com` matches `example.com`. If either side is null,
     * it never matches.
     */
    private static boolean sameHost(String host, String loginHost) {
        return host != null && loginHost != null && host.equalsIgnoreCase(loginHost);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mvk_autofill);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        webView = (WebView) findViewById(R.id.webView);

        // All three extras are required. The first one missing shows a toast and ends the activity
        // before any WebView setup.
        Intent intent = getIntent();
        final String urlStr = intent.getStringExtra("com.pribeno.url");
        if (urlStr == null) {
            Toast.makeText(this, "No URL to open", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String username = intent.getStringExtra("com.pribeno.username");
        if (username == null) {
            Toast.makeText(this, "No username specified", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String password = intent.getStringExtra("com.pribeno.password");
        if (password == null) {
            Toast.makeText(this, "No password specified", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The WebView is set up and loaded only once the script text is available, so the first
        // `onPageFinished` can already inject it.
        loadAutofillJs(new Runnable() {
            @Override
            public void run() {
                // Taken once from the intent URL. Every later page host and HTTP auth host is
                // compared with this value, not with the current page.
                final String loginHost = hostOf(urlStr);
                // exposed to the autofill script as "loginCred"
                class LoginCredentials {
                    final AutofillActivity activity;
                    final String usernameValue;
                    final String passwordValue;

                    LoginCredentials(AutofillActivity activity, String usernameValue, String passwordValue) {
                        this.activity = activity;
                        this.usernameValue = usernameValue;
                        this.passwordValue = passwordValue;
                    }

                    @JavascriptInterface
                    public String username(String key) {
                        // Returns null unless both the key and the current page host match. A
                        // frame without the key, or a page on another host, gets nothing.
                        return bridgeKey.equals(key) && sameHost(activity.pageHost, loginHost) ? usernameValue : null;
                    }

                    @JavascriptInterface
                    public String password(String key) {
                        return bridgeKey.equals(key) && sameHost(activity.pageHost, loginHost) ? passwordValue : null;
                    }

                    @JavascriptInterface
                    public void setStatus(boolean unameFilled, boolean passwFilled) {
                        activity.unameFilled = unameFilled;
                        activity.passwFilled = passwFilled;
                    }
                }
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new LoginCredentials(AutofillActivity.this, username, password), "loginCred");
                webView.setWebViewClient(new WebViewClient() {

                    // Loads every link inside this WebView rather than handing it to another app,
                    // so `onPageStarted` keeps tracking the host.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        webView.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Set before the new page's scripts run, so bridge calls from that page
                        // are checked against its own host.
                        pageHost = hostOf(url);
                        super.onPageStarted(view, url, favicon);
                    }

                    public void onPageFinished(WebView view, String url) {
                        // The script is injected after every finished page, redirects included,
                        // until it reports through setStatus that it has filled either field. It
                        // is a function of the bridge key, called here with it.
                        if (!unameFilled && !passwFilled)
                            webView.loadUrl(autofillJs + "('" + bridgeKey + "')");
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        // HTTP auth credentials go only to the login host; any other host's
                        // challenge is cancelled.
                        if (sameHost(host, loginHost))
                            handler.proceed(username, password);
                        else
                            handler.cancel();
                    }

                });
                webView.loadUrl(urlStr);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after `onCreate`, so the flags start false.
        unameFilled = passwFilled = false;
    }

    /**
     * Runs `onComplete` on the UI thread either straight away, when the script is cached, or after
     * a background thread has read the raw resource. If reading fails, the error is only logged
     * and `onComplete` never runs, so no URL is loaded.
     */
    private void loadAutofillJs(final Runnable onComplete) {
        if (autofillJs != null)
            runOnUiThread(onComplete);
        else
            new Thread(new Runnable() {
                public void run() {
                    BufferedInputStream bis = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        bis = new BufferedInputStream(getResources().openRawResource(R.raw.autofill));
                        baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int bytesRead = -1;
                        // `read` returns -1 at end of stream, which ends the loop.
                        while ((bytesRead = bis.read(buf)) > 0) {
                            baos.write(buf, 0, bytesRead);
                        }
                        // Decodes with the platform default charset.
                        autofillJs = new String(baos.toByteArray());
                        runOnUiThread(onComplete);
                    } catch (IOException ioe) {
                        Log.e(TAG, "Could not read in autofill.js", ioe);
                    } finally {
                        if (bis != null)
                            try {
                                bis.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Could not close BufferedInputStream instance", e);
                            }
                        try {
                            baos.flush();
                            baos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Could not close ByteArrayOutputStream instance", e);
                        }
                    }
                }
            }).start();
    }

    public void onClickClose(View view) {
        finish();
    }

    public void onClickHomeButton(View view) {

        // Opens the navigation drawer from the left edge.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onSettings(View view) {
        // The drawer callbacks delegate to `DefaultHandler`. The vault-related ones first read the
        // stored user status to pass its email.
        NavDrawerItemHandler.DefaultHandler.onSettings(this);
    }

    @Override
    public void onPasswordGroups(View view) {
        NavDrawerItemHandler.DefaultHandler.onPasswordGroups(this);
    }

    @Override
    public void onAboutDialog(View view) {
        NavDrawerItemHandler.DefaultHandler.onAboutDialog(this);
    }

    @Override
    public void onSwitchVault(View view)
    {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onSwitchVault(this, userAccount.getEmail());
    }

    @Override
    public void onExportVault(View view)
    {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onExportVault(this, userAccount.getEmail());
    }

    @Override
    public void onChangeKey(View view)
    {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onChangeKey(this, userAccount.getEmail());
    }

    @Override
    public void onSetupStealthMode(View view)
    {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        NavDrawerItemHandler.DefaultHandler.onSetupStealthMode(this, userAccount.getEmail());
    }

    @Override
    public void onChangeVoiceKey(View view)
    {
        UserAccount userAccount = UserRecordPersistence.retrieveUserStatus(this);
        // Changing the voice key also needs the sync password and salt from the open database's
        // file header.
        NavDrawerItemHandler.DefaultHandler.onChangeVoiceKey(this, userAccount.getEmail(),
                MVKApp.getDB().mvkFileHeader.getSyncPassword(), MVKApp.getDB().mvkFileHeader.getSyncSalt());
    }
}
