/*
 * Loads further pages for a RecordSetAdapter one background task at a time. trigger runs getData
 * with the adapter's current count as the offset, appends the result and reports each stage to
 * abstract hooks along with the footer view. An empty page sets a finished flag that this class
 * never clears. An error sets a flag that blocks further triggers until a click on the footer
 * makes onTryAgain return true. The footer is the adapter's mPaginatorLayout, cached on first use
 * together with its click listener.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.view.View;

import com.dalmeria.studio.RemoteAsyncTask;

public abstract class RecordSetPaginator 
{
	
	// ---------------------------------- PRIVATE VARS ----------------------------------------
	private View mPreloaderView = null;
		
	/**
	 * Once set, this instance starts no more loads, since nothing here clears it.
	 */
	private boolean mFinished = false;
	private boolean mLoading = false;
	private boolean mError = false;
	
	// -----------------------------------------------------------------------------------------
	
	protected abstract RecordSet    getData(final RecordSetAdapter adapter, int offset) throws Exception;
	
	protected abstract void onFinished(RecordSetAdapter adapter, View mPreloaderView);
	protected abstract void onPostExecute(RecordSetAdapter adapter, View mPreloaderView);
	protected abstract void onPreExecute(RecordSetAdapter adapter, View mPreloaderView);	
	
	protected abstract void onError_NoActiveNetwork(RecordSetAdapter adapter, View mPreloaderView);
	protected abstract void onError_NetworkError(RecordSetAdapter adapter, View mPreloaderView);
	protected abstract boolean onTryAgain(RecordSetAdapter adapter, View mPreloaderView);
	
	/**
	 * Return a View with your preloader
	 * xml/preloader_layout.xml
	 */
	public abstract View getFooterPreloader(Context context);
	
	// -----------------------------------------------------------------------------------------
	public void trigger(final RecordSetAdapter adapter)
	{
		// Each of the three flags blocks the request on its own, so only one task runs at a time
		// and nothing starts after the end or an error.
		if (!mLoading && !mError && !this.mFinished)
		{		
			// Initialize our view
			this.getFooterPreloader(adapter);
	
			new RemoteAsyncTask<RecordSet>() {
	
				@Override
				protected void onPreExecute() 
				{
					mLoading = true;
					RecordSetPaginator.this.onPreExecute(adapter, getFooterPreloader(adapter));
				}
	
				@Override
				protected RecordSet doInBackground() throws Exception 
				{
					// The offset is the number of rows already loaded; for example, with 20
					// records the next page starts at 20.
					return RecordSetPaginator.this.getData(adapter, adapter.getCount());
				}
	
				@Override
				protected void onSuccess(RecordSet result) 
				{
					mLoading = false;
					// Rows are appended before onPostExecute, so the hook sees the updated list.
					adapter.add(result);
					RecordSetPaginator.this.onPostExecute(adapter, getFooterPreloader(adapter));
					// An empty page marks the end, and onFinished runs after onPostExecute.
					if (result.isEmpty())
					{
						mFinished = true;
						RecordSetPaginator.this.onFinished(adapter, getFooterPreloader(adapter));
					}
				}
				
				@Override
				protected void onCancelled()
				{
					mLoading = false; // If the task was going to be canceled set loading to false
				}
	
				@Override
				protected void onError_NoNetwork() 
				{
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NoActiveNetwork(adapter, getFooterPreloader(adapter));
				}
	
				@Override
				protected void onError_NetworkTimeout() 
				{
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NetworkError(adapter, getFooterPreloader(adapter));
				}
				
				@Override
				protected void onError_Other(Exception exception) 
				{					
					// Reported like a network error, so the footer shows it; only a footer click
					// through tryAgain() clears the flag.
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NetworkError(adapter, getFooterPreloader(adapter));
				} 
	
			}.execute(adapter.getContext(), 10);
		}
	}
	
	public void tryAgain(final RecordSetAdapter adapter)
	{
		// Clearing the error is all it does; trigger still does nothing while loading or once
		// finished.
		mError = false;
		trigger(adapter);
	}
		
	private View getFooterPreloader(final RecordSetAdapter adapter)
	{
		if (mPreloaderView == null)
		{			
			mPreloaderView = adapter.mPaginatorLayout;
			mPreloaderView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) 
				{
					// Clicks on the footer are ignored while a page is loading.
					if (!mLoading)
					{					
						boolean tryAgain = RecordSetPaginator.this.onTryAgain(adapter, getFooterPreloader(adapter));
						if (tryAgain)
							RecordSetPaginator.this.tryAgain(adapter);
					}
				}
			});
		}
		
		return mPreloaderView;
	}
	
	/**
	 * Returns null until trigger has run once and cached the footer.
	 */
	public View getFooterPreloader()
	{
		return mPreloaderView;
	}
	
}
