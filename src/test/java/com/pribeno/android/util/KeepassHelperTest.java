/*
 * Creates a vault file with password "secret" and key type 5, then drops the in-memory database.
 * It then opens the file twice through KeepassHelper, expecting success with the right password
 * and failure with another.
 */
package com.pribeno.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.keepassdroid.database.edit.OnFinish;
import com.pribeno.android.MVKApp;
import com.pribeno.android.service.MvkCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeepassHelperTest {

    /**
     * Keeps the success flag that openDatabase passes to its OnFinish, so open() can read it once
     * the call returns.
     */
    private static final class Outcome extends OnFinish {
        Boolean success;

        @Override
        public void run() {
            success = mSuccess;
        }
    }

    private static boolean open(Activity act, String filename, String password) {
        Outcome outcome = new Outcome();
        KeepassHelper.openDatabase(filename, password, act, outcome, false);
        return outcome.success;
    }

    @Test
    public void createdVaultOpensOnlyWithItsKey() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String filename = HelperUtil.getDefaultDB(act).getAbsolutePath();

        KeepassHelper.createDatabase(filename, "secret", 5, MvkCipher.createPassword(), MvkCipher.createPasswordSalt(8));
        // A new database, so the key type can only come from the file's header.
        ReflectionHelpers.setStaticField(MVKApp.class, "db", null);

        assertTrue(open(act, filename, "secret"));
        // The key type read back from the file must equal the one given at creation.
        assertEquals(5, MVKApp.getDB().mvkFileHeader.getKeyType());
        assertFalse(open(act, filename, "wrong"));
    }
}
