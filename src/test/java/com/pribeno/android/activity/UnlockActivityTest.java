/*
 * Tests for unlocking a stored vault on a later start. Each test clears the loaded database so the
 * launch must fetch the key. retry checks the failure message and asks again. okTimeoutDialog
 * confirms the lock-out dialog. The limit and wait are read from the default preferences, and the
 * lock-out end is kept under "com.pribeno.unlock.timeout".
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.setUpVault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.service.activity.PasswordEntryActivity;
import com.pribeno.android.util.HelperUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** A later start: the stored vault's key is fetched and opens it; failures count toward a lock-out. */
public class UnlockActivityTest extends AppTestBase {

    /** With no limit set (the default) a failure has no count of tries left to tell. */
    @Test
    public void laterStartOpensVaultWithItsPasswordAfterAWrongOne() throws Exception {
        String vault = setUpVault("secret");
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        // With no limit, the message is the plain incorrect-password text, with no count of tries
        // left.
        retry(app().getString(R.string.mvk_incorrect_password));
        enterPassword(stage, "secret", false);
        stage.waitFor(GroupActivity.class);
        assertEquals(vault, MVKApp.getDB().mFilename);
    }

    @Test
    public void wrongPasswordsLockOutUntilTheWaitPasses() throws Exception {
        setUpVault("secret");
        // Limit 2, wait 60000. The first wrong key leaves one try, and the second wrong key starts
        // the lock-out.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.mvk_unlock_attempts_key), "2")
                .putString(app().getString(R.string.mvk_unlock_timeout_key), "60000").commit();
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        retry(app().getResources().getQuantityString(R.plurals.mvk_unlock_attempt_fail_msg, 1, 1));

        enterPassword(stage, "wrong", false);
        okTimeoutDialog();
        // The lock-out leaves nothing loaded, and the app then ends.
        assertNull(MVKApp.getDB().pm);
        stage.waitForEnd(20000);

        stage.launch();
        // The stored end still lies ahead, so a new launch goes straight to the lock-out dialog.
        okTimeoutDialog();
        stage.waitForEnd(20000);

        // The wait passes.
        prefs().edit().putLong("com.pribeno.unlock.timeout", System.currentTimeMillis() - 1).commit();
        stage.launch();
        stage.waitFor(PasswordEntryActivity.class);
    }

    /** Recreated while the key file picker ran, the picked file leads to one fetch of the stored vault's key. */
    @Test
    public void keyFilePickedAfterRecreationFetchesTheKeyOnce() throws Exception {
        setUpVault("secret");
        prefs().edit().putBoolean("com.pribeno.keyfile.flag", true).commit();
        // Only create and start run. The key-file result is delivered before resume, as it would
        // be after the screen was recreated.
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).create().start();
        File keyFile = new File(HelperUtil.getWorkDir(app()), "vault.key");
        shadowOf(unlock.get()).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keyFile)));
        unlock.resume();

        // The single fetch must carry key type 1. A second start or any dialog would mean the
        // picked file was handled twice.
        IntentForResult fetch = shadowOf(unlock.get()).getNextStartedActivityForResult();
        assertEquals(7445, fetch.requestCode);
        assertEquals(1, fetch.intent.getIntExtra("key.type", 0));
        assertNull(shadowOf(unlock.get()).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The failure dialog tells the message; its first button asks for the key again. */
    private void retry(String message) {
        AlertDialog dialog = dialog(stage);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void okTimeoutDialog() {
        AlertDialog dialog = dialog(stage);
        assertEquals(app().getString(R.string.mvk_unlock_timeout), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
