package com.dalmeria.studio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * MasterLoader is a default solution for displaying on and offline network errors and 
 * a default loading indicator.
 * 
 *
 * @param <RESULT> Defines the return type of the {@link #doInBackground()}
 * 		  and the argument of {@link #onSuccess(Object)}.
 */
public abstract class MasterLoader<RESULT> {

	/**
	 * Cached on first lookup by getPreloaderWrapper(); the other views are looked up on each call.
	 */
	View mPreloaderWrapper;
	RemoteAsyncTask<RESULT> mTask = null;
	private View mLayout = null;
	private final int mTimeout;
	private final LayoutDefinition mLayoutDefinition;
	
	public MasterLoader(DalmeriaActivity context, int timeout) {
		this(context, timeout, true);
	}
	
	/**
	 * defineLayout(), useFullLayout() and, when execute is true, the task all start from this
	 * constructor. They run before any subclass field initializer or constructor body, so those
	 * overrides must not depend on subclass fields.
	 */
	public MasterLoader(DalmeriaActivity context, int timeout, boolean execute) {

		mTimeout = timeout;
		// Must come first, because every layout getter reads mLayoutDefinition.
		mLayoutDefinition = defineLayout();
		// Without a full layout nothing is inflated and mLayout stays null, so the view getters
		// must not be called.
		if(useFullLayout()) buildPreloader(context);
		if(execute) execute(context);
	}
	
	public void execute(DalmeriaActivity context) {
		// Each call builds a new task and replaces mTask, so a task from an earlier call keeps
		// running unless cancel() was called first.
		getTask(context).execute(context, mTimeout);
	}
	
	/**
	 * Shows a generic network error.
	 *  
	 * @param context
	 */
	protected void showNetworkError(Context context, Exception exception) {
		
		if(!useFullLayout()) {
			showQuickErrorMessage(context, getNetworkErrorMessage());
		} else {
			getPreloaderWrapper().setVisibility(View.GONE);
			getErrorTextView().setText(getNetworkErrorMessage());
			getErrorImageView().setImageResource(getNetworkErrorIcon());
			getErrorWrapper().setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows a generic no network error. 
	 * 
	 * @param context
	 */
	protected void showNoNetwork(Context context) {
		if(!useFullLayout()) {
			showQuickErrorMessage(context, getNoNetworkMessage());
		} else {
			getErrorTextView().setText(getNoNetworkMessage());
			getErrorImageView().setImageResource(getNoNetworkIcon());
			getErrorWrapper().setVisibility(View.VISIBLE);
			getPreloaderWrapper().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows a generic network timeout error.
	 * 
	 * @param context
	 */
	protected void showNetworkTimeout(Context context) {
		if(!useFullLayout()) {
			showQuickErrorMessage(context, getNetworkTimeoutMessage());
		} else {
			getErrorTextView().setText(getNetworkTimeoutMessage());
			getErrorImageView().setImageResource(getNetworkTimeoutIcon());
			getErrorWrapper().setVisibility(View.VISIBLE);
			getPreloaderWrapper().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the loading indicator.
	 * 
	 * @param context
	 */
	protected void showPreloader(Context context) {
		if(!useFullLayout()) {
			showQuickErrorMessage(context, getNetworkTimeoutMessage());
		} else {
			getErrorWrapper().setVisibility(View.GONE);
			getPreloaderWrapper().setVisibility(View.VISIBLE);
			onPreloaderShown(getPreloaderWrapper());	
		}
	}
	
	/**
	 * Hides the loading indicator.
	 * @param context
	 */
	protected void hide(DalmeriaActivity context) {
		if(useFullLayout()) {
			context.animateOut(getErrorWrapper(), android.R.anim.fade_out);
			context.animateOut(getPreloaderWrapper(), android.R.anim.fade_out);
			onPreloaderHidden(getPreloaderWrapper());
		}	
	}
	
	private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context) {
		// Every outcome clears mTask, so a non-null mTask means a started task that has not yet
		// finished or been cancelled.
		return mTask = new RemoteAsyncTask<RESULT>() {

			
			/**
			 * If {@link MasterLoader#onPreExecute} returns false, a loading indicator is shown.
			 */
			@Override
			protected void onPreExecute() {
				if(!MasterLoader.this.onPreExecute()) {
					// In toast mode, loading is shown as a cancelable dialog tied to this task.
					if(!useFullLayout()) setProgress(context.showCancelableDialog(getTask(), context.getString(getLoadingMessage())));
					else showPreloader(context);
				}
			}
			
			@Override
			protected RESULT doInBackground() throws Exception {
				return MasterLoader.this.doInBackground();
			}
	
			/**
			 * Cancels the {@link MasterLoader} task. Will call {@link DalmeriaActivity#finish()}
			 * if no layout is defined.
			 */
			@Override
			protected void onCancelled() {
				MasterLoader.this.mTask = null;
				if(mLayoutDefinition == null) context.finish();
			}
			
			/**
			 * Hides the loading indicator and calls {@link MasterLoader#onSuccess(Object)}
			 */
			@Override
			protected void onSuccess(RESULT result) {
				
				// The loader fades out first, and mTask is cleared before onSuccess() runs, so
				// onSuccess() may start a new request.
				hide(context);
				MasterLoader.this.mTask = null;
				
				MasterLoader.this.onSuccess(result);
			}
	
			/**
			 * Shows the no network indicator.
			 */
			@Override
			protected void onError_NoNetwork() {
				showNoNetwork(context);
				MasterLoader.this.mTask = null;
			}
	
			/**
			 * Shows the network timeout indicator.
			 */		
			@Override
			protected void onError_NetworkTimeout() {
				showNetworkTimeout(context);
				MasterLoader.this.mTask = null;
			}
			
			/**
			 * Shows the network error indicator.
			 */
			@Override
			protected void onError_Other(Exception e) {
				showNetworkError(context, e);
				MasterLoader.this.mTask = null;
			}
			
			@Override
			protected boolean requiresNetworkConnection() {
				return MasterLoader.this.requiresNetworkConnection();
			}
		};
	}
	
	/**
	 * States if this network request requires a network connection.
	 * If false, the request will allow execution without a network connection, and this
	 * will never result in no network.
	 */
	protected boolean requiresNetworkConnection() {
		return true;
	}
	
	private View buildPreloader(final DalmeriaActivity context) {
	
		final ViewGroup wrapper = getTargetLayout();
		// hasPreloader() lets a subclass supply an existing layout. The default returns its
		// argument, so with mLayout still null the layout is inflated into the target layout.
		if((mLayout = hasPreloader(mLayout)) == null) {
			mLayout = context.inflate(getLayout(), wrapper);
			// Called again with the inflated layout; its return value is ignored here.
			hasPreloader(mLayout);
		}
		
		// Clicking the error retries the request
		getErrorWrapper().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retrying builds a fresh task. If a connection is required and missing, only a
				// toast is shown and the error stays visible.
				if(requiresNetworkConnection() && !Global.hasNetworkConnection(context)) {
					context.showToast(getNoNetworkMessage(), false);
				} else {
					getTask(context).execute(context, mTimeout);
				}
			}
		});
		
		// Consumes clicks on the preloader
		getPreloaderWrapper().setOnClickListener(new View.OnClickListener() {
			// An empty listener consumes clicks so they do not reach the views under the
			// preloader.
			public void onClick(View wrapper) {}
		});
		
		showPreloader(context);
		
		return mLayout;
	}

	public View hasPreloader(View preloader) {
		return preloader;
	}
	
	public View getPreoaderLayout() {
		return mLayout;
	}
	
	/**
	 * Stops any running task.
	 */
	public void cancel() {
		// cancel(false) lets a running doInBackground() finish. mTask is cleared even if no task
		// was running.
		if(mTask != null && mTask.getTask() != null && !mTask.getTask().isCancelled()) {
			mTask.cancel(false);
		}
		
		mTask = null;
	}
	
	/**
	 * Called when the preloader is hidden by {@link #hide(DalmeriaActivity)}.
	 * 
	 * @param preloaderWrapper
	 */
	public void onPreloaderHidden(View preloaderWrapper) {}
	
	/**
	 * Called when the preloader is shown by {@link #showPreloader(Context)}.
	 * 
	 * @param wrapper
	 */
	public void onPreloaderShown(View wrapper) {}
	
	/**
	 * Return true to skip showing the loading indicator.
	 */
	public abstract boolean onPreExecute();
	
	/**
	 * Define if a full loader should be used that replaces the current view (true).
	 * Or if a simple recoverable Toast is used.
	 */
	protected abstract boolean useFullLayout();
	protected abstract void showQuickErrorMessage(Context context, int message);
	
	protected abstract LayoutDefinition defineLayout();
	
	public abstract RESULT doInBackground() throws Exception;
	public abstract void onSuccess(RESULT result);
	
	/**
	 * These getters require a non-null layout definition. The view getters also require mLayout,
	 * which exists only after buildPreloader().
	 */
	public ViewGroup getTargetLayout() { return mLayoutDefinition.mTargetLayout; }
	public int getLoadingMessage() { return mLayoutDefinition.mLoadingMessage; }
	public int getLayout() { return mLayoutDefinition.mLayout; }
	public View getPreloaderWrapper() { return mPreloaderWrapper == null ? mPreloaderWrapper = mLayout.findViewById(mLayoutDefinition.mPreloaderWrapper) : mPreloaderWrapper; }
	public View getErrorWrapper() { return mLayout.findViewById(mLayoutDefinition.mErrorWrapper); }
	public ImageView getErrorImageView() { return (ImageView) mLayout.findViewById(mLayoutDefinition.mErrorImageView); }
	public TextView getErrorTextView() { return (TextView) mLayout.findViewById(mLayoutDefinition.mErrorTextView); }
	public int getNoNetworkIcon() { return mLayoutDefinition.mNoNetworkIcon; }
	public int getNoNetworkMessage() { return mLayoutDefinition.mNoNetworkMessage; }
	public int getNetworkErrorIcon() { return mLayoutDefinition.mNetworkErrorIcon; }
	public int getNetworkErrorMessage() { return mLayoutDefinition.mNetworkErrorMessage; }
	public int getNetworkTimeoutIcon() { return mLayoutDefinition.mNetworkTimeoutIcon; }
	public int getNetworkTimeoutMessage() { return mLayoutDefinition.mNetworkTimeoutMessage; }
	
	/**
	 * Non-static inner class, so an instance needs an enclosing MasterLoader, as inside
	 * defineLayout().
	 */
	public class LayoutDefinition {
		private final ViewGroup mTargetLayout;
		private final int mLoadingMessage;
		private final int mLayout;
		private final int mPreloaderWrapper;
		private final int mErrorWrapper;
		private final int mErrorImageView;
		private final int mErrorTextView;
		private final int mNoNetworkIcon;
		private final int mNoNetworkMessage;
		private final int mNetworkErrorIcon;
		private final int mNetworkErrorMessage;
		private final int mNetworkTimeoutIcon;
		private final int mNetworkTimeoutMessage;
		
		/**
		 * Defines the layout, id's for the master loader
		 * 
		 * @param targetLayout					View that may be overriden when showing the preloader
		 * @param loadingMessage				String that is displayed while loading
		 * @param layout						Layout of the master loader
		 * @param preloaderWrapper				Container of the loading indicator
		 * @param errorWrapper					Container of the error messsage 
		 * @param errorImageView				ImageView of the icon/image in the error wrapper
		 * @param errorTextView					TextView of the error message in the error wrapper
		 * @param noNetworkIcon					Image used for no network connection error
		 * @param noNetworkMessage 	            Message showed on no network error
		 * @param networkErrorIcon 				Image used for network connection error
		 * @param networkErrorMessage			Message used for network connection error
		 * @param networkTimeoutIcon			Image used for network connection timeout
		 * @param networkTimeoutMessage			Message used for network connection timeout
		 */
		public LayoutDefinition(ViewGroup targetLayout, int loadingMessage, int layout, int preloaderWrapper, int errorWrapper, int errorImageView, int errorTextView, int noNetworkIcon, int noNetworkMessage, int networkErrorIcon, int networkErrorMessage, int networkTimeoutIcon, int networkTimeoutMessage) {
			mTargetLayout = targetLayout;
			mLoadingMessage = loadingMessage;
			mLayout = layout;
			mPreloaderWrapper = preloaderWrapper;
			mErrorWrapper = errorWrapper;
			mErrorImageView = errorImageView;
			mErrorTextView = errorTextView;
			mNoNetworkIcon = noNetworkIcon;
			mNoNetworkMessage = noNetworkMessage;
			mNetworkErrorIcon = networkErrorIcon;
			mNetworkErrorMessage = networkErrorMessage;
			mNetworkTimeoutIcon = networkTimeoutIcon;
			mNetworkTimeoutMessage = networkTimeoutMessage;
		}
	}
}
