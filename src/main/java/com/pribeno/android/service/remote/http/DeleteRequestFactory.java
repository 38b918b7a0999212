/*
 * Builds an HTTP DELETE request for the URL and ignores the data stream, so DELETE requests never
 * carry a body.
 */
package com.pribeno.android.service.remote.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public class DeleteRequestFactory implements MVKHttpRequestFactory {

	@Override
	public HttpUriRequest create(String url, InputStream data) throws IOException {
		return new HttpDelete(url);
	}

}
