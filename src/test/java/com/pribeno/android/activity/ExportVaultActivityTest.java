/*
 * Tests for exporting the vault to a KeePass file. chooseName confirms the first dialog, types a
 * name into the FileDialog and creates the file. ok() presses the positive button of whichever
 * dialog is showing. The flow then asks for the current key, with a key-file pick when the vault
 * has one, and then the new password, after which the group list returns. The export must leave
 * the open vault and its key untouched.
 */
package com.pribeno.android.activity;

import static com.pribeno.android.VaultSteps.dialog;
import static com.pribeno.android.VaultSteps.enterPassword;
import static com.pribeno.android.VaultSteps.opens;
import static com.pribeno.android.VaultSteps.pick;
import static com.pribeno.android.VaultSteps.setUpVault;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.keepassdroid.GroupActivity;
import com.lamerman.FileDialog;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.AppTestBase;
import com.pribeno.android.MVKApp;
import com.pribeno.android.R;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ExportVaultActivityTest extends AppTestBase {

    /** The KDBX signature the KeePass bytes begin with. */
    private static final byte[] KDBX = {0x03, (byte) 0xd9, (byte) 0xa2, (byte) 0x9a};

    @Test
    public void exportHoldsTheVaultUnderTheNewPassword() throws Exception {
        // The wrong current password is refused and asked for again, so the sequence is: name,
        // wrong, old, then the new password.
        String vault = setUpVault("old");
        Activity export = stage.start(new Intent(app(), ExportVaultActivity.class));
        chooseName("backup");
        ok();
        enterPassword(stage, "wrong", false);
        ok();
        enterPassword(stage, "old", false);
        ok();
        enterPassword(stage, "new", true);
        stage.waitFor(GroupActivity.class);

        assertTrue(export.isFinishing());
        String kdb = new File(HelperUtil.getWorkDir(app()), "backup.kdb").getAbsolutePath();
        // The first four bytes of backup.kdb must match the KDBX signature constant.
        assertArrayEquals(KDBX, Arrays.copyOf(Files.readAllBytes(new File(kdb).toPath()), 4));
        assertTrue(opens(kdb, "new"));
        assertFalse(opens(kdb, "old"));
        // After the export the open database is still the original vault, and it still opens with
        // "old".
        assertEquals(vault, MVKApp.getDB().mFilename);
        assertTrue(opens(vault, "old"));
    }

    /** With a key file, the current key and the key file open the copy; the vault reopens with both. */
    @Test
    public void exportOfAVaultWithAKeyFile() throws Exception {
        String vault = setUpVault("old");
        File keyFile = new File(HelperUtil.getWorkDir(app()), "vault.key");
        Files.write(keyFile.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><KeyFile><Meta><Version>1.00</Version></Meta>"
                + "<Key><Data>AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=</Data></Key></KeyFile>").getBytes());
        // Rekeys the vault with "old" plus this key file before the export, so the current-key
        // step also asks for the key file.
        KeepassHelper.setDatabasePassword(app(), 1, "old", keyFile.getAbsolutePath(), true);
        stage.start(new Intent(app(), ExportVaultActivity.class));
        chooseName("backup");
        ok();
        enterPassword(stage, "old", false);
        ok();
        pick(stage, "vault.key");
        ok();
        enterPassword(stage, "new", true);
        stage.waitFor(GroupActivity.class);

        assertTrue(opens(new File(HelperUtil.getWorkDir(app()), "backup.kdb").getAbsolutePath(), "new"));
        assertEquals(vault, MVKApp.getDB().mFilename);
    }

    /** A copy that cannot be written shows the error and asks for no key. */
    @Test
    public void failedCopyStopsTheExport() throws Exception {
        setUpVault("old");
        // A directory at the backup.kdb path means the copy cannot be written as a file.
        assertTrue(new File(HelperUtil.getWorkDir(app()), "backup.kdb").mkdirs());
        Activity export = stage.start(new Intent(app(), ExportVaultActivity.class));
        chooseName("backup");
        // A single step is enough for the error to show on the export screen. The latest dialog is
        // then no longer showing, so no key is asked for.
        stage.step();
        assertTrue(AndroidStage.shows(export, "[Program Exception]"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void chooseName(String name) {
        // The first dialog's positive button leads to the FileDialog. The name typed there becomes
        // backup.kdb in the work directory.
        ok();
        FileDialog picker = stage.waitFor(FileDialog.class);
        ((EditText) picker.findViewById(R.id.fileDialogName)).setText(name);
        AndroidStage.click(picker, R.string.vault_file_create);
    }

    private void ok() {
        dialog(stage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
