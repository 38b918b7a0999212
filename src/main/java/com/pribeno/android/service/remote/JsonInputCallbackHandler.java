/*
 * Serializes the source object to JSON with Gson at construction and exposes the bytes as a stream
 * for the request body. Each callback closes that stream before handing off to the subclass.
 */
package com.pribeno.android.service.remote;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A base class for network call back which sends JSON payload to the remote
 * service.
 */
public abstract class JsonInputCallbackHandler<S, T> implements MVKCallbackHandler<T>
{
	private final ByteArrayInputStream inputStream;

	public JsonInputCallbackHandler(S source)
	{
		Gson gson = new Gson();
		String json = gson.toJson(source);
		// getBytes uses the platform default charset.
		this.inputStream = new ByteArrayInputStream(json.getBytes());
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	@Override
	public void handle(T t)
	{
		closeStream();
		customHandle(t);
	}

	@Override
	public void handle(Exception ex)
	{
		closeStream();
		customHandle(ex);
	}

	private void closeStream()
	{
		try
		{
			// Close errors are swallowed so the subclass callback always runs.
			inputStream.close();
		}
		catch (Exception ex)
		{
			// Ignore ...
		}
	}

	public abstract void customHandle(T t);

	public abstract void customHandle(Exception ex);
}
