/*
 * Supplies its base worker with a POST request factory, the URL and the body stream, and turns the
 * reply into a VbSession. The body stream is kept as given and never read here. Any failure while
 * reading or parsing the reply reaches the caller as MvkServiceException.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.http.PostRequestFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.protocol.HttpContext;

/**
 * POSTs the session's public key and parses the JSON reply into a VbSession.
 */
public class VbSessionWorker extends MVKAbstractWorker<VbSession> {
	/**
	 * A static Gson is shared by all instances of this worker.
	 */
	public final static Gson GSON = new Gson();
	
	private final String url;
	private final InputStream data;
	
	public VbSessionWorker(String url, InputStream data, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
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
		return data;
	}

	@Override
	public VbSession parseResponse(InputStream data) throws MvkServiceException {
		try {
			// InputStreamReader without a charset decodes with the platform default.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			// Gson returns null when the reply is empty, and that null is passed on unchanged.
			final VbSession result = GSON.fromJson(reader, VbSession.class);
			reader.close();
			
			return result;
		} catch (Exception e) {
			// Every exception, checked or runtime, is wrapped with its cause kept.
			throw new MvkServiceException(e);
		}
	}

}
