/*
 * Fetches a user account with GET and decodes the JSON reply into a UserAccount. No request body
 * is sent, because getDataStream returns null and the GET factory ignores it.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.GetRequestFactory;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.protocol.HttpContext;

public class UserGetWorker extends MVKAbstractWorker<UserAccount> {
	public final static Gson GSON = new Gson();
	
	
	private final String url;
	
	public UserGetWorker(String url, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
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
	public UserAccount parseResponse(InputStream data) throws MvkServiceException {
		try {
			// Decodes with the platform default charset.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			final UserAccount result = GSON.fromJson(reader, UserAccount.class);
			// Reached only after a successful parse. Any exception from parsing or closing is
			// wrapped in MvkServiceException below.
			reader.close();
			
			return result;
		} catch (Exception e) {
			throw new MvkServiceException(e);
		}
	}

}
