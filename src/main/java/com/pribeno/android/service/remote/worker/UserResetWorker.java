/*
 * Resets a user by sending DELETE to the URL with no body. A 200 status is success and the reply
 * is ignored; 403 and other statuses come out as exceptions from the base worker.
 */
package com.pribeno.android.service.remote.worker;

import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.DeleteRequestFactory;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;

import java.io.InputStream;

import org.apache.http.protocol.HttpContext;

public class UserResetWorker extends MVKAbstractWorker<Void> {
	private final String url;
	
	public UserResetWorker(String url, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
		super(new DeleteRequestFactory(), clientFactory, httpContext);
		
		this.url = url;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public InputStream getDataStream() {
		return null;
	}

	@Override
	public Void parseResponse(InputStream data) throws MvkServiceException {
		return null;
	}

}
