/*
 * Fetches a list of phrases with GET and decodes the JSON array reply into a List of VbPhrase. No
 * request body is sent.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pribeno.android.model.resp.VbPhrase;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.GetRequestFactory;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.protocol.HttpContext;

public class VbPhraseGetWorker extends MVKAbstractWorker<List<VbPhrase>> {
	public final static Gson GSON = new Gson();
	
	
	private final String url;
	
	public VbPhraseGetWorker(String url, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
		super(new GetRequestFactory(), clientFactory, httpContext);
		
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
	public List<VbPhrase> parseResponse(InputStream data) throws MvkServiceException {
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));			
			// The anonymous TypeToken subclass keeps the generic element type, which erasure would
			// drop from a plain List.class. That lets Gson build VbPhrase objects rather than
			// generic maps.
			final Type listType = new TypeToken<List<VbPhrase>>() {}.getType();
			// An empty JSON array gives an empty list. Each element is mapped onto VbPhrase fields
			// by name.
			final List<VbPhrase> result = GSON.fromJson(reader, listType);
			
			reader.close();
			
			return result;
		} catch (Exception e) {
			// Any failure while decoding or closing reaches the caller as MvkServiceException.
			throw new MvkServiceException(e);
		}
	}

}
