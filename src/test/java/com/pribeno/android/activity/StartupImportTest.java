/*
 * Checks the first start of a user who is known to the service but has no vault on the device.
 * After the welcome and Continue, the positive button leads to a file pick of backup/old.mvk, and
 * its password unlocks it. The picked file is copied byte for byte to the default database path
 * and opened. The set-up flag and the password key type are stored.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.VaultSteps;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.util.HelperUtil;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class StartupImportTest extends AppTestBase {

    @Test
    public void knownUserWithoutVaultImportsOneAndUnlocksIt() throws Exception {
        UserAccount account = new UserAccount();
        account.setEmail(EMAIL);
        // Creating the account on the service makes the start find a known user instead of
        // offering a new one.
        VaultSteps.createOnService(account);
        File backup = VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app()), "backup/old.mvk"), "secret");

        stage.launch();
        AndroidStage.click(stage.waitFor(StartupActivity.class, a -> AndroidStage.shows(a, R.string.mvk_welcome), 20000),
                R.string.mvk_button_continue);
        dialog(stage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VaultSteps.pick(stage, "backup/", "old.mvk");

        // The header's key type (password) is fetched at once, without the key picker.
        VaultSteps.enterPassword(stage, "secret", false);
        File vault = HelperUtil.getDefaultDB(app());
        // The default vault must be an exact copy of the picked backup, and the copy is checked
        // before the group list is awaited.
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(vault.toPath()));
        stage.waitFor(GroupActivity.class);
        assertEquals(vault.getAbsolutePath(), MVKApp.getDB().mFilename);
        assertTrue(prefs().getBoolean("com.pribeno.setup.flag", false));
        // 1 is the stored key type for a vault keyed by password only.
        assertEquals(1, prefs().getInt("com.pribeno.vault.key.type", 0));
    }
}
