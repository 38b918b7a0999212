/*
 * Builds an HTTP POST whose body is the entire data stream, labelled binary/octet-stream.
 */
package com.pribeno.android.service.remote.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class PostRequestFactory implements MVKHttpRequestFactory {

	@Override
	public HttpUriRequest create(String url, InputStream data) throws IOException {
		HttpPost result = new HttpPost(url);

		// A length of -1 means unknown. Because of that, BufferedHttpEntity reads the whole stream
		// into memory at this point, which gives the request a known length and a repeatable body
		// before it runs.
		InputStreamEntity inputEntity = new InputStreamEntity(data, -1);
		inputEntity.setContentType("binary/octet-stream");
		BufferedHttpEntity bufferEntity = new BufferedHttpEntity(inputEntity);
		result.setEntity(bufferEntity);

		return result;
	}

}
