/*
 * Checks that unlock keys generated from a sync password and salt decrypt with that same pair to
 * two different printable strings. Decrypting with any other password must either throw or give
 * something other than the first key.
 */
package com.pribeno.android.service;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class MvkCipherTest {

    @Test
    public void unlockKeysDecryptOnlyWithTheSyncPassword() throws Exception {
        byte[] salt = MvkCipher.createPasswordSalt(8);
        String[] keys = MvkCipher.generateUnlockKeys("sync-pwd", salt, 2);

        String first = new String(MvkCipher.passwordDecryptData(Base64.decode(keys[0], Base64.DEFAULT), "sync-pwd", salt));
        String second = new String(MvkCipher.passwordDecryptData(Base64.decode(keys[1], Base64.DEFAULT), "sync-pwd", salt));
        assertTrue(first.matches("\\p{Print}+"));
        assertNotEquals(first, second);

        // A wrong password may fail in either of two ways: a GeneralSecurityException counts as a
        // pass, and any text that does come back must differ from the real key.
        try {
            String wrong = new String(MvkCipher.passwordDecryptData(Base64.decode(keys[0], Base64.DEFAULT), "other-pwd", salt));
            assertNotEquals(first, wrong);
        } catch (GeneralSecurityException expected) {
        }
    }
}
