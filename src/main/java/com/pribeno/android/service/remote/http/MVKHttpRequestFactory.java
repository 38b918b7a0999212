/*
 * Turns a URL and an optional body stream into an Apache request; each implementation here fixes
 * one HTTP method.
 */
package com.pribeno.android.service.remote.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

public interface MVKHttpRequestFactory {
	public HttpUriRequest create(String url, InputStream data) throws IOException;
}
