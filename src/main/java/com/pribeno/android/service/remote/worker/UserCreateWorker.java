/*
 * Creates a user by POSTing the given stream as a binary body. Success is a 200 status and the
 * reply body is ignored, so the result is always null.
 */
package com.pribeno.android.service.remote.worker;

import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.http.PostRequestFactory;

import java.io.InputStream;

import org.apache.http.protocol.HttpContext;

public class UserCreateWorker extends MVKAbstractWorker<Void> {
	private final String url;
	private final InputStream data;
	
	public UserCreateWorker(String url, InputStream data, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
		super(new PostRequestFactory(), clientFactory, httpContext);
		
		this.url = url;
		this.data = data;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public InputStream getDataStream() {
		// The POST factory buffers this stream fully, and the base worker closes it after the
		// request.
		return data;
	}

	@Override
	public Void parseResponse(InputStream data) throws MvkServiceException {
		return null;
	}

}
