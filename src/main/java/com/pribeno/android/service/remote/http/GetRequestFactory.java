/*
 * Builds an HTTP GET request for the URL and ignores the data stream, so callers may pass null for
 * it.
 */
package com.pribeno.android.service.remote.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetRequestFactory implements MVKHttpRequestFactory {

	@Override
	public HttpUriRequest create(String url, InputStream data) throws IOException {
		return new HttpGet(url);
	}

}
