/*
 * Tests for switching the open vault to another file. Each test builds other.mvk with the password
 * "right" and reaches ChangeVaultFileActivity a different way: from the unlock screen's menu,
 * through the drawer handler, by a direct start, or by a view intent. switchTo picks the file, and
 * unlockWith then answers the dialogs in a fixed order: no key file (negative button), the first
 * component (the password), and then the password itself.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.keepassdroid.GroupActivity;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.VaultSteps;
import com.pribeno.android.service.activity.PasswordEntryActivity;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.view.NavDrawerItemHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ChangeVaultFileActivityTest extends AppTestBase {

    /** From the unlock screen's menu a wrong key is refused; from the drawer the right one opens the picked vault. */
    @Test
    public void switchOpensThePickedVaultWithItsKey() throws Exception {
        VaultSteps.setUpVault("secret");
        File other = VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app()), "other.mvk"), "right");
        // Clearing the loaded database makes the launch go through the unlock path.
        MVKApp.getDB().clear();
        Activity[] unlock = new Activity[1];
        // The listener keeps the last UnlockActivity seen. The one-element array lets the lambda
        // store it, and the ternary keeps the earlier value when other activities start.
        stage.setListener(a -> unlock[0] = a instanceof UnlockActivity ? a : unlock[0]);
        stage.launch();
        stage.waitFor(PasswordEntryActivity.class);
        // The menu item is clicked on the recorded unlock screen while PasswordEntryActivity is on
        // top.
        shadowOf(unlock[0]).clickMenuItem(R.id.menu_change_database);
        switchTo("wrong");
        // A wrong key leaves the change screen up, showing the incorrect-password text. OK
        // dismisses it so the second route can start clean.
        stage.waitFor(ChangeVaultFileActivity.class, a -> AndroidStage.shows(a, R.string.mvk_incorrect_password), 20000);
        AndroidStage.click(stage.top(), R.string.mvk_button_ok);

        // The second route goes through the drawer handler, with a bare Activity as its host.
        NavDrawerItemHandler.DefaultHandler.onSwitchVault(Robolectric.setupActivity(Activity.class), EMAIL);
        switchTo("right");
        stage.waitFor(GroupActivity.class);
        // The loaded database now points at the picked file, not the default vault.
        assertEquals(other.getAbsolutePath(), MVKApp.getDB().mFilename);
    }

    /** Asked to save the result, the switch stores the key type and the set-up flag. */
    @Test
    public void savedSwitchStoresKeyTypeAndSetup() throws Exception {
        VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app()), "other.mvk"), "right");
        // With result.save the switch also stores its result in the preferences.
        stage.start(new Intent(app(), ChangeVaultFileActivity.class)
                .putExtra("user.account.email", EMAIL).putExtra("result.save", true));
        switchTo("right");
        stage.waitFor(GroupActivity.class);
        assertTrue(prefs().getBoolean("com.pribeno.setup.flag", false));
        // 1 is the key type stored after choosing only the password component in unlockWith.
        assertEquals(1, prefs().getInt("com.pribeno.vault.key.type", 0));
    }

    /** A vault file handed in with a view action is opened without the picker. */
    @Test
    public void viewActionOpensTheGivenVault() throws Exception {
        File other = VaultSteps.makeVault(new File(HelperUtil.getWorkDir(app()), "other.mvk"), "right");
        MVKApp.getDB().clear();
        // The view intent carries the file's Uri, so only the unlock dialogs follow and there is
        // no pick step.
        stage.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other), app(), ChangeVaultFileActivity.class)
                .putExtra("user.account.email", EMAIL));
        unlockWith("right");
        stage.waitFor(GroupActivity.class);
        assertEquals(other.getAbsolutePath(), MVKApp.getDB().mFilename);
    }

    /** Picks other.mvk, no key file, the password component, the key. */
    private void switchTo(String password) {
        pick(stage, "other.mvk");
        unlockWith(password);
    }

    /** No key file, the password component, the key. */
    private void unlockWith(String password) {
        dialog(stage).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog components = dialog(stage);
        shadowOf(components).clickOnItem(0);
        components.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterPassword(stage, password, false);
    }
}
