package com.pribeno.android;

import static com.pribeno.android.AppTestBase.EMAIL;
import static com.pribeno.android.AppTestBase.app;
import static com.pribeno.android.AppTestBase.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.keepassdroid.Database;
import com.keepassdroid.database.edit.LoadDB;
import com.lamerman.FileDialog;
import com.pribeno.android.data.UserRecordPersistence;
import com.pribeno.android.model.resp.PpEnrolment;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkRemoteClientWrapper;
import com.pribeno.android.service.activity.KeyPickerActivity;
import com.pribeno.android.service.activity.PasswordConfirmActivity;
import com.pribeno.android.service.activity.PasswordEntryActivity;
import com.pribeno.android.service.remote.MVKCallbackHandler;
import com.pribeno.android.service.remote.MVKRemoteClient;
import com.pribeno.android.util.HelperUtil;
import com.pribeno.android.util.KeepassHelper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** Steps the tests share: the device as a first start leaves it, the key and file screens, dialogs, the service. */
public final class VaultSteps {

    /**
     * The service holds the user (keys vb0, pp0) with a pattern enrolled; the device is set up as
     * the first start leaves it.
     */
    public static void setUpDevice() throws Exception {
        UserAccount user = UserAccount.createDefault(EMAIL, "vb0", "pp0");
        createOnService(user);
        VaultSteps.<PpEnrolment>remote((c, h) -> c.sendPpEnroll(EMAIL, "token", new ByteArrayInputStream(new byte[] {1, 5, 9}), h));
        UserRecordPersistence.saveUserStatus(app(), user);
        prefs().edit().putBoolean("com.pribeno.setup.flag", true).putBoolean("com.pribeno.firstrun.flag", false).commit();
    }

    /** setUpDevice, then default.mvk made with the password key and open. Returns its path. */
    public static String setUpVault(String password) throws Exception {
        setUpDevice();
        prefs().edit().putInt("com.pribeno.vault.key.type", 1).commit();
        String vault = makeVault(HelperUtil.getDefaultDB(app()), password).getAbsolutePath();
        // Opened as the first start opens it after creating it: only a load reads the header's data offset.
        new LoadDB(MVKApp.getDB(), app(), vault, password, "", null).run();
        return vault;
    }

    /** A password-only vault (key type 1), left open as MVKApp's database. */
    public static File makeVault(File file, String password) {
        KeepassHelper.createDatabase(file.getPath(), password, 1, "sync-pwd", new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        return file;
    }

    /** Whether the file opens with the password (into a database of its own). */
    public static boolean opens(String filename, String password) {
        Database db = new Database();
        new LoadDB(db, app(), filename, password, "", null).run();
        return db.pm != null;
    }

    /** Touches the dial (dx, dy) from its centre, then taps the key shown (password right, pattern left, voice above). */
    public static void pick(AndroidStage stage, int dx, int dy, int keyViewId) {
        KeyPickerActivity picker = stage.waitFor(KeyPickerActivity.class, a -> a.findViewById(R.id.dialView) != null, 20000);
        View dial = picker.findViewById(R.id.dialView);
        int[] at = new int[2];
        dial.getLocationOnScreen(at);
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                at[0] + dial.getWidth() / 2f + dx, at[1] + dial.getHeight() / 2f + dy, 0));
        picker.findViewById(keyViewId).performClick();
    }

    /** Taps the named entries of the file picker in turn (folders as "name/"). */
    public static void pick(AndroidStage stage, String... names) {
        ListView list = stage.waitFor(FileDialog.class).findViewById(R.id.fileDialogList);
        for (String name : names) {
            int i = 0;
            while (i < list.getCount() && !name.equals(list.getItemAtPosition(i))) {
                i++;
            }
            if (i == list.getCount()) {
                throw new AssertionError("The file picker shows no " + name);
            }
            list.performItemClick(null, i, i);
        }
    }

    /** Types the password on the entry screen and, when a key is being created, on the confirmation. */
    public static void enterPassword(AndroidStage stage, String password, boolean confirm) {
        enter(stage, PasswordEntryActivity.class, R.id.passwordEntryView, password);
        if (confirm) {
            enter(stage, PasswordConfirmActivity.class, R.id.confirmationView, password);
        }
    }

    public static Activity enter(AndroidStage stage, Class<? extends Activity> type, int fieldId, String text) {
        Activity screen = stage.waitFor(type);
        ((EditText) screen.findViewById(fieldId)).setText(text);
        AndroidStage.click(screen, R.string.mvk_button_continue);
        return screen;
    }

    /** Runs the app until a dialog shows, and returns it. */
    public static AlertDialog dialog(AndroidStage stage) {
        stage.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Creates the account on the service as the app's own client does. */
    public static void createOnService(UserAccount user) throws Exception {
        VaultSteps.<Void>remote((c, h) -> c.sendUserCreate(EMAIL, "token",
                new ByteArrayInputStream(new Gson().toJson(user).getBytes()), h));
    }

    public static UserAccount readUser() throws Exception {
        return remote((c, h) -> c.sendUserRead(EMAIL, "token", h));
    }

    /** One call through the app's own service client; its answer, or its failure thrown. */
    public static <T> T remote(BiConsumer<MVKRemoteClient, MVKCallbackHandler<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(MvkRemoteClientWrapper.getInstance(app()).getRemoteClient(), new MVKCallbackHandler<T>() {
            public void handle(T t) {
                result.complete(t);
            }

            public void handle(Exception ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }
}
