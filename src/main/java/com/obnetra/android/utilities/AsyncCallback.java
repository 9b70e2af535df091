/*
 * Receives either the result or the failure of an asynchronous operation.
 */
package com.obnetra.android.utilities;

public interface AsyncCallback<T> {
	public void onResult(T result);
	public void onError(Throwable error);
}
