package com.pribeno.android.service.remote;

import android.content.Context;

import com.pribeno.android.model.resp.PpEnrolment;
import com.pribeno.android.model.resp.PpVerification;
import com.pribeno.android.model.resp.UserAccount;
import com.pribeno.android.model.resp.VbEnrolment;
import com.pribeno.android.model.resp.VbPhrase;
import com.pribeno.android.model.resp.VbSession;
import com.pribeno.android.model.resp.VbVerification;
import com.pribeno.android.service.MvkCipher;
import com.pribeno.android.service.MvkServiceException;
import com.pribeno.android.service.remote.http.MVKHttpClientFactory;
import com.pribeno.android.service.remote.worker.MVKWorker;
import com.pribeno.android.service.remote.worker.PpEnrolWorker;
import com.pribeno.android.service.remote.worker.PpImageGetWorker;
import com.pribeno.android.service.remote.worker.PpImageUploadWorker;
import com.pribeno.android.service.remote.worker.PpVerifyWorker;
import com.pribeno.android.service.remote.worker.UserCreateWorker;
import com.pribeno.android.service.remote.worker.UserGetWorker;
import com.pribeno.android.service.remote.worker.UserResetWorker;
import com.pribeno.android.service.remote.worker.UserUpdateWorker;
import com.pribeno.android.service.remote.worker.VbEnrolWorker;
import com.pribeno.android.service.remote.worker.VbPhraseGetWorker;
import com.pribeno.android.service.remote.worker.VbSessionWorker;
import com.pribeno.android.service.remote.worker.VbVerifyWorker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The main MVK client used to communicate with the remote MVK server.
 */
public class MVKRemoteClient
{
	public static final boolean DEBUG = true;

	/**
	 * The private key is handed to the enrol and verify workers, and the public key is sent by
	 * startVbSession.
	 */
	private final PrivateKey privateKey;

	private final PublicKey publicKey;

	private final MVKHttpClientFactory clientFactory;

