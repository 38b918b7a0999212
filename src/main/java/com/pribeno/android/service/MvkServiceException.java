package com.pribeno.android.service;

/**
 * A failure while talking to the MVK service or reading its reply.
 */
public class MvkServiceException extends Exception {

	public MvkServiceException(String message) {
		super(message);
	}

	public MvkServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public MvkServiceException(Throwable cause) {
		super(cause);
	}
}
