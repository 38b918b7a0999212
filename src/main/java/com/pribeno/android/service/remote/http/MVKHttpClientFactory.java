/*
 * Defines how workers obtain HTTP clients, with one implementation that trusts only certificates
 * from a BKS keystore stored as an Android raw resource. The constructor loads the keystore. Each
 * createHttpClient call then builds a new Apache DefaultHttpClient with its own thread-safe
 * connection manager. Every instance shares one SSL socket factory held in a static field. That
 * factory is built lazily from the keystore of whichever instance first calls createHttpClient,
 * and later instances reuse it.
 */
package com.pribeno.android.service.remote.http;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import com.pribeno.android.MvkServiceConstants;

public interface MVKHttpClientFactory {
	public HttpClient createHttpClient();
	
	public HttpURLConnection createURLConnection(String url) throws Exception;
	
	public static class CustomSecure implements MVKHttpClientFactory {
		/**
		 * Set in the constructor and read only by createSocketFactory, when the shared factory is
		 * first built.
		 */
		private final KeyStore keystore;
		
		/**
		 * Shared by all instances. The volatile field and the class-level lock in createHttpClient
		 * make sure it is built at most once.
		 */
		private static volatile SSLSocketFactory sslSocketFactory;
		
		public CustomSecure(Context context, int keystoreId, String keystorePassword) {
			try {
				this.keystore = loadKeyStore(context, keystoreId, keystorePassword);
			} catch (Exception e) {
				Log.e(getClass().getName(), "could not load keystore", e);
				throw new RuntimeException(e);
			}
		}

		@Override
		public HttpClient createHttpClient() {
			synchronized(CustomSecure.class) {
				if(sslSocketFactory==null) {
					sslSocketFactory = createSocketFactory();
				}
			}			
			
	        final HttpParams parameters = new BasicHttpParams();
	        HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(parameters, HTTP.UTF_8);
	        
	        final SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
	        // HTTPS connections go through the keystore-backed factory, on the port taken from
	        // MvkServiceConstants.
	        registry.register(new Scheme("https", sslSocketFactory, MvkServiceConstants.MVK_HTTPS_PORT));
	        
	        // The thread-safe manager lets the returned client run requests from several threads
	        // at once.
	        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(parameters, registry);

	        return new DefaultHttpClient(ccm, parameters);
		}
		
		@Override
		public HttpURLConnection createURLConnection(String url) throws Exception {
			// not supported by this factory
			return null;
		}

		private SSLSocketFactory createSocketFactory() {
			try {
				final SSLSocketFactory factory = new SSLSocketFactory(keystore);
		        // Strict verification requires the certificate name to match the host, and a
		        // wildcard may cover only one subdomain level.
		        factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		        
		        return factory;
			} catch (Exception e) {
				throw new RuntimeException("Could not create HttpClient a new socket factory.");
			}
		}
		
		private KeyStore loadKeyStore(Context context, int keystoreId, String keystorePassword) throws Exception {
			// BKS is the Bouncy Castle keystore format that Android reads natively. Loading throws
			// if the resource is in another format or the password is wrong.
			final KeyStore keystore = KeyStore.getInstance("BKS");
			
			final InputStream inStream = context.getResources().openRawResource(keystoreId);
			try {
				keystore.load(inStream, keystorePassword.toCharArray());
			} finally {
				inStream.close();
			}
			
			return keystore;			
		}

	}

}