	/**
	 * Every request shares this store through defaultContext, so cookies from one call are sent on
	 * the next.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();

	private final HttpContext defaultContext = new BasicHttpContext();

	/**
	 * A single thread runs calls one at a time in submission order. Handlers also run on this
	 * thread.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	public static MVKRemoteClient create(Context context, int certId, String password)
			throws MvkServiceException
	{
		// Each create makes a fresh key pair, so the public key sent by startVbSession pairs only
		// with this instance's private key.
		KeyPair keyPair = MvkCipher.generateRSAKeyPair();

		MVKHttpClientFactory factory = new MVKHttpClientFactory.CustomSecure(
				context, certId, password);

		return new MVKRemoteClient(keyPair.getPrivate(), keyPair.getPublic(), factory);
	}

	public MVKRemoteClient(PrivateKey privateKey, PublicKey publicKey,
					MVKHttpClientFactory clientFactory)
	{
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.clientFactory = clientFactory;

		// Set the cookie manager
		defaultContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	public void startVbSession(String email, String token,
			final MVKCallbackHandler<VbSession> handler)
	{
		// Create the path
		String url = MVKURLHelper.getStartURL(email, token);

		// Set the input stream
		InputStream inputStream = new ByteArrayInputStream(publicKey.getEncoded());

		// Create the task to execute in a separate thread
		VbSessionWorker worker = new VbSessionWorker(url, inputStream, clientFactory, defaultContext);
		// This uses submit, unlike the other calls, so anything thrown out of the runnable ends up
		// in the discarded Future instead of on the thread.
		executorService.submit(createRunnable(worker, handler));
	}

	public void sendVbEnroll(String email, String token, InputStream inputStream,
			final MVKCallbackHandler<VbEnrolment> handler)
	{
		// Create the path
		String url = MVKURLHelper.getVbEnrolURL(email, token);

		// Create the task to execute in a separate thread
		VbEnrolWorker worker = new VbEnrolWorker(url, inputStream, privateKey, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

    public void sendVbVerify(String email, String token, InputStream inputStream,
						final MVKCallbackHandler<VbVerification> handler)
	{
		// Create the path
		String url = MVKURLHelper.getVbVerifyURL(email, token);

		// Create the task to execute in a separate thread
		VbVerifyWorker worker = new VbVerifyWorker(url, inputStream, privateKey, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendPpEnroll(String email, String token, InputStream inputStream,
                       final MVKCallbackHandler<PpEnrolment> handler)
	{
		// Create the path
		String url = MVKURLHelper.getPpEnrolURL(email, token);

		// Create the task to execute in a separate thread
		PpEnrolWorker worker = new PpEnrolWorker(url, inputStream, privateKey, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendPpVerify(String email, String token, InputStream inputStream,
						final MVKCallbackHandler<PpVerification> handler)
	{
		// Create the path
		String url = MVKURLHelper.getPpVerifyURL(email, token);

		// Create the task to execute in a separate thread
		PpVerifyWorker worker = new PpVerifyWorker(url, inputStream, privateKey, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	/**
	 * Create, read, update and reset all build the same URL, and only the worker type differs.
	 */
	public void sendUserCreate(String email, String token, InputStream inputStream,
		final MVKCallbackHandler<Void> handler)
	{
		// Create the path
		String url = MVKURLHelper.getUserURL(email, token);

		// Create the task to execute in a separate thread
		UserCreateWorker worker = new UserCreateWorker(url, inputStream, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendUserRead(String email, String token, final MVKCallbackHandler<UserAccount> handler)
	{
		// Create the path
		String url = MVKURLHelper.getUserURL(email, token);

		// Create the task to execute in a separate thread
		UserGetWorker worker = new UserGetWorker(url, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

    public void sendUserUpdate(String email, String token, InputStream inputStream,
						final MVKCallbackHandler<Void> handler)
	{
		// Create the path
		String url = MVKURLHelper.getUserURL(email, token);

		// Create the task to execute in a separate thread
		UserUpdateWorker worker = new UserUpdateWorker(url, inputStream, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendUserReset(String email, String token, final MVKCallbackHandler<Void> handler)
	{
		// Create the path
		String url = MVKURLHelper.getUserURL(email, token);

		// Create the task to execute in a separate thread
		UserResetWorker worker = new UserResetWorker(url, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendPpImageGet(String email, String token, final MVKCallbackHandler<byte[]> handler)
	{
		// Create the path
		String url = MVKURLHelper.getImageURL(email, token);

		// Create the task to execute in a separate thread
		PpImageGetWorker worker = new PpImageGetWorker(url, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendPpImageUpload(String email, String token, InputStream inputStream,
			 final MVKCallbackHandler<Void> handler)
	{
		// Create the path
		String url = MVKURLHelper.getImageURL(email, token);

		// Create the task to execute in a separate thread
		PpImageUploadWorker worker = new PpImageUploadWorker(url, inputStream, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	public void sendPhrasesListFetch(String email, String token,
			final MVKCallbackHandler<List<VbPhrase>> handler)
	{
		// Create the path
		String url = MVKURLHelper.getPhraseListURL(email, token);

		// Create the task to execute in a separate thread
		VbPhraseGetWorker worker = new VbPhraseGetWorker(url, clientFactory, defaultContext);
		executorService.execute(createRunnable(worker, handler));
	}

	/**
	 * If handler.handle(t) throws, the same handler also receives handle(ex), so a handler may see
	 * both callbacks. An exception thrown from handle(ex) leaves the runnable.
	 */
	private <T> Runnable createRunnable(final MVKWorker<T> worker, final MVKCallbackHandler<T> handler)
	{
		return new Runnable()
		{
			@Override public void run()
			{
				try
				{
					T t = worker.execute();
					handler.handle(t);
				}
				catch (Exception ex)
				{
					handler.handle(ex);
				}
			}
		};
	}
}
