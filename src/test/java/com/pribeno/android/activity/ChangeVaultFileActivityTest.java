package com.pribeno.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.util.HelperUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ChangeVaultFileActivityTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void switchOpensThePickedVaultWithItsKey() {
        File other = VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app), "other.mvk"), "right");
        SharedPreferences prefs = app.getSharedPreferences("com.pribeno.android.preferences", 0);

        switchVault(false, "wrong");
        stage.waitFor(ChangeVaultFileActivity.class, a -> AndroidStage.shows(a, R.string.mvk_incorrect_password), 10000);
        assertFalse(prefs.contains("com.pribeno.setup.flag"));
        AndroidStage.click(stage.top(), R.string.mvk_button_ok);
        stage.waitForEnd(10000);

        switchVault(true, "right");
        stage.waitFor(GroupActivity.class);
        assertEquals(other.getAbsolutePath(), MVKApp.getDB().mFilename);
        assertTrue(prefs.getBoolean("com.pribeno.setup.flag", false));
        assertEquals(1, prefs.getInt("com.pribeno.vault.key.type", 0));
    }

    /** As the drawer starts it: pick other.mvk, no key file, the password component, the key. */
    private void switchVault(boolean save, String password) {
        stage.start(new Intent(app, ChangeVaultFileActivity.class)
                .putExtra("user.account.email", EMAIL).putExtra("result.save", save));
        VaultSteps.pick(stage, "other.mvk");
        VaultSteps.dialog(stage).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog components = VaultSteps.dialog(stage);
        shadowOf(components).clickOnItem(0);
        components.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VaultSteps.enterPassword(stage, password);
    }
}
