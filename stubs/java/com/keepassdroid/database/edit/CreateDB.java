/*
 * Stand-in for the KeePassDroid library's CreateDB: makes an empty KeePassJava2 vault with an
 * MVK header (key type and sync values) and sets it as the app's open Database. Unless dontSave,
 * it is written at once with an empty key; SetPassword then gives it its key.
 */
package com.keepassdroid.database.edit;

import com.keepassdroid.Database;
import com.pribeno.android.MVKApp;
import com.pribeno.android.data.MvkFileHeader;

import org.linguafranca.pwdb.kdbx.KdbxCreds;
import org.linguafranca.pwdb.kdbx.dom.DomDatabaseWrapper;

import java.io.IOException;

public class CreateDB implements Runnable {

    private final String mFilename;
    private final boolean mDontSave;
    private final MvkFileHeader mHeader = new MvkFileHeader();

    public CreateDB(String filename, boolean dontSave, int keyType, String syncPassword, byte[] syncSalt) {
        mFilename = filename;
        mDontSave = dontSave;
        mHeader.setKeyType(keyType);
        mHeader.setSyncPassword(syncPassword);
        mHeader.setSyncSalt(syncSalt);
    }

    public void run() {
        Database db = MVKApp.getDB();
        db.clear();
        db.pm = new DomDatabaseWrapper();
        db.mFilename = mFilename;
        db.mvkFileHeader = mHeader;
        db.mCredentials = new KdbxCreds(new byte[0]);
        if (!mDontSave) {
            try {
                db.saveData();
            } catch (IOException e) {
                throw new RuntimeException("Could not save " + mFilename, e);
            }
        }
    }
}
