/*
 * Stand-in for the KeePassDroid library's LoadDB: opens a vault file into the given Database
 * with KeePassJava2. An .mvk file's header is read first (MvkFileUtil) and the KeePass bytes
 * start at its data offset. A wrong key or an unreadable file ends with mSuccess false.
 */
package com.keepassdroid.database.edit;

import android.content.Context;

import com.keepassdroid.Database;
import com.pribeno.android.data.MvkFileUtil;

import org.linguafranca.pwdb.Credentials;
import org.linguafranca.pwdb.kdbx.dom.DomDatabaseWrapper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class LoadDB implements Runnable {

    private final Database mDb;
    private final String mFilename;
    private final String mPassword;
    private final String mKeyfile;
    private final OnFinish mFinish;

    public LoadDB(Database db, Context ctx, String filename, String password, String keyfile, OnFinish finish) {
        mDb = db;
        mFilename = filename;
        mPassword = password;
        mKeyfile = keyfile;
        mFinish = finish;
    }

    public void run() {
        boolean success = false;
        String message = null;
        try {
            Credentials credentials = SetPassword.makeCredentials(mPassword, mKeyfile);
            InputStream is = new BufferedInputStream(new FileInputStream(mFilename));
            try {
                if (Database.isMvkFile(mFilename)) {
                    mDb.mvkFileHeader = MvkFileUtil.readMvkFileHeader(mFilename);
                    is.skip(mDb.mvkFileHeader.getDataOffset());
                }
                mDb.pm = DomDatabaseWrapper.load(credentials, is);
            } finally {
                is.close();
            }
            mDb.mFilename = mFilename;
            mDb.mCredentials = credentials;
            success = true;
        } catch (Exception e) {
            message = "Could not open " + mFilename + ": " + e.getMessage();
        }
        if (mFinish != null) {
            mFinish.mSuccess = success;
            mFinish.mMessage = message;
            mFinish.run();
        }
    }
}
