/*
 * One remote call that yields a result of type T or throws.
 */
package com.pribeno.android.service.remote.worker;

public interface MVKWorker<T> {
	public T execute() throws Exception;	
}
