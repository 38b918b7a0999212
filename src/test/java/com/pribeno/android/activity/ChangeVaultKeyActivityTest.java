/*
 * Checks a master-key change from end to end. The test sets up a vault keyed "old", runs
 * ChangeVaultKeyActivity through its pick, Done and new-password steps, and waits for the screen
 * to end. It then tries both keys against the vault file.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.opens;
import static com.pribeno.android.VaultSteps.pick;
import static com.pribeno.android.VaultSteps.setUpVault;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.R;

import org.junit.Test;

public class ChangeVaultKeyActivityTest extends AppTestBase {

    @Test
    public void onlyTheNewPasswordOpensTheVault() throws Exception {
        String vault = setUpVault("old");
        stage.start(new Intent(app(), ChangeVaultKeyActivity.class).putExtra("user.account.email", EMAIL));
        pick(stage, 50, 0, R.id.masterKey);
        AndroidStage.click(stage.top(), R.string.mvk_button_done);
        enterPassword(stage, "new", true);
        stage.waitForEnd(20000);

        // Both checks are needed: the new key must open the vault, and the old one must no longer
        // open it.
        assertTrue(opens(vault, "new"));
        assertFalse(opens(vault, "old"));
    }
}
