package com.pribeno.android.service;

/**
 * The MVK service refused the session (HTTP 403).
 */
public class MvkAuthException extends Exception {

	public MvkAuthException(String message) {
		super(message);
	}
}
