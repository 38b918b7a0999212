/*
 * Runs one request against the server and turns the reply into a typed result. Subclasses supply
 * the URL, an optional body stream and a response parser. The request factory given to the
 * constructor fixes the HTTP method, and the client factory supplies the client. execute always
 * takes the Apache HttpClient path in executeLegacy, which sends status 200 to parseResponse,
 * turns 403 into MvkAuthException and turns any other status into MvkServiceException.
 */
package com.pribeno.android.service.remote.worker;

import android.os.Build;

import com.pribeno.android.service.MvkAuthException;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.http.MVKHttpRequestFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public abstract class MVKAbstractWorker<T> implements MVKWorker<T> {
	private final MVKHttpRequestFactory requestFactory;
	/**
	 * Passed to every client call, so any cookie or auth state stored in it carries across workers
	 * that share the same context.
	 */
	private final HttpContext httpContext;
	private final MVKHttpClientFactory clientFactory;
	
	static {
		// Runs once when the class loads. It installs a process-wide cookie manager for
		// HttpURLConnection on API 9 and later, where CookieManager exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	public MVKAbstractWorker(MVKHttpRequestFactory requestFactory, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
		this.requestFactory = requestFactory;
		this.httpContext = httpContext;
		this.clientFactory = clientFactory;
	}

	@Override
	public T execute() throws Exception {
		// A process-wide system property that turns off HttpURLConnection keep-alive for the whole
		// app, not just this worker.
		System.setProperty("http.keepAlive", "false");
		return executeLegacy();
	}
	
	/**
	 * An alternative path over HttpURLConnection that execute in this class does not call. It
	 * copies the body to the connection in 4096-byte chunks, flushes, and then parses the reply
	 * without checking its status.
	 */
	protected T executeCurrent() throws Exception {
		HttpURLConnection connection = null;
		BufferedOutputStream bos = null;
		BufferedInputStream data = null, bis = null;
		
		try {
			connection = clientFactory.createURLConnection(getURL());
			
			bos = new BufferedOutputStream(connection.getOutputStream());
			data = new BufferedInputStream(getDataStream());
			
			byte[] buffer = new byte[4096];
			int len;
			while((len = data.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
			
			bis = new BufferedInputStream(connection.getInputStream());
			return parseResponse(bis);
		} finally {
			// Everything is released in finally, whether the copy, the request or the parse
			// failed.
			if(connection!=null) connection.disconnect();
			if(data!=null) data.close();
			if(bis!=null) bis.close();
			if(bos!=null) bos.close();
		}
	}

	protected T executeLegacy() throws Exception {
		BufferedInputStream data = null;
		T retVal;
		
		try {
			// The stream is wrapped even when getDataStream returns null. The GET and DELETE
			// factories ignore it, so no body is read for them.
			data = new BufferedInputStream(getDataStream());

			// A new client, with its own connection manager, is made on every call.
			final HttpClient httpClient = clientFactory.createHttpClient();
			final HttpUriRequest request = requestFactory.create(getURL(), data);
			final HttpResponse response = httpClient.execute(request, this.httpContext);
			
			switch(response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				// The entity stream goes straight to the subclass parser, which must read it
				// before this method returns.
				retVal = parseResponse(response.getEntity().getContent());
				break;
			case HttpStatus.SC_FORBIDDEN:
				throw new MvkAuthException("Could not establish an authenticated session with the MVK server.");
			default:
				throw new MvkServiceException("Invalid MVK server response.");
			}
		} catch (ConnectException e) {
			throw new MvkServiceException("No connection available.", e);
		} finally {
			// Closing the wrapper also closes the subclass's stream, so a worker's body stream
			// cannot be sent twice.
			if(data!=null) data.close();
		}
		
		return retVal;
	}
	
	public abstract String getURL();
	public abstract InputStream getDataStream();
	public abstract T parseResponse(InputStream data) throws MvkServiceException;
}
