package com.pribeno.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.keepassdroid.GroupActivity;
import com.keepassdroid.settings.AppSettingsActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.UnlockHelper;
import com.pribeno.android.view.NavDrawerItemView;

import org.junit.Test;
import org.linguafranca.pwdb.kdbx.dom.DomEntryWrapper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

public class AutofillActivityTest extends AppTestBase {

    private static final String URL = "https://mail.example.com/login";

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void entryWithUrlFillsOnlyItsOwnHost() throws Exception {
        AutofillActivity autofill = openEntry(openVault());
        WebView web = (WebView) autofill.findViewById(R.id.webView);
        stage.waitUntil(() -> URL.equals(shadowOf(web).getLastLoadedUrl()), 10000);

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        Object bridge = shadowOf(web).getJavascriptInterface("loginCred");
        assertEquals("alice", call(bridge, "username"));
        assertEquals("pw1", call(bridge, "password"));

        client.onPageStarted(web, "https://evil.example.net/login", null);
        assertNull(call(bridge, "username"));
        assertNull(call(bridge, "password"));
    }

    @Test
    public void missingExtrasFinishWithTheirToast() {
        Intent intent = new Intent(app, AutofillActivity.class);
        startAndEnd(intent, "No URL to open");
        intent.putExtra("com.pribeno.url", URL);
        startAndEnd(intent, "No username specified");
        intent.putExtra("com.pribeno.username", "alice");
        startAndEnd(intent, "No password specified");
    }

    @Test
    public void drawerOnGroupAndAutofillScreens() {
        GroupActivity group = openVault();
        settingsAndAbout(group);
        AutofillActivity autofill = openEntry(group);
        settingsAndAbout(autofill);

        drawer(autofill, R.string.mvk_nav_password_groups);
        assertNotSame(group, stage.waitFor(GroupActivity.class));
        assertTrue(autofill.isFinishing());
    }

    /** Settings opens the screen whose two values UnlockHelper reads; About shows. */
    private void settingsAndAbout(Activity screen) {
        drawer(screen, R.string.mvk_nav_settings);
        AppSettingsActivity settings = stage.waitFor(AppSettingsActivity.class);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.mvk_unlock_attempts_key))).setText("1");
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.mvk_unlock_timeout_key))).setText("600000");
        UnlockHelper.increaseUnlockAttempts(settings);
        long lockedUntil = app.getSharedPreferences("com.pribeno.android.preferences", 0).getLong("com.pribeno.unlock.timeout", 0);
        assertTrue(lockedUntil > System.currentTimeMillis() + 300000);
        settings.finish();
        stage.waitFor(screen.getClass());

        drawer(screen, R.string.mvk_nav_about);
        AlertDialog about = VaultSteps.dialog(stage);
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        about.dismiss();
    }

    private GroupActivity openVault() {
        VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app), "default.mvk"), "secret");
        DomEntryWrapper entry = MVKApp.getDB().pm.newEntry();
        entry.setTitle("Mail");
        entry.setUrl(URL);
        entry.setUsername("alice");
        entry.setPassword("pw1");
        MVKApp.getDB().pm.getRootGroup().addEntry(entry);
        stage.start(new Intent(app, GroupActivity.class));
        return stage.waitFor(GroupActivity.class);
    }

    private AutofillActivity openEntry(GroupActivity group) {
        ListView list = (ListView) group.findViewById(R.id.groupList);
        list.performItemClick(null, 0, 0);
        return stage.waitFor(AutofillActivity.class);
    }

    private void startAndEnd(Intent intent, String toast) {
        stage.start(new Intent(intent));
        stage.waitForEnd(5000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the drawer with the Menu button and taps the item with that label. */
    private static void drawer(Activity screen, int labelId) {
        AndroidStage.click(screen, R.string.mvk_button_menu);
        findItem(screen.getWindow().getDecorView(), screen.getString(labelId)).performClick();
    }

    private static View findItem(View view, String label) {
        if (view instanceof NavDrawerItemView
                && label.equals(((TextView) view.findViewById(R.id.txtView)).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findItem(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object call(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(bridge);
    }
}
