/*
 * Builds one MVKRemoteClient on first request, from the raw trust store and the keystore password,
 * and returns that same wrapper afterwards.
 */
package com.pribeno.android.service;

import android.content.Context;

import com.pribeno.android.MvkServiceConstants;
import com.pribeno.android.service.remote.MVKRemoteClient;

/**
 * Holds the one MVKRemoteClient of the process, so every activity shares its session key pair
 * and cookies.
 */
public class MvkRemoteClientWrapper {
	private static MvkRemoteClientWrapper instance;

	private final MVKRemoteClient remoteClient;

	private MvkRemoteClientWrapper(Context context) {
		try {
			// A failure becomes unchecked, so the first getInstance throws and leaves instance
			// null. The next call tries again.
			remoteClient = MVKRemoteClient.create(context, R.raw.mvk_truststore, MvkServiceConstants.MVK_KEYSTORE_PWD);
		} catch (MvkServiceException e) {
			throw new IllegalStateException("Could not create the MVK remote client.", e);
		}
	}

	public static synchronized MvkRemoteClientWrapper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the process-wide client from holding on to the calling
			// activity.
			instance = new MvkRemoteClientWrapper(context.getApplicationContext());
		}
		return instance;
	}

	public MVKRemoteClient getRemoteClient() {
		return remoteClient;
	}
}
