package com.pribeno.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.OwnedSkus;

import mvkservice.MvkServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the MVK service stand-in on this machine, with one Google
 * account on the device, no vault open and nothing bought.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "user@example.com";

    protected MvkServiceStandIn service;
    protected final AndroidStage stage = new AndroidStage();

    @Before
    public void startService() throws Exception {
        // The field is static, so without this reset an open vault would carry over between tests.
        ReflectionHelpers.setStaticField(MVKApp.class, "db", null);
        int port = Integer.getInteger("mvk.test.port", MvkServiceConstants.MVK_HTTPS_PORT);
        System.setProperty("mvk.service.url", "https://127.0.0.1:" + port);
        service = new MvkServiceStandIn();
        service.start(port);
        // AndroidStage answers the account chooser with the first Google account, which is this
        // one.
        shadowOf(AccountManager.get(app())).addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void stopService() {
        OwnedSkus.clear();
        service.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences file. */
    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("com.pribeno.android.preferences", Context.MODE_PRIVATE);
    }
}
