/*
 * Tests for the start-up screen and the user-service screens it starts. A launch shows a wait
 * message and requests FetchUser. A first start leads to the welcome and key picker steps, and
 * Reset Account replaces the stored keys. The remaining tests drive UserStatusActivity and
 * UserResetActivity directly to check granted access, a reset that runs only once across a resume,
 * and which warning a stopped service or a refused token shows.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.AndroidStage.shows;
import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.readUser;
import static com.pribeno.android.VaultSteps.setUpDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.R;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.activity.KeyPickerActivity;
import com.pribeno.android.service.activity.UserResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartupActivityTest extends AppTestBase {

    @Test
    public void launchShowsWaitAndAsksForUser() {
        Activity startup = stage.launch();

        assertTrue(startup instanceof StartupActivity);
        assertTrue(shows(startup, R.string.mvk_please_wait));
        // The first started activity carries the FetchUser action, which the launch uses to read
        // the user's status.
        assertEquals("com.pribeno.android.service.FetchUser", shadowOf(startup).getNextStartedActivity().getAction());
        // Cancel on the wait view finishes the start-up screen.
        startup.findViewById(R.id.buttonWaitCancel).performClick();
        assertTrue(startup.isFinishing());
    }

    @Test
    public void firstStartCreatesUserThenAsksForKey() throws Exception {
        stage.launch();
        // Waits up to 20000 for the welcome text on the start-up screen.
        Activity welcome = stage.waitFor(StartupActivity.class, a -> shows(a, R.string.mvk_welcome), 20000);
        AndroidStage.click(welcome, R.string.mvk_button_continue);
        stage.waitFor(KeyPickerActivity.class);

        // The e-mail of the NOUSER reply is kept: Reset Account on a later start needs it.
        assertEquals(EMAIL, UserRecordPersistence.retrieveUserStatus(welcome).getEmail());
        // The user read back from the service is active and holds both encrypted keys.
        UserAccount user = readUser();
        assertEquals("ACTIVE", user.getStatus());
        assertFalse(user.getVbEncryptedKey().isEmpty());
        assertFalse(user.getPpEncryptedKey().isEmpty());
    }

    @Test
    public void resetAccountForgetsEnrolmentsAndAsksForNewKey() throws Exception {
        // setUpDevice leaves an enrolled user, which the next assertion confirms before the reset.
        setUpDevice();
        assertTrue(readUser().isPpEnrolled());
        Activity startup = stage.launch();
        shadowOf(startup).clickMenuItem(R.id.menu_reset_account);
        stage.waitFor(KeyPickerActivity.class);

        UserAccount user = readUser();
        assertFalse(user.isPpEnrolled());
        // After the reset, both keys are replaced with new, non-empty values, and the enrolment
        // flag is cleared.
        assertNotEquals("vb0", user.getVbEncryptedKey());
        assertNotEquals("pp0", user.getPpEncryptedKey());
        assertFalse(user.getVbEncryptedKey().isEmpty());
    }

    /** Access granted on the sign-in screen asks for the token again, and the user's status comes back. */
    @Test
    public void statusReadGoesOnOnceAccessIsGranted() {
        String other = "other@example.com";
        // The e-mail has no account on the device, so the status screen first shows the account
        // error.
        Activity status = stage.start(new Intent("com.pribeno.android.service.FetchUser")
                .setPackage(app().getPackageName()).putExtra("user.account.email", other));
        stage.waitUntil(() -> shows(status, R.string.mvk_default_account_error), 20000);
        shadowOf(AccountManager.get(app())).addAccount(new Account(other, "com.google"));
        // Once the account exists, a granted result delivered to the screen makes it ask for the
        // token again and finish with RESULT_OK.
        shadowOf(status).callOnActivityResult(7426, Activity.RESULT_OK, new Intent());
        stage.waitForEnd(20000);
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
    }

    /** A return to the reset screen while it asks for the engine starts no second reset. */
    @Test
    public void resetRunsOnceThoughTheScreenResumesAgain() throws Exception {
        setUpDevice();
        Intent intent = new Intent("com.pribeno.android.service.ResetUser");
        intent.putExtra("user.account.email", EMAIL);
        intent.putExtra("mvk.sync.pwd", "pwd");
        intent.putExtra("mvk.sync.salt", new byte[] {1, 2});
        // setup() runs the screen through create, start and resume. The engine dialog shows, and
        // the pause and resume that follow stand for a return to the screen.
        ActivityController<UserResetActivity> reset = Robolectric.buildActivity(UserResetActivity.class, intent).setup();
        AlertDialog engines = dialog(stage);
        reset.pause().resume();
        long end = System.currentTimeMillis() + 3000;
        // Waits until a second toast appears or 3000 ms pass. Exactly one toast means the resume
        // did not start a second reset.
        stage.waitUntil(() -> ShadowToast.shownToastCount() > 1 || System.currentTimeMillis() > end, 20000);
        assertEquals(1, ShadowToast.shownToastCount());

        // Picking the first engine lets the single reset finish with RESULT_OK.
        shadowOf(engines).clickOnItem(0);
        stage.waitUntil(() -> reset.get().isFinishing(), 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(reset.get()).getResultCode());
    }

    @Test
    public void resetWithoutServiceShowsServiceWarning() throws Exception {
        setUpDevice();
        // With the service stopped, the reset reached from the menu shows the service warning.
        service.stop();
        Activity startup = stage.launch();
        shadowOf(startup).clickMenuItem(R.id.menu_reset_account);
        stage.waitFor(UserResetActivity.class, a -> shows(a, R.string.mvk_service_error), 20000);
    }

    /**
     * The stand-in refuses only a missing token and the app always has one (a failed read in
     * UserStatusActivity shows nothing either), so the reset screen is handed an empty token
     * itself: the refusal (403) must show the auth warning, not the service one.
     */
    @Test
    public void refusedTokenShowsAuthWarning() {
        Intent intent = new Intent("com.pribeno.android.service.ResetUser");
        intent.putExtra("user.account.email", EMAIL);
        intent.putExtra("mvk.sync.pwd", "pwd");
        intent.putExtra("mvk.sync.salt", new byte[] {1, 2});
        // Only create() runs, so the token update below is the call that drives the reset.
        UserResetActivity reset = Robolectric.buildActivity(UserResetActivity.class, intent).create().get();
        reset.onGoogleTokenUpdate("");
        stage.waitUntil(() -> shows(reset, R.string.mvk_auth_error), 20000);
    }
}
