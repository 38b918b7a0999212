/*
 * Opens, creates and re-keys the shared database returned by MVKApp.getDB(), running the
 * keepassdroid LoadDB, CreateDB and SetPassword tasks by calling their run() methods directly on
 * the current thread. The overloads without a keyfile pass an empty string, so the keyfile
 * variants hold the logic. createDatabase makes the file and its parent directories, builds the
 * database, then sets its password and reports success through an OnFinish callback.
 * setDatabasePassword re-keys whatever database is currently held and can record the key type and
 * setup flags in the app's private preferences.
 */
package com.pribeno.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.keepassdroid.Database;
import com.keepassdroid.GroupActivity;
import com.keepassdroid.database.edit.CreateDB;
import com.keepassdroid.database.edit.LoadDB;
import com.keepassdroid.database.edit.OnFinish;
import com.keepassdroid.database.edit.SetPassword;
import com.pribeno.android.MVKApp;
import com.pribeno.android.MvkAndroidConstants;
import com.pribeno.android.service.MvkHelper;

import java.io.File;

public class KeepassHelper {

    /**
     * Open an existing database file directly without a keyfile
     */
    public static void openDatabase(String filename, String password, Activity act, OnFinish onFinish, boolean launchGroup) {
        openDatabase(filename, "", password, act, onFinish, launchGroup);
    }
    /**
     * Open an existing database file with a keyfile
     */
    public static void openDatabase(String filename, String keyfile, String password, Activity act, OnFinish onFinish, boolean launchGroup) {
        Database db = MVKApp.getDB();
        // The shared database is emptied and MVKApp.clearShutdown() is called before loading, so
        // the load starts from a cleared instance.
        db.clear();
        MVKApp.clearShutdown();
        LoadDB task = new LoadDB(db, act, filename, password, keyfile, onFinish);
        // run() is invoked directly, not on a new thread; when launchGroup is true GroupActivity
        // is started right after it returns, whatever result is reported to onFinish.
        task.run();
        if(launchGroup) {
            GroupActivity.launch(act);
        }
    }

    /**
     * Creates a new database file directly without a keyfile
     */
    public static boolean createDatabase(String filename, String password, int keyType, String syncPassword, byte[] syncSalt) {
        return createDatabase(filename, "", password, keyType, syncPassword, syncSalt);
    }

    /**
     * Creates a new database file with a keyfile. Returns false when the file, the database or its
     * password could not be made.
     */
    public static boolean createDatabase(String filename, String keyfile, String password, int keyType, String syncPassword, byte[] syncSalt) {
        try {
            File file = new File(filename);

            // Parent directories are made first because createNewFile throws an IOException when
            // they are missing; any exception in this block ends in the catch and yields false.
            HelperUtil.createParentDir(file);
            file.createNewFile();
            CreateDB create = new CreateDB(filename, false, keyType, syncPassword, syncSalt);
            create.run();

            // A one-element array lets the anonymous OnFinish hand back its result, since it can
            // only capture effectively final locals; it stays false if the callback never runs.
            final boolean[] passwordSet = new boolean[1];
            SetPassword sp = new SetPassword(MVKApp.getDB(), password, keyfile, new OnFinish() {
                @Override
                public void run() {
                    // mSuccess is the flag inherited from OnFinish.
                    passwordSet[0] = mSuccess;
                }
            });
            sp.run();
            return passwordSet[0];

        } catch (Exception e) {
            Log.e(MvkHelper.getTagName(KeepassHelper.class, "createDatabase"), "could not create database", e);
            return false;
        }
    }

    /**
     * Sets the database password only, optionally persisting the choice or not
     */
    public static void setDatabasePassword(Context ctx, int keyType, String password, String keyfile, boolean persist) {
        Database db = MVKApp.getDB();
        db.mvkFileHeader.setKeyType(keyType);

        // A null keyfile is passed on as an empty string, as the overloads without a keyfile do;
        // no OnFinish is given, so the outcome is not reported to the caller.
        SetPassword sp = new SetPassword(db, password, (keyfile == null)? "" : keyfile, null);
        sp.run();

        if (persist) {
            SharedPreferences preferences = ctx.getSharedPreferences(MvkAndroidConstants.SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("com.pribeno.vault.key.type", keyType);
            editor.putBoolean("com.pribeno.setup.flag", true);
            // Records only whether a keyfile argument was given at all, so a non-null but empty
            // string still stores true.
            editor.putBoolean("com.pribeno.keyfile.flag", (keyfile != null));

            // apply() writes in the background and exists from API 9 (Gingerbread); older devices
            // fall back to the blocking commit().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

    /**
     * Sets the database password only without a keyfile, optionally persisting the choice or not
     */
    public static void setDatabasePassword(Context ctx, int keyType, String password, boolean persist) {
        setDatabasePassword(ctx, keyType, password, null, persist);
    }
}
