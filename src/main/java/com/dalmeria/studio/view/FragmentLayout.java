package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

/**
 * Hosts a fragment whose class is named by this view's tag. It registers itself with an
 * DalmeriaActivity after inflation.
 */
public class FragmentLayout extends RelativeLayout {

	DalmeriaFragment<?> mAttachedFragment;

	Object[] mData = null;

	public FragmentLayout(Context context) {
		super(context);
	}

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getContext() instanceof DalmeriaActivity) {
			((DalmeriaActivity) getContext()).addFragmentLayout(this);
		}
	}
	
	/**
	 * The fragment is created only once, using a public no-arg constructor. setData must come
	 * before this call to reach the fragment. On failure the error is printed and the fragment
	 * stays null, so a later call retries.
	 */
	public void onReady () {
		
		if (mAttachedFragment==null) {
			try {
				// The view's tag holds the fully qualified fragment class name
				Class<?> theClass = Class.forName(this.getTag().toString());
				mAttachedFragment = (DalmeriaFragment<?>) theClass.newInstance();
				if (mData!=null) mAttachedFragment.setData(mData);
				((DalmeriaActivity)getContext()).inflateFragment( mAttachedFragment, this.getId());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public DalmeriaFragment<?> getFragment () {
		return mAttachedFragment;
	}

	public void setData (Object... data) {
		mData = data;
	}
	
}
