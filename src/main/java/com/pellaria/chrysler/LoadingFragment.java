/*
 * Stacks the subclass layout and a preloader in one FrameLayout. On first resume it runs the
 * subclass's doInBackground on a RemoteAsyncTask, with the network timeout read from an integer
 * resource, and hands the result to onSuccess. onDestroy cancels that task. onResume also watches
 * the followed categories stored by User, for four specific subclasses only, and asks the activity
 * to refresh when they change.
 */
package com.pellaria.chrysler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pellaria.chrysler.benefits.CategoriesIndex;
import com.pellaria.chrysler.benefits.CategoriesSearchFrag;
import com.pellaria.chrysler.map.NearMeFrag;
import com.pellaria.chrysler.start.StartFragment;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Shows a preloader over the subclass layout until doInBackground succeeds, and a toast when it
 * fails.
 */
public abstract class LoadingFragment<RESULT, ACTIVITY extends DalmeriaActivity> extends DalmeriaFragment<ACTIVITY> {

    /**
     * Assigned only in onFirstResume, so it is null until the first resume.
     */
    private RemoteAsyncTask<RESULT> mLoader;
    private ViewGroup mView;

    /**
     * Followed-categories string captured on the first qualifying onResume and compared with the
     * stored value on later resumes.
     */
    String mSelectedCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new FrameLayout(getActivity());
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The subclass layout is inflated first so it is child 0 and the preloader sits on top;
        // getChildAt(0) here and in onSuccess depends on this order.
        inflater.inflate(defineLayout(), mView);
        inflater.inflate(R.layout.z__preloader, mView);
        mView.getChildAt(0).setVisibility(View.GONE);
        return mView;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // Created once per fragment instance, because onFirstResume only runs on the first resume.
        mLoader = new RemoteAsyncTask<RESULT>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected RESULT doInBackground() throws Exception {
                return LoadingFragment.this.doInBackground();
            }

            @Override
            protected void onSuccess(RESULT result) {
                // The content is revealed before the subclass onSuccess runs. On error a toast
                // says so; on error or cancel the preloader stays and onSuccess is never called.
                getAppActivity().animateOut(findViewById(R.id.preloader), R.anim.preloader_out);
                getAppActivity().animateIn(mView.getChildAt(0), R.anim.frag_in);
                LoadingFragment.this.onSuccess(result);
            }

            @Override
            protected void onCancelled() {

            }

            @Override
            protected void onError_Other(final Exception exception) {
                getAppActivity().showToast(R.string.network_error_occurred);
            }

            @Override
            protected void onError_NoNetwork() {
                getAppActivity().showToast(R.string.network_connection_is_not_available);
            }

            @Override
            protected void onError_NetworkTimeout() {
                getAppActivity().showToast(R.string.network_error_occurred);
            }
        }.execute(getActivity(), Config.getInt(R.integer._network_timeout, getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the fragment is destroyed before its first resume, mLoader is null and the
            // resulting exception is caught here along with any other failure of cancel.
            mLoader.cancel(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        // Only these four subclasses track category changes; all others go straight to
        // super.onResume.
        if(this instanceof CategoriesSearchFrag || this instanceof NearMeFrag || this instanceof CategoriesIndex || this instanceof StartFragment) {
            // On the first pass the value is captured, so the comparison below is equal and no
            // refresh happens; a later pass refreshes if the stored categories differ from this
            // captured value.
            if (mSelectedCategories == null)
                mSelectedCategories = User.getFallowingCategories((AppActivity) getAppActivity());

            if (!mSelectedCategories.equals(User.getFallowingCategories((AppActivity) getAppActivity()))) {
                getAppActivity().refresh();
            }
        }
        super.onResume();

    }

    public interface TryAgainListener {
        void tryAgain();
    }

    /**
     * Called from the task's doInBackground; a thrown exception leads to one of the error toasts,
     * and onSuccess is then not called.
     */
    public abstract RESULT doInBackground() throws Exception;

    /**
     * Layout resource inflated as child 0, under the preloader.
     */
    public abstract int defineLayout();

    /**
     * Called after the preloader animates out and the content animates in.
     */
    public abstract void onSuccess(RESULT result);

}
