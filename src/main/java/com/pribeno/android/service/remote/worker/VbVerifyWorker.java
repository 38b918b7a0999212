/*
 * Supplies its base worker with a PUT request factory, the URL and the body stream, and turns the
 * JSON reply into a VbVerification. Only when the condition is VB_COND_ACCEPT is the RSA encrypted
 * unlock key replaced by its plain text, using MvkCipher.decryptUnlockKey with the session's
 * private key. That key must belong to the pair whose public key the service encrypted with;
 * otherwise decryption throws and the whole reply is lost as MvkServiceException.
 */
package com.pribeno.android.service.remote.worker;

import com.google.gson.Gson;
import com.pribeno.android.MvkApiConstants;
import com.pribeno.android.model.resp.VbVerification;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.http.PutRequestFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;

import org.apache.http.protocol.HttpContext;

/**
 * PUTs verification data and parses the reply; on ACCEPT the unlock key is decrypted with the
 * private key before returning.
 */
public class VbVerifyWorker extends MVKAbstractWorker<VbVerification> {
	public final static Gson GSON = new Gson();
	
	/**
	 * The private half of the session key pair, used only to decrypt an accepted unlock key.
	 */
	private final PrivateKey privateKey;
	private final String url;
	private final InputStream data;
	
	public VbVerifyWorker(String url, InputStream data, PrivateKey privateKey, MVKHttpClientFactory clientFactory, HttpContext httpContext) {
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
	public VbVerification parseResponse(InputStream data) throws MvkServiceException {
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			// On an empty reply Gson gives null, and the getCondition call below then throws. The
			// worker wraps that as MvkServiceException.
			final VbVerification result = GSON.fromJson(reader, VbVerification.class);
			reader.close();
			
			// Other conditions are returned as received, with the unlock key left untouched.
			if(MvkApiConstants.VB_COND_ACCEPT.equals(result.getCondition())) {
				// decrypt the unlock key
				String clearText = MvkCipher.decryptUnlockKey(privateKey, result.getUnlockKey());
				// The key is replaced in place, so on ACCEPT the caller sees only the decrypted
				// key.
				result.setUnlockKey(clearText);
			}
			
			return result;
		} catch (Exception e) {
			// A failed RSA decryption also ends here, so the caller gets no partial result.
			throw new MvkServiceException(e);
		}
	}

}
