/*
 * Fetches an image with GET and returns the whole response body as a byte array. No request body
 * is sent: getDataStream returns null, and the GET factory ignores it.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.pribeno.android.service.MvkHelper;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.GetRequestFactory;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.protocol.HttpContext;

public class PpImageGetWorker extends MVKAbstractWorker<byte[]> {
	public final static Gson GSON = new Gson();
	
	private final String url;
	
	public PpImageGetWorker(String url, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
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
	public byte[] parseResponse(InputStream data) throws MvkServiceException {
		try {
			// The whole image ends up in one array in memory, and read errors become
			// MvkServiceException.
			return MvkHelper.byteArrayFromInputStream(data);
		} catch (IOException e) {
			throw new MvkServiceException(e);
		}
	}

}
