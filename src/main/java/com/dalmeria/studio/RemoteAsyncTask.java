package com.dalmeria.studio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

/**
 * A network request run in an {@link AsyncTask}. Exactly one outcome callback runs: onSuccess,
 * onCancelled, onError_NoNetwork, onError_NetworkTimeout or onError_Other, each on the main
 * thread (onError_NoNetwork on the calling thread).
 *
 * @param <RESULT> Result of doInBackground
 */
public abstract class RemoteAsyncTask<RESULT> {

	/**
	 * Outcome markers; a failure is wrapped so that an Exception returned as a result still
	 * reaches onSuccess.
	 */
	private static final Object CANCELLED = new Object();
	private static final Object TIMEOUT = new Object();

	private static final class Failure {
		final Exception mException;

		Failure(Exception exception) {
			mException = exception;
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AsyncTask<Void, Void, Object> mTask = null;
	private ProgressDialog mProgress = null;
	private boolean mFinished = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			// The outcome is reported now; the worker may still be blocked in a read.
			if(!mFinished && mTask != null) {
				finish(TIMEOUT);
				mTask.cancel(true);
			}
		}
	};

	protected abstract void onPreExecute();

	protected abstract RESULT doInBackground() throws Exception;

	protected abstract void onSuccess(RESULT result);

	protected abstract void onCancelled();

	protected abstract void onError_NoNetwork();

	protected abstract void onError_NetworkTimeout();

	protected abstract void onError_Other(Exception exception);

	/**
	 * If false, the task runs without a network connection.
	 */
	protected boolean requiresNetworkConnection() {
		return true;
	}

	/**
	 * Starts the task. onPreExecute runs on the calling thread, after getTask() is set.
	 *
	 * @param context
	 * @param timeout Seconds until onError_NetworkTimeout; null or 0 for none
	 * @return this task, so callers can keep it and cancel it later
	 */
	public RemoteAsyncTask<RESULT> execute(Context context, Integer timeout) {
		if(requiresNetworkConnection() && !Global.hasNetworkConnection(context)) {
			onError_NoNetwork();
			return this;
		}

		mFinished = false;
		mTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected void onPreExecute() {
				RemoteAsyncTask.this.onPreExecute();
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					return RemoteAsyncTask.this.doInBackground();
				} catch (Exception e) {
					return new Failure(e);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				finish(result);
			}

			@Override
			protected void onCancelled(Object result) {
				finish(CANCELLED);
			}
		};

		if(timeout != null && timeout > 0) {
			mHandler.postDelayed(mTimeout, timeout * 1000L);
		}

		// The pool lets a long request run beside other ones instead of queueing them.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	@SuppressWarnings("unchecked")
	private void finish(Object outcome) {
		if(mFinished) {
			return;
		}

		mFinished = true;
		mHandler.removeCallbacks(mTimeout);

		if(mProgress != null) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				// The window may already be gone with its activity
			}
			mProgress = null;
		}

		if(outcome == TIMEOUT) {
			onError_NetworkTimeout();
		} else if(outcome == CANCELLED) {
			onCancelled();
		} else if(outcome instanceof Failure) {
			Exception e = ((Failure) outcome).mException;

			if(e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
				onError_NetworkTimeout();
			} else {
				onError_Other(e);
			}
		} else {
			onSuccess((RESULT) outcome);
		}
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return mTask != null && mTask.cancel(mayInterruptIfRunning);
	}

	/**
	 * @return The running AsyncTask, or null before execute and when no network stopped it
	 */
	public AsyncTask<Void, Void, Object> getTask() {
		return mTask;
	}

	/**
	 * The dialog is dismissed when the task ends, whichever way.
	 */
	public void setProgress(ProgressDialog progress) {
		mProgress = progress;
	}

	public void setProgressDialog(ProgressDialog progress) {
		setProgress(progress);
	}
}
