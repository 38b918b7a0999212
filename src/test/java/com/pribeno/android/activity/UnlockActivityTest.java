package com.pribeno.android.activity;

import static com.pribeno.android.service.activity.MvkKeyActivityTest.enterPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;

import com.keepassdroid.Database;
import com.keepassdroid.GroupActivity;
import com.keepassdroid.database.edit.LoadDB;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.activity.PasswordEntryActivity;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A later start: the stored vault's key is fetched and opens it; failures count toward a lock-out. */
public class UnlockActivityTest extends AppTestBase {

    /** With no limit set (the default) a failure has no count of tries left to tell. */
    @Test
    public void laterStartOpensVaultWithItsPasswordAfterAWrongOne() {
        String vault = setUpVault("secret");
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        stage.waitFor(UnlockActivity.class);
        retry(app().getString(R.string.mvk_incorrect_password));
        enterPassword(stage, "secret", false);
        stage.waitFor(GroupActivity.class);
        assertEquals(vault, MVKApp.getDB().mFilename);
    }

    @Test
    public void wrongPasswordsLockOutUntilTheWaitPasses() {
        setUpVault("secret");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.mvk_unlock_attempts_key), "2")
                .putString(app().getString(R.string.mvk_unlock_timeout_key), "3000").commit();
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "wrong", false);
        stage.waitFor(UnlockActivity.class);
        retry(app().getResources().getQuantityString(R.plurals.mvk_unlock_attempt_fail_msg, 1, 1));

        enterPassword(stage, "wrong", false);
        stage.waitFor(UnlockActivity.class);
        long locked = System.currentTimeMillis();
        assertNull(MVKApp.getDB().pm);
        okTimeoutDialog();
        stage.waitForEnd(5000);

        stage.launch();
        stage.step();
        assertTrue(stage.top() instanceof StartupActivity);
        okTimeoutDialog();
        stage.waitForEnd(5000);

        stage.waitUntil(() -> System.currentTimeMillis() > locked + 3000, 10000);
        stage.launch();
        stage.waitFor(PasswordEntryActivity.class);
    }

    /** The failure dialog tells the message; its first button asks for the key again. */
    private static void retry(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void okTimeoutDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.mvk_unlock_timeout), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The device as the first start leaves it: the user and flags stored, default.mvk made with the
     * password key and open. Returns the vault's path.
     */
    static String setUpVault(String password) {
        UserRecordPersistence.saveUserStatus(app(), UserAccount.createDefault(EMAIL, "vb0", "pp0"));
        app().getSharedPreferences("com.pribeno.android.preferences", 0).edit()
                .putBoolean("com.pribeno.setup.flag", true).putBoolean("com.pribeno.firstrun.flag", false)
                .putInt("com.pribeno.vault.key.type", 1).commit();
        String vault = HelperUtil.getDefaultDB(app()).getAbsolutePath();
        KeepassHelper.createDatabase(vault, password, 1, MvkCipher.createPassword(), MvkCipher.createPasswordSalt(8));
        new LoadDB(MVKApp.getDB(), app(), vault, password, "", null).run();
        return vault;
    }

    /** Whether the file opens with the password (into a database of its own). */
    static boolean opens(String filename, String password) {
        Database db = new Database();
        new LoadDB(db, app(), filename, password, "", null).run();
        return db.pm != null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
