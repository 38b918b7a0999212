package com.pribeno.android.activity;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lamerman.FileDialog;
import com.pribeno.android.AndroidStage;
import com.pribeno.android.R;
import com.pribeno.android.service.activity.PasswordEntryActivity;
import com.pribeno.android.util.KeepassHelper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Steps the vault tests share: a vault file, the file picker, the password screen, dialogs. */
final class VaultSteps {

    /** A password-only vault (key type 1), left open as MVKApp's database. */
    static File makeVault(File file, String password) {
        KeepassHelper.createDatabase(file.getPath(), password, 1, "sync-pwd", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        return file;
    }

    /** Taps the named entries of the file picker in turn (folders as "name/"). */
    static void pick(AndroidStage stage, String... names) {
        FileDialog dialog = stage.waitFor(FileDialog.class);
        ListView list = (ListView) dialog.findViewById(R.id.fileDialogList);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
    }

    static void enterPassword(AndroidStage stage, String password) {
        PasswordEntryActivity entry = stage.waitFor(PasswordEntryActivity.class);
        ((EditText) entry.findViewById(R.id.passwordEntryView)).setText(password);
        AndroidStage.click(entry, R.string.mvk_button_continue);
    }

    /** Runs the app until a dialog shows, and returns it. */
    static AlertDialog dialog(AndroidStage stage) {
        stage.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
