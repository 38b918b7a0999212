package com.pribeno.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.keepassdroid.GroupActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.util.HelperUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StartupImportTest extends AppTestBase {

    @Test
    public void knownUserWithoutVaultImportsOneAndUnlocksIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        createAccountOnService();
        File backup = VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app), "backup/old.mvk"), "secret");

        stage.launch();
        AndroidStage.click(stage.waitFor(StartupActivity.class, a -> AndroidStage.shows(a, R.string.mvk_welcome), 20000),
                R.string.mvk_button_continue);
        AlertDialog prompt = VaultSteps.dialog(stage);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VaultSteps.pick(stage, "backup/", "old.mvk");

        // The header's key type (password) is fetched at once, without the key picker.
        VaultSteps.enterPassword(stage, "secret");
        File vault = HelperUtil.getDefaultDB(app);
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(vault.toPath()));
        stage.waitFor(GroupActivity.class);
        assertEquals(vault.getAbsolutePath(), MVKApp.getDB().mFilename);
        SharedPreferences prefs = app.getSharedPreferences("com.pribeno.android.preferences", 0);
        assertTrue(prefs.getBoolean("com.pribeno.setup.flag", false));
        assertEquals(1, prefs.getInt("com.pribeno.vault.key.type", 0));
    }

    /** The account as the app's own client creates it on the service. */
    private void createAccountOnService() throws InterruptedException {
        UserAccount account = new UserAccount();
        account.setEmail(EMAIL);
        final CountDownLatch done = new CountDownLatch(1);
        MvkRemoteClientWrapper.getInstance(RuntimeEnvironment.getApplication()).getRemoteClient().sendUserCreate(
                EMAIL, "token", new ByteArrayInputStream(new Gson().toJson(account).getBytes()),
                new MVKCallbackHandler<Void>() {
                    public void handle(Void none) {
                        done.countDown();
                    }

                    public void handle(Exception ex) {
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
