package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.setUpVault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.service.activity.PasswordEntryActivity;

import org.junit.Test;

/** A later start: the stored vault's key is fetched and opens it; failures count toward a lock-out. */
public class UnlockActivityTest extends AppTestBase {

    /** With no limit set (the default) a failure has no count of tries left to tell. */
    @Test
    public void laterStartOpensVaultWithItsPasswordAfterAWrongOne() throws Exception {
        String vault = setUpVault("secret");
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        retry(app().getString(R.string.mvk_incorrect_password));
        enterPassword(stage, "secret", false);
        stage.waitFor(GroupActivity.class);
        assertEquals(vault, MVKApp.getDB().mFilename);
    }

    @Test
    public void wrongPasswordsLockOutUntilTheWaitPasses() throws Exception {
        setUpVault("secret");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.mvk_unlock_attempts_key), "2")
                .putString(app().getString(R.string.mvk_unlock_timeout_key), "60000").commit();
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        retry(app().getResources().getQuantityString(R.plurals.mvk_unlock_attempt_fail_msg, 1, 1));

        enterPassword(stage, "wrong", false);
        okTimeoutDialog();
        assertNull(MVKApp.getDB().pm);
        stage.waitForEnd(20000);

        stage.launch();
        okTimeoutDialog();
        stage.waitForEnd(20000);

        // The wait passes.
        prefs().edit().putLong("com.pribeno.unlock.timeout", System.currentTimeMillis() - 1).commit();
        stage.launch();
        stage.waitFor(PasswordEntryActivity.class);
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
