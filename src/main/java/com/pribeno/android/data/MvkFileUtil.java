/*
 * Reads and writes the binary header of an MVK vault file, and copies a vault file over the app's
 * default database file. writeMvkFileHeader emits the magic tag and a version byte, then the key
 * type, the password and the salt, with each integer as four little-endian bytes.
 * readMvkFileHeader parses the same layout back into an MvkFileHeader and records where the data
 * after the header begins. Writer, reader and the offset sum must change together if a field's
 * order or width changes. readHeaderField does the length-checked reads of the two variable-length
 * fields.
 */
package com.pribeno.android.data;

import android.content.Context;

import com.pribeno.android.util.HelperUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MvkFileUtil {

	/**
	 * Magic bytes at the start of every header; the reader compares the first three bytes it reads
	 * against this array.
	 */
	private static byte[] TAG = { 'M', 'V', 'K' };
	/**
	 * Header format version; the reader rejects any other value.
	 */
	private static byte VERSION = 0x02;
	
	/**
	 * Replaces the app's default database file with a byte-for-byte copy of the given file,
	 * throwing before the destination is touched if the source is missing.
	 */
	public static void copyMvkVaultFromFilename(Context ctx, String filename) throws IOException {
		File srcFile = new File(filename);
		if (!srcFile.exists()) {
			throw new IOException("File does not exist.");
		}
		File dstFile = HelperUtil.getDefaultDB(ctx);
		if (dstFile.exists()) {
			dstFile.delete();
		}
		BufferedInputStream bif = null;
		BufferedOutputStream bof = null;
		// The streams are closed even when the copy fails.
		try {
			bif = new BufferedInputStream(new FileInputStream(srcFile));
			bof = new BufferedOutputStream(new FileOutputStream(dstFile));
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = bif.read(buffer)) > 0) {
				bof.write(buffer, 0, len);
			}
		} finally {
			if (bif != null) {
				bif.close();
			}
			if (bof != null) {
				bof.flush();
				bof.close();
			}
		}
		
	}
	
	/**
	 * Writes only the header and leaves the stream open so the caller can append data after it;
	 * all checks run before the first write, so a rejected header writes nothing.
	 */
	public static void writeMvkFileHeader(MvkFileHeader header, OutputStream output) throws IOException {
		if (header == null) {
			throw new IOException("MVK header can not be null.");
		}
		final String syncPassword = header.getSyncPassword();
		if (syncPassword == null || syncPassword.length() < 1) {
			throw new IOException("Invalid password: " + syncPassword);
		}
		byte[] syncSalt = header.getSyncSalt();
		if (syncSalt == null || syncSalt.length < 1) {
			throw new IOException("Invalid salt length");
		}
		// the length field must match the number of password bytes written
		final byte[] passwordBytes = syncPassword.getBytes();
		final int passwordLength = passwordBytes.length;
		final int saltLength = syncSalt.length;
		final int keyType = header.getKeyType();
		// Zero is refused as a key type here; the reader does not check for it.
		if (keyType == 0) {
			throw new IOException("Invalid key type value: " + keyType);
		}
		// write out all the header data
		output.write(TAG);
		output.write(VERSION);
		// Little-endian: keyType 0x0102 is written as the bytes 02, 01, 00, 00. The & 0xFF turns
		// the signed byte into a 0–255 int, whose low 8 bits OutputStream.write emits.
		output.write(((byte) keyType) & 0xFF);
		output.write(((byte) (keyType >> 8)) & 0xFF);
		output.write(((byte) (keyType >> 16)) & 0xFF);
		output.write(((byte) (keyType >> 24)) & 0xFF);
		output.write(((byte) passwordLength) & 0xFF);
		output.write(((byte) (passwordLength >> 8)) & 0xFF);
		output.write(((byte) (passwordLength >> 16)) & 0xFF);
		output.write(((byte) (passwordLength >> 24)) & 0xFF);
		output.write(passwordBytes);
		output.write(((byte) saltLength) & 0xFF);
		output.write(((byte) (saltLength >> 8)) & 0xFF);
		output.write(((byte) (saltLength >> 16)) & 0xFF);
		output.write(((byte) (saltLength >> 24)) & 0xFF);
		output.write(syncSalt);
	}
	
	/**
	 * Accepts only an existing path ending in ".mvk" in any letter case; the stream is closed once
	 * the header is parsed, so only the header is returned.
	 */
	public static MvkFileHeader readMvkFileHeader(String filename) throws IOException {
		File f = new File(filename);
		if (!f.exists() || !filename.toLowerCase().endsWith(".mvk")) {
			throw new IOException("No such MVK vault file: " + filename);
		}
		MvkFileHeader result = null;
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			result = readMvkFileHeader(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return result;
	}
	
	public static MvkFileHeader readMvkFileHeader(InputStream inputStream) throws IOException {
		MvkFileHeader header = new MvkFileHeader();
		
		// read the constant header tag
		byte[] tag = new byte[3];
		inputStream.read(tag);
		if (!Arrays.equals(tag, TAG)) {
			throw new IOException("Input stream does not contain a valid MVK header.");
		}

		int headerVersion = inputStream.read();
		if (headerVersion != VERSION) {
			throw new IOException("Unsupported header version: " + headerVersion);
		}
		header.setHeaderVersion((short)headerVersion);
		
		int keyType = inputStream.read() & 0XFF;
		keyType |= ((inputStream.read() & 0XFF) << 8);
		keyType |= ((inputStream.read() & 0XFF) << 16);
		keyType |= ((inputStream.read() & 0XFF) << 24);
		header.setKeyType(keyType);
		
		// Rebuilds the little-endian length written by writeMvkFileHeader, lowest byte first.
		int passwordLength = inputStream.read() & 0XFF;
		passwordLength |= ((inputStream.read() & 0XFF) << 8);
		passwordLength |= ((inputStream.read() & 0XFF) << 16);
		passwordLength |= ((inputStream.read() & 0XFF) << 24);
		byte[] passwordBytes = readHeaderField(inputStream, passwordLength,
				"Corrupt header data: password length is inconsistent.");
		header.setPasswordLength(passwordLength);
		header.setSyncPassword(new String(passwordBytes));
		
		int saltLength = inputStream.read() & 0XFF;
		saltLength |= ((inputStream.read() & 0XFF) << 8);
		saltLength |= ((inputStream.read() & 0XFF) << 16);
		saltLength |= ((inputStream.read() & 0XFF) << 24);
		byte[] saltBytes = readHeaderField(inputStream, saltLength,
				"Corrupt header data: salt length is inconsistent.");
		header.setSyncSalt(saltBytes);

		// Header size is 3 tag bytes, 1 version byte and three 4-byte integer fields, plus the
		// password and salt bytes. A 3-byte password with an 8-byte salt gives 3+1+4+4+8+4+3 = 27.
		int dataOffset = TAG.length+1+4+4+saltLength+4+passwordLength;
		header.setDataOffset(dataOffset);
		
		return header;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. A negative length, meaning
	 * the stored field has its top bit set, or end of stream before length bytes fails with
	 * errorMessage. A length of zero returns an empty array.
	 */
	private static byte[] readHeaderField(InputStream inputStream, int length, String errorMessage) throws IOException {
		if (length < 0) {
			throw new IOException(errorMessage);
		}
		// Initial capacity is capped at 4096, so a large declared length allocates no more than
		// that until its bytes arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new IOException(errorMessage);
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
