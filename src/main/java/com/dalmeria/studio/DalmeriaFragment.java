package com.dalmeria.studio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Represents a hierarchical view section within an activity. 
 * 
 */
public class DalmeriaFragment<ACTIVITY extends DalmeriaActivity> extends Fragment {
	/**
	 * These keys hold the getData() argument values and their classes as two parallel lists, in
	 * the order passed to setData().
	 */
	private static final String ARGUMENTS_BUNDLE = "__arguments";
	private static final String ARGUMENTS_TYPES = "__argument_types";
	private static final String GET_DATA_METHOD = "getData";
	private Bundle mSavedInstanceState;
	private boolean mFirst = true;
	View mView;
	private boolean mDestroyed = false;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Once the first resume has been handled, useFirstResume() decides whether this resume
		// counts as first again. The default returns false, so onFirstResume() runs once per
		// instance until onDestroy().
		mFirst = !mFirst ? useFirstResume() : mFirst;
		
		if(mFirst) {
			mFirst = false;
			// Without a view the fragment pops the back stack at once and skips onFirstResume().
			if(getView() == null) {
				finish();
				return;
			}
			onFirstResume();
		}
	}
	
	/**
	 * Return true if the next resume should be handled as the first.
	 * 
	 * @return
	 */
	protected boolean useFirstResume() {
		return mFirst;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Resetting the flag makes onFirstResume() run again if this instance is shown after
		// destruction. mDestroyed is never cleared.
		mFirst = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		return mView = super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public View getView() {
		View view = super.getView();
		
		// Falls back to the view kept from onCreateView() while the framework reports none.
		if(view == null) {
			return mView;
		}
		
		return view;
	}
	
	@SuppressWarnings("unchecked")
	public ACTIVITY getAppActivity() {
		// ACTIVITY erases to DalmeriaActivity, so this cast only checks that type. A host of
		// another DalmeriaActivity subclass fails where the result is used as ACTIVITY.
		return (ACTIVITY)getActivity();
	}
	
	/**
	 * SetData can be used forward the given arguments to the getData() method.
	 * 
	 * @param data 	An array of arguments that may be passed forward the getData method
	 * @return
	 */
	public final DalmeriaFragment<ACTIVITY> setData(Object... data) {
		
		ArrayList<Object> arguments = new ArrayList<Object>();
		ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();
		
		for(int i = 0; i < data.length; i++) {
			Object arg = data[i];
			// Each value is recorded under the listed class, not its runtime class. For example, a
			// subclass of Record is recorded as Record, so getData() must declare exactly these
			// boxed types.
			Class<?> type = null;
			if(arg instanceof String) {
				type = String.class;
			} else if(arg instanceof Integer) {
				type = Integer.class;
			} else if(arg instanceof Double) {
				type = Double.class;
			} else if(arg instanceof Float) {
				type = Float.class;
			} else if(arg instanceof Long) {
				type = Long.class;					
			} else if(arg instanceof Boolean) {
				type = Boolean.class;
			} else if(arg instanceof Record) {
				type = Record.class;
			} else if(arg instanceof RecordSet) {
				type = RecordSet.class;
			} else if(arg instanceof ImageRecord) {
				type = ImageRecord.class;
			} else {
				// An unsupported type logs a stack trace and returns without setting any
				// arguments, so the earlier values are dropped as well.
				try {
					throw new IOException("Arugment type not supported: " + arg.getClass().getName());
				} catch (IOException e) {
					e.printStackTrace();
					return this;
				}
			}
			
			arguments.add(arg);
			argTypes.add(type);
		}
		
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARGUMENTS_TYPES, argTypes);
		bundle.putSerializable(ARGUMENTS_BUNDLE, arguments.toArray());
		
		super.setArguments(bundle);
		
		return this;
	}
	
	public void getData() {}
	
	// Adds view instances to the model
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		getAppActivity().addFragment(this);
	}
	
	// Removes view from the model
	@Override
	public void onDetach() {
		super.onDetach();
		
		getAppActivity().removeFragment(this);
	}

	// Injects the getData method with the arguments
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments take precedence. The saved state is only read when none were set, and then
		// holds the keys copied in onSaveInstanceState().
		mSavedInstanceState = getArguments() != null ? getArguments() : savedInstanceState;

		if(mSavedInstanceState != null && mSavedInstanceState.getSerializable(ARGUMENTS_TYPES) != null) {
			try {
				// getMethod() matches only public methods with exactly these parameter classes, so
				// getData(int) is not found for an Integer argument.
				final Method getData = getClass().getMethod(GET_DATA_METHOD, ((ArrayList<?>) mSavedInstanceState.getSerializable(ARGUMENTS_TYPES)).toArray(new Class[0]));
				getData.invoke((Object) this, (Object[]) mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE));
			} catch (Exception e) {
				
				// The name search only picks the log message: a getData with any signature counts
				// as found.
				boolean found = false; 
				Method[] methods = getClass().getMethods();
				
				for(Method method : methods) {
					found = method.getName().equals(GET_DATA_METHOD);
					if(found) break;
				}
				
				try {
					if(!found) {
						Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::"+GET_DATA_METHOD+" does not exist!");
					} else {
						Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::"+GET_DATA_METHOD+" does exist, but cannot be invoked.");
						Log.e("DalmeriaActivity", "Supplied arguments: " + ((Object[]) mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE)).toString() + ", make sure they are correct. NOTE: Integer != int"); 
					}	
				} catch (Exception x) {
					x.printStackTrace();
				}
				e.printStackTrace();
			}
		}
	}

	// Add the arguments to the saved instance state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null && mSavedInstanceState != null) {
			// Copies the argument keys so getData() can be invoked again from the saved state.
			outState.putAll(mSavedInstanceState);
		}
		super.onSaveInstanceState(outState);
	}
	
	public void triggerAction(Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		getAppActivity().startActivity(getAppActivity().actionIntent(activity, actionName, arguments));
	}
	
	public void triggerActionForResult(Class<? extends DalmeriaActivity> activity, String actionName, int requestCode, Object... arguments) {
		startActivityForResult(getAppActivity().actionIntent(activity, actionName, arguments), requestCode);
	}
	
	public View.OnClickListener triggerActionOnClick(final Class<? extends DalmeriaActivity> activity, final String actionName, final Object ... arguments) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				getAppActivity().triggerAction(activity, actionName, arguments);
			}
		};
	}
	
	/**
	 * Finishes, eg handles pressing back on the view.	
	 */
	protected void finish() {
		if(getFragmentManager() != null) {
			getFragmentManager().popBackStackImmediate();	
		}
	}
	
	/**
	 * Returns the view associated with this fragment, with id findViewById(int)
	 * 
	 * @param viewId The id of the view to look for
	 * @return			The found view, null if not found
	 */
	protected View findViewById(int viewId) {
		return getView().findViewById(viewId);
	}
	
	/**
	 * Called as soon as getView() is available.
	 */
	protected void onFirstResume() {}
	
	public boolean isDestoyed() {
		return mDestroyed;
	}
	
	protected void debug(Object object) {
		getAppActivity().debug(object);
	}
}
