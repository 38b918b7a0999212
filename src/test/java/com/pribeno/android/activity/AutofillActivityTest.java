/*
 * Robolectric tests for the autofill screen. openVault writes default.mvk, adds one "Mail" entry
 * to the loaded database and opens the group list. openEntry then taps that entry to reach
 * AutofillActivity. The autofill test drives the WebView client by hand and calls the JavaScript
 * bridge by reflection. The drawer test opens the Menu button and finds a nav item by its label
 * through a recursive search of the view tree. Every step goes through the inherited stage, and
 * the vault lives in the MVKApp database singleton.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.makeVault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

public class AutofillActivityTest extends AppTestBase {

    /**
     * The entry's URL. It is both the page the autofill screen loads and the only host whose
     * fields the bridge may fill.
     */
    private static final String URL = "https://mail.example.com/login";

    @Test
    public void entryWithUrlFillsOnlyItsOwnHost() throws Exception {
        AutofillActivity autofill = openEntry(openVault());
        WebView web = (WebView) autofill.findViewById(R.id.webView);
        // Waits for the screen to load the entry's URL before the client is driven, with 20000 as
        // the limit.
        stage.waitUntil(() -> URL.equals(shadowOf(web).getLastLoadedUrl()), 20000);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both callbacks run in the order a real load would. After onPageFinished the last loaded
        // URL is the injected "javascript:" script, not the page, so it is read again here.
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        // The injected script is called with the bridge's key.
        String key = script.substring(script.lastIndexOf("('") + 2, script.length() - 2);
        // The bridge object is looked up under the name it was registered with on the WebView.
        Object bridge = shadowOf(web).getJavascriptInterface("loginCred");
        assertEquals("alice", call(bridge, "username", key));
        assertEquals("pw1", call(bridge, "password", key));
        // A frame of another origin on the login page has no key.
        assertNull(call(bridge, "username", null));
        assertNull(call(bridge, "password", "guess"));

        // A new page start on another host must cut off the bridge, so even the real key now gets
        // null for both fields.
        client.onPageStarted(web, "https://evil.example.net/login", null);
        assertNull(call(bridge, "username", key));
        assertNull(call(bridge, "password", key));
    }

    @Test
    public void missingExtrasFinishWithTheirToast() {
        // Each run adds one more extra to the same intent, so the reported missing value moves
        // along: URL, then username, then password.
        Intent intent = new Intent(app(), AutofillActivity.class);
        startAndEnd(intent, "No URL to open");
        intent.putExtra("com.pribeno.url", URL);
        startAndEnd(intent, "No username specified");
        intent.putExtra("com.pribeno.username", "alice");
        startAndEnd(intent, "No password specified");
    }

    /** Settings (the two values UnlockHelper reads) and About open on both screens; Password Groups goes back. */
    @Test
    public void drawerOnGroupAndAutofillScreens() {
        GroupActivity group = openVault();
        AppSettingsActivity settings = settingsAndAbout(group);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.mvk_unlock_attempts_key))).setText("1");
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.mvk_unlock_timeout_key))).setText("600000");
        // With the limit at 1, one failed attempt starts the lock-out. The stored end should be
        // about now + 600000 ms, so it must lie beyond now + 300000.
        UnlockHelper.increaseUnlockAttempts(settings);
        assertTrue(prefs().getLong("com.pribeno.unlock.timeout", 0) > System.currentTimeMillis() + 300000);
        settings.finish();
        AutofillActivity autofill = openEntry(group);
        settingsAndAbout(autofill).finish();

        // Password Groups from the autofill screen starts a fresh GroupActivity and finishes both
        // the old group screen and the autofill screen.
        drawer(stage.waitFor(AutofillActivity.class), R.string.mvk_nav_password_groups);
        assertNotSame(group, stage.waitFor(GroupActivity.class));
        assertTrue(group.isFinishing());
        assertTrue(autofill.isFinishing());
    }

    /** About shows, then Settings opens; returns the settings screen. */
    private AppSettingsActivity settingsAndAbout(Activity screen) {
        drawer(screen, R.string.mvk_nav_about);
        // dialog(stage) returns the About dialog. It is dismissed before the next drawer tap so
        // that tap reaches the screen.
        AlertDialog about = dialog(stage);
        assertEquals(app().getString(R.string.app_name), shadowOf(about).getTitle().toString());
        about.dismiss();
        drawer(screen, R.string.mvk_nav_settings);
        return stage.waitFor(AppSettingsActivity.class);
    }

    /**
     * The entry must be added to the root group before GroupActivity starts, so the list shows it
     * at position 0, where openEntry taps.
     */
    private GroupActivity openVault() {
        makeVault(new File(HelperUtil.getWorkDir(app()), "default.mvk"), "secret");
        DomEntryWrapper entry = MVKApp.getDB().pm.newEntry();
        entry.setTitle("Mail");
        entry.setUrl(URL);
        entry.setUsername("alice");
        entry.setPassword("pw1");
        MVKApp.getDB().pm.getRootGroup().addEntry(entry);
        stage.start(new Intent(app(), GroupActivity.class));
        return stage.waitFor(GroupActivity.class);
    }

    private AutofillActivity openEntry(GroupActivity group) {
        ListView list = (ListView) group.findViewById(R.id.groupList);
        // Position 0 is the only entry openVault adds.
        list.performItemClick(null, 0, 0);
        return stage.waitFor(AutofillActivity.class);
    }

    private void startAndEnd(Intent intent, String toast) {
        // The intent is copied so that extras the caller adds afterwards do not reach an activity
        // already started. The toast is read only after the screen has ended.
        stage.start(new Intent(intent));
        stage.waitForEnd(20000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Opens the drawer with the Menu button and taps the item with that label. */
    private static void drawer(Activity screen, int labelId) {
        AndroidStage.click(screen, R.string.mvk_button_menu);
        findItem(screen.getWindow().getDecorView(), screen.getString(labelId)).performClick();
    }

    /**
     * Depth-first search from the decor view. It returns the first NavDrawerItemView whose txtView
     * text equals the label, or null when no item matches.
     */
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

    private static Object call(Object bridge, String name, String key) throws Exception {
        // Looks up a public one-String-argument method by name. setAccessible lets invoke work
        // even when the bridge's class is not public. The key, which may be null, is passed
        // through as the argument.
        Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(bridge, key);
    }
}
