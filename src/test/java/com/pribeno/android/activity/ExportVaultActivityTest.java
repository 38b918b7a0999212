package com.pribeno.android.activity;

import static com.pribeno.android.activity.UnlockActivityTest.app;
import static com.pribeno.android.activity.UnlockActivityTest.opens;
import static com.pribeno.android.activity.UnlockActivityTest.setUpVault;
import static com.pribeno.android.service.activity.MvkKeyActivityTest.enterPassword;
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
        String vault = setUpVault("old");
        Activity export = stage.start(new Intent(app(), ExportVaultActivity.class));
        ok();
        FileDialog picker = stage.waitFor(FileDialog.class);
        ((EditText) picker.findViewById(R.id.fileDialogName)).setText("backup");
        AndroidStage.click(picker, R.string.vault_file_create);
        stage.step();
        ok();
        enterPassword(stage, "wrong", false);
        stage.step();
        ok();
        enterPassword(stage, "old", false);
        stage.step();
        ok();
        enterPassword(stage, "new", true);
        stage.waitFor(GroupActivity.class);

        assertTrue(export.isFinishing());
        String kdb = new File(HelperUtil.getWorkDir(app()), "backup.kdb").getAbsolutePath();
        assertArrayEquals(KDBX, Arrays.copyOf(Files.readAllBytes(new File(kdb).toPath()), 4));
        assertTrue(opens(kdb, "new"));
        assertFalse(opens(kdb, "old"));
        assertEquals(vault, MVKApp.getDB().mFilename);
        assertTrue(opens(vault, "old"));
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
