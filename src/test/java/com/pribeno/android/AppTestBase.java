package com.pribeno.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import mvkservice.MvkServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the MVK service stand-in on this machine, with one Google
 * account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "user@example.com";

    protected MvkServiceStandIn service;
    protected final AndroidStage stage = new AndroidStage();

    @Before
    public void startService() throws Exception {
        int port = Integer.getInteger("mvk.test.port", MvkServiceConstants.MVK_HTTPS_PORT);
        System.setProperty("mvk.service.url", "https://127.0.0.1:" + port);
        service = new MvkServiceStandIn();
        service.start(port);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(EMAIL, "com.google"));
    }

    @After
    public void stopService() {
        service.stop();
    }
}
