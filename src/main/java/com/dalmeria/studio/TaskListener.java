package com.dalmeria.studio;

/**
 * Receives the outcome of a background job.
 *
 * @param <T> Result type
 */
public interface TaskListener<T> {

	public void onSuccess(T result);

	/**
	 * @param errorCode -1 when the job failed
	 */
	public void onError(int errorCode);
}
