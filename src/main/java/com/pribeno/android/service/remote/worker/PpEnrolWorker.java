/*
 * Sends enrolment data to the URL with PUT and decodes the JSON reply into a PpEnrolment, using
 * the base worker's execute. The caller's stream becomes the request body, and the base class
 * closes it after the request. The private key is kept in a field. The reply is parsed with a
 * shared Gson instance.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.pribeno.android.model.resp.PpEnrolment;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.http.PutRequestFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;

import org.apache.http.protocol.HttpContext;

public class PpEnrolWorker extends MVKAbstractWorker<PpEnrolment> {
	/**
	 * Gson instances are thread-safe, so one static instance serves every call.
	 */
	public final static Gson GSON = new Gson();
	
	
	private final PrivateKey privateKey;
	private final String url;
	private final InputStream data;
	
	public PpEnrolWorker(String url, InputStream data, PrivateKey privateKey, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
		super(new PutRequestFactory(), clientFactory, httpContext);
		
		this.privateKey = privateKey;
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
	public PpEnrolment parseResponse(InputStream data) throws MvkServiceException {
		// The reader decodes the JSON with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(data));

		try {
			return GSON.fromJson(reader, PpEnrolment.class);
		} catch (Exception e) {
			throw new MvkServiceException(e);
		} finally {
			if (reader!=null) {
				// A close error is also wrapped. Because it is thrown from finally, it would
				// replace any exception already in flight.
				try {
					reader.close();
				} catch (IOException e) {
					throw new MvkServiceException(e);
				}
			}
		}
	}

}
