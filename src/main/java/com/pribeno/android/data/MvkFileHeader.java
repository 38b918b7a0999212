package com.pribeno.android.data;

/**
 * Holds the sync password and salt read from or written to
 * an MVK file header, together with the key type, the header
 * version and the offset at which the data starts.
 */
public class MvkFileHeader {

	public static final int MAX_HEADER_LEN = Integer.MAX_VALUE;
	
	/**
	 * Declared but never serialized: this class does not implement Serializable, so the value only
	 * reaches callers through getSerialversionuid().
	 */
	private static final long serialVersionUID = 8788876940850347739L;

	private short headerVersion;
	
	private String syncPassword;
	
	/**
	 * Byte count of the password as read from the header, not the character count of syncPassword.
	 * The header writer ignores this field and recomputes the count from the password.
	 */
	private int passwordLength;
	
	private byte[] syncSalt;
	
	/**
	 * Filled in only by the header reader as the total header size. The writer ignores it, and it
	 * also ignores headerVersion.
	 */
	private int dataOffset;
	
	/**
	 * The header writer rejects 0.
	 */
	private int keyType;
	
	public short getHeaderVersion() {
		return headerVersion;
	}

	public void setHeaderVersion(short headerVersion) {
		this.headerVersion = headerVersion;
	}

	public int getPasswordLength() {
		return passwordLength;
	}

	public void setPasswordLength(int passwordLength) {
		this.passwordLength = passwordLength;
	}

	public String getSyncPassword() {
		return syncPassword;
	}

	public void setSyncPassword(String syncPassword) {
		this.syncPassword = syncPassword;
	}

	public byte[] getSyncSalt() {
		return syncSalt;
	}

	public void setSyncSalt(byte[] syncSalt) {
		this.syncSalt = syncSalt;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}
}
