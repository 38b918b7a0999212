package com.pribeno.android.activity;

import static com.pribeno.android.AndroidStage.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.R;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.PpEnrolment;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.activity.KeyPickerActivity;
import com.pribeno.android.service.activity.UserResetActivity;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.remote.MVKRemoteClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class StartupActivityTest extends AppTestBase {

    private static final String TOKEN = "standin-" + EMAIL;

    @Test
    public void launchShowsWaitAndAsksForUser() {
        Activity startup = stage.launch();

        assertTrue(startup instanceof StartupActivity);
        Intent asked = shadowOf(startup).getNextStartedActivity();
        assertEquals("com.pribeno.android.service.FetchUser", asked.getAction());
        startup.findViewById(R.id.buttonWaitCancel).performClick();
        assertTrue(startup.isFinishing());
    }

    @Test
    public void firstStartCreatesUserThenAsksForKey() throws Exception {
        stage.launch();
        Activity welcome = stage.waitFor(StartupActivity.class, a -> shows(a, R.string.mvk_welcome), 20000);
        AndroidStage.click(welcome, R.string.mvk_button_continue);
        stage.waitFor(KeyPickerActivity.class);

        // The e-mail of the NOUSER reply is kept: Reset Account on a later start needs it.
        assertEquals(EMAIL, UserRecordPersistence.retrieveUserStatus(welcome).getEmail());
        UserAccount user = readUser();
        assertEquals("ACTIVE", user.getStatus());
        assertFalse(user.getVbEncryptedKey().isEmpty());
        assertFalse(user.getPpEncryptedKey().isEmpty());
    }

    @Test
    public void resetAccountForgetsEnrolmentsAndAsksForNewKey() throws Exception {
        setUpDevice();
        Activity startup = stage.launch();
        shadowOf(startup).clickMenuItem(R.id.menu_reset_account);
        stage.waitFor(KeyPickerActivity.class);

        UserAccount user = readUser();
        assertFalse(user.isPpEnrolled());
        assertNotEquals("vb0", user.getVbEncryptedKey());
        assertNotEquals("pp0", user.getPpEncryptedKey());
        assertFalse(user.getVbEncryptedKey().isEmpty());
    }

    @Test
    public void resetWithoutServiceShowsServiceWarning() throws Exception {
        setUpDevice();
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
        UserResetActivity reset = Robolectric.buildActivity(UserResetActivity.class, intent).create().get();
        reset.onGoogleTokenUpdate("");
        stage.waitUntil(() -> shows(reset, R.string.mvk_auth_error), 20000);
    }

    /** The stand-in holds the user with a pattern enrolled; the device is set up as a first run leaves it. */
    private void setUpDevice() throws Exception {
        UserAccount user = UserAccount.createDefault(EMAIL, "vb0", "pp0");
        String json = new Gson().toJson(user);
        this.<Void>remote((c, h) -> c.sendUserCreate(EMAIL, TOKEN, new ByteArrayInputStream(json.getBytes()), h));
        this.<PpEnrolment>remote((c, h) -> c.sendPpEnroll(EMAIL, TOKEN, new ByteArrayInputStream(new byte[] {1, 5, 9}), h));
        assertTrue(readUser().isPpEnrolled());
        UserRecordPersistence.saveUserStatus(RuntimeEnvironment.getApplication(), user);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pribeno.android.preferences", 0).edit()
                .putBoolean("com.pribeno.setup.flag", true).putBoolean("com.pribeno.firstrun.flag", false).commit();
    }

    private UserAccount readUser() throws Exception {
        return remote((c, h) -> c.sendUserRead(EMAIL, TOKEN, h));
    }

    private <T> T remote(BiConsumer<MVKRemoteClient, MVKCallbackHandler<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(MvkRemoteClientWrapper.getInstance(RuntimeEnvironment.getApplication()).getRemoteClient(),
                new MVKCallbackHandler<T>() {
                    public void handle(T t) {
                        result.complete(t);
                    }

                    public void handle(Exception ex) {
                        result.completeExceptionally(ex);
                    }
                });
        return result.get(10, TimeUnit.SECONDS);
    }
}
