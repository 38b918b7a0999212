package com.pribeno.android.service.remote;

/**
 * A generic callback handler for core MVkit server calls.
 */
public interface MVKCallbackHandler<H>
{
	/**
	 * Either method may be called on the client's worker thread rather than the UI thread.
	 */
	public void handle(H t);

	public void handle(Exception ex);
}
