/*
 * Runs the subclass's doInBackground on a RemoteAsyncTask and passes the result to onSuccess,
 * optionally showing a cancelable "please wait" dialog meanwhile. A constructor can start the work
 * at once; otherwise the caller calls execute. A subclass can override onInstant to skip the task
 * altogether, and failures become toasts on the given activity.
 */
package com.pellaria.chrysler;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteAsyncTask;

public abstract class PleaseWait<RESULT> {

    /**
     * Read in onPreExecute, so it must be set before the task starts; the three-argument
     * constructor sets it before executing.
     */
    boolean mShowProgress = true;

    /**
     * With execute true the task starts inside this constructor, before a subclass's own field
     * initializers and constructor body have run.
     */
    public PleaseWait(final DalmeriaActivity context, final boolean execute) {
        if (execute) {
            execute(context);
        }
    }

    public PleaseWait(final DalmeriaActivity context, final boolean execute, final boolean showProgress) {
        mShowProgress = showProgress;
        if (execute) {
            execute(context);
        }
    }

    public PleaseWait(final DalmeriaActivity context) {
        this(context, false);
    }

    private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity context) {
        return new RemoteAsyncTask<RESULT>() {

            @Override
            protected void onPreExecute() {
                if (mShowProgress) {
                    setProgressDialog(context.showCancelableDialog(getTask(), context.getString(R.string.please_wait)));
                }
            }

            @Override
            protected RESULT doInBackground() throws Exception {
                return PleaseWait.this.doInBackground();
            }

            @Override
            protected void onSuccess(final RESULT result) {
                // An exception thrown by the subclass onSuccess is shown as the generic
                // network-error toast and printed, not rethrown.
                try {
                    PleaseWait.this.onSuccess(result);
                } catch (Exception ex) {
                    onError_Other(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onError_NoNetwork() {
                context.showToast(R.string.network_connection_is_not_available);
            }

            @Override
            protected void onError_NetworkTimeout() {
                context.showToast(R.string.network_error_occurred);
            }

            @Override
            protected void onError_Other(final Exception exception) {
                context.showToast(R.string.network_error_occurred);
            }
        };
    }

    public void execute(final DalmeriaActivity context) {
        // When onInstant returns true, no task is created and this path never calls onSuccess.
        if (!onInstant(context)) {
            getTask(context).execute(context, Config.getInt(R.integer._network_timeout, context));
        }
    }

    protected boolean onInstant(final DalmeriaActivity context) {
        return false;
    }

    public abstract RESULT doInBackground() throws Exception;

    public abstract void onSuccess(RESULT result);

}
