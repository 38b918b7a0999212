/*
 * Stand-in for the KeePassDroid library's Database: the one open vault. The KeePass work is
 * handed on to KeePassJava2 (org.linguafranca.pwdb, KDBX). A file whose name ends in "mvk" holds
 * the MVK header (MvkFileUtil) in front of the KeePass bytes; other files hold the KeePass bytes
 * alone.
 */
package com.keepassdroid;

import com.pribeno.android.data.MvkFileHeader;
import com.pribeno.android.data.MvkFileUtil;

import org.linguafranca.pwdb.Credentials;
import org.linguafranca.pwdb.Entry;
import org.linguafranca.pwdb.kdbx.dom.DomDatabaseWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class Database {

    public String mFilename;

    /**
     * Never null. It is replaced only when an .mvk file is loaded or created, so the sync values
     * stay at hand while a plain KeePass file is open.
     */
    public MvkFileHeader mvkFileHeader = new MvkFileHeader();

    public DomDatabaseWrapper pm;

    public Credentials mCredentials;

    public static boolean isMvkFile(String filename) {
        return filename.toLowerCase().endsWith("mvk");
    }

    public void clear() {
        pm = null;
        mFilename = null;
        mCredentials = null;
    }

    public List<? extends Entry> getEntries() {
        if (pm == null) {
            return Collections.emptyList();
        }
        return pm.findEntries(new Entry.Matcher() {
            @Override
            public boolean matches(Entry entry) {
                return true;
            }
        });
    }

    /**
     * Writes the vault to mFilename with mCredentials.
     */
    public void saveData() throws IOException {
        OutputStream os = new FileOutputStream(mFilename);
        try {
            if (isMvkFile(mFilename)) {
                MvkFileUtil.writeMvkFileHeader(mvkFileHeader, os);
            }
            pm.save(mCredentials, os);
        } finally {
            os.close();
        }
    }
}
