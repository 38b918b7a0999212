/*
 * Wraps a callback so that the supplied stream is closed after the subclass's success or failure
 * method runs.
 */
package com.pribeno.android.service.remote;

import android.util.Log;

import com.pribeno.android.service.MvkHelper;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamCallbackHandler<T> implements MVKCallbackHandler<T>
{
	private final InputStream inputStream;

	public InputStreamCallbackHandler(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	@Override
	public void handle(T t)
	{
		try
		{
			// Closing in finally releases the stream even when handleResponse throws. A null
			// stream is allowed, and a failed close is only logged at debug level.
			handleResponse(t);
		}
		finally
		{
			closeInputStream();
		}
	}

	@Override
	public void handle(Exception ex)
	{
		try
		{
			handleException(ex);
		}
		finally
		{
			closeInputStream();
		}
	}

	private void closeInputStream()
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ex)
			{
				Log.d(MvkHelper.getTagName(InputStreamCallbackHandler.class, "closeInputStream"),
						"Could not close input stream.", ex);
			}
		}
	}

	public abstract void handleResponse(T response);

	public abstract void handleException(Exception ex);
}
