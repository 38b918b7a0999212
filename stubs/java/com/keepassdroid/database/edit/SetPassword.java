/*
 * Stand-in for the KeePassDroid library's SetPassword: gives the open vault a new key (the
 * password, and the key file when one is named) and saves it to db.mFilename.
 */
package com.keepassdroid.database.edit;

import com.keepassdroid.Database;

import org.linguafranca.pwdb.Credentials;
import org.linguafranca.pwdb.kdbx.KdbxCreds;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SetPassword implements Runnable {

    private final Database mDb;
    private final String mPassword;
    private final String mKeyfile;
    private final OnFinish mFinish;

    public SetPassword(Database db, String password, String keyfile, OnFinish finish) {
        mDb = db;
        mPassword = password;
        mKeyfile = keyfile;
        mFinish = finish;
    }

    /**
     * A password alone, a key file alone (empty password) or both.
     */
    static Credentials makeCredentials(String password, String keyfile) throws IOException {
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        if (keyfile == null || keyfile.length() == 0) {
            return new KdbxCreds(passwordBytes);
        }
        InputStream keyStream = new FileInputStream(keyfile);
        try {
            return (password.length() == 0) ? new KdbxCreds(keyStream) : new KdbxCreds(passwordBytes, keyStream);
        } finally {
            keyStream.close();
        }
    }

    public void run() {
        boolean success = false;
        String message = null;
        try {
            mDb.mCredentials = makeCredentials(mPassword, mKeyfile);
            mDb.saveData();
            success = true;
        } catch (Exception e) {
            message = "Could not save " + mDb.mFilename + ": " + e.getMessage();
        }
        if (mFinish != null) {
            mFinish.mSuccess = success;
            mFinish.mMessage = message;
            mFinish.run();
        }
    }
}
