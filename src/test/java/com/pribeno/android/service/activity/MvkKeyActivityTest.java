/*
 * Drives key creation and unlocking through the app's own screens: welcome, key picker, password
 * entry and pattern taps. It then checks the vault file header, the open database and the setup
 * preference. The helpers createUser and tapPattern each wait for their screen before acting, so
 * every step runs in the order the app shows it. The password-and-pattern test reuses its vault
 * after clearing the open database, so the second launch takes the later-start path.
 */
package com.pribeno.android.service.activity;

import static com.pribeno.android.AndroidStage.click;
import static com.pribeno.android.AndroidStage.shows;
import static com.pribeno.android.VaultSteps.enter;
import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.activity.StartupActivity;
import com.pribeno.android.data.MvkFileUtil;
import com.pribeno.android.service.R;
import com.pribeno.android.util.HelperUtil;

import org.junit.Test;

/**
 * The key activity as the app uses it: the first start creates the key and the vault, a later
 * start fetches the key and opens it; the pattern part goes to the service stand-in.
 */
public class MvkKeyActivityTest extends AppTestBase {

    @Test
    public void firstStartCreatesPasswordKeyAndVault() throws Exception {
        createUser();
        pick(stage, 50, 0, R.id.masterKey);
        click(stage.top(), R.string.mvk_button_done);
        enterPassword(stage, "secret", true);

        // Waiting for the vault list screen makes sure the file is written before its header is
        // read below.
        stage.waitFor(GroupActivity.class);
        String vault = HelperUtil.getDefaultDB(app()).getAbsolutePath();
        assertEquals(1, MvkFileUtil.readMvkFileHeader(vault).getKeyType());
        assertEquals(vault, MVKApp.getDB().mFilename);
        assertTrue(prefs().getBoolean("com.pribeno.setup.flag", false));
    }

    /** A vault that cannot be written is told as such, not as a wrong key. */
    @Test
    public void firstStartTellsAVaultThatCannotBeMade() {
        // A directory at the vault's own path leaves no room for the file; the assertion also
        // guards against the path already existing.
        assertTrue(HelperUtil.getDefaultDB(app()).mkdirs());
        createUser();
        pick(stage, 50, 0, R.id.masterKey);
        click(stage.top(), R.string.mvk_button_done);
        enterPassword(stage, "secret", true);
        // Passes only once the startup screen shows the vault-creation error text.
        stage.waitFor(StartupActivity.class, a -> shows(a, R.string.mvk_create_vault_error), 20000);
    }

    /** Cancelling the sign-in screen ends the pattern screen without a key. */
    @Test
    public void cancelledSignInEndsThePatternScreen() {
        Activity pattern = stage.start(new Intent(app(), PatternKeyActivity.class).putExtra("user.account.email", EMAIL)
                .putExtra("mvk.sync.pwd", "pwd").putExtra("mvk.sync.salt", new byte[] {1, 2}));
        // Delivers a cancelled result for request code 7425 straight to the pattern screen, as the
        // sign-in screen would return it.
        shadowOf(pattern).callOnActivityResult(7425, Activity.RESULT_CANCELED, null);
        assertTrue(pattern.isFinishing());
        assertNull(shadowOf(pattern).getResultIntent());
    }

    @Test
    public void confirmationMustMatchAndCancelCancelsTheKey() {
        // Starts the password-key flow by its action and package, so the manifest decides which
        // activity handles it.
        Activity key = stage.start(new Intent("com.pribeno.android.service.CreatePasswordKey")
                .setPackage(app().getPackageName()));
        enter(stage, PasswordEntryActivity.class, R.id.passwordEntryView, "one");
        Activity confirm = enter(stage, PasswordConfirmActivity.class, R.id.confirmationView, "two");
        // One step lets the mismatch message render before it is checked; the confirm screen must
        // stay open for another try.
        stage.step();
        assertTrue(shows(confirm, R.string.mvk_password_nomatch));
        assertFalse(confirm.isFinishing());

        click(confirm, R.string.mvk_button_cancel);
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(key).getResultCode());
        assertNull(shadowOf(key).getResultIntent());
    }

    /** Password then pattern on the dial; a later start needs both, and a wrong pattern may be retried. */
    @Test
    public void passwordAndPatternKeyCreatesVaultAndUnlocks() throws Exception {
        createUser();
        pick(stage, 50, 0, R.id.masterKey);
        click(stage.top(), R.string.mvk_button_add_key);
        pick(stage, -50, 0, R.id.patternKey);
        click(stage.top(), R.string.mvk_button_done);
        enterPassword(stage, "secret", true);
        tapPattern("0", "4", "8");
        stage.waitFor(GroupActivity.class).finish();
        stage.waitForEnd(20000);
        String vault = HelperUtil.getDefaultDB(app()).getAbsolutePath();
        assertEquals(5, MvkFileUtil.readMvkFileHeader(vault).getKeyType());

        // Clearing the open database makes the relaunch unlock the vault written above instead of
        // reusing it from memory.
        MVKApp.getDB().clear();
        stage.launch();
        enterPassword(stage, "secret", false);
        PatternKeyActivity pattern = tapPattern("2", "4", "6");
        // A wrong pattern shows the failure on the same screen and leaves pm null, so no database
        // is open yet and the screen can be tapped again.
        stage.waitFor(PatternKeyActivity.class, a -> shows(a, R.string.mvk_pattern_fail), 20000);
        assertNull(MVKApp.getDB().pm);

        tapPattern("0", "4", "8");
        stage.waitFor(GroupActivity.class);
        // The screen returned before the retry is the one that finishes once the right pattern
        // unlocks.
        assertTrue(pattern.isFinishing());
        assertNotNull(MVKApp.getDB().pm);
    }

    /** The first start, welcome screen and account creation, up to the key picker. */
    private void createUser() {
        stage.launch();
        click(stage.waitFor(StartupActivity.class, a -> shows(a, R.string.mvk_welcome), 20000), R.string.mvk_button_continue);
    }

    /**
     * Waits until the pattern screen has its message view, clicks the views tagged with each given
     * string in order, then presses Done. Returns the screen so callers can check it afterwards.
     */
    private PatternKeyActivity tapPattern(String... dots) {
        PatternKeyActivity screen = stage.waitFor(PatternKeyActivity.class,
                a -> a.findViewById(R.id.patternMessageView) != null, 20000);
        for (String dot : dots) {
            screen.getWindow().getDecorView().findViewWithTag(dot).performClick();
        }
        click(screen, R.string.mvk_button_done);
        return screen;
    }
}
