/*
 * Tests the vault file header format. header() writes a header with key type 5, a sync password
 * and an 8-byte salt, followed by the payload "vault". The round-trip test reads the fields back
 * and uses the data offset to find the payload. The rejection test corrupts the tag byte or byte
 * 3, or cuts the file to 14 bytes, and expects an IOException each time. Writing with no key type
 * set must also fail.
 */
package com.pribeno.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MvkFileUtilTest {

    private static byte[] header() throws IOException {
        MvkFileHeader header = new MvkFileHeader();
        header.setKeyType(5);
        header.setSyncPassword("sync-pwd");
        header.setSyncSalt(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MvkFileUtil.writeMvkFileHeader(header, out);
        // The payload after the header lets the test check getDataOffset: the bytes from that
        // offset to the end must spell "vault".
        out.write("vault".getBytes());
        return out.toByteArray();
    }

    @Test
    public void headerRoundTrip() throws IOException {
        byte[] bytes = header();
        MvkFileHeader read = MvkFileUtil.readMvkFileHeader(new ByteArrayInputStream(bytes));
        assertEquals(5, read.getKeyType());
        assertEquals("sync-pwd", read.getSyncPassword());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, read.getSyncSalt());
        assertEquals("vault", new String(Arrays.copyOfRange(bytes, read.getDataOffset(), bytes.length)));
    }

    @Test
    public void readRejectsBadTagVersionAndShortField() throws IOException {
        byte[] badTag = header();
        // Overwriting byte 0 breaks the tag, and setting byte 3 to 0x01 is read as a bad version.
        badTag[0] = 'X';
        byte[] badVersion = header();
        badVersion[3] = 0x01;
        // Keeping only the first 14 bytes leaves a field short.
        byte[] shortField = Arrays.copyOf(header(), 14);
        for (byte[] bytes : new byte[][] {badTag, badVersion, shortField}) {
            try {
                MvkFileUtil.readMvkFileHeader(new ByteArrayInputStream(bytes));
                // fail throws an AssertionError, not an IOException, so an accepted header is not
                // swallowed by the empty catch.
                fail("accepted a corrupt header");
            } catch (IOException expected) {
            }
        }
    }

    @Test(expected = IOException.class)
    public void writeRejectsKeyTypeNone() throws IOException {
        // setKeyType is never called, so the header keeps its default key type, which the writer
        // refuses.
        MvkFileHeader header = new MvkFileHeader();
        header.setSyncPassword("sync-pwd");
        header.setSyncSalt(new byte[] {1});
        MvkFileUtil.writeMvkFileHeader(header, new ByteArrayOutputStream());
    }
}
