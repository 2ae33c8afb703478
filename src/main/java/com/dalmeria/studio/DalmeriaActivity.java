package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.FragmentLayout;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Dalmeria-specific activity class to extend.
 * Basic layout functionality similar to DalmeriaFragment is supported.
 */
public abstract class DalmeriaActivity extends FragmentActivity {
	protected String TAG = "DalmeriaActitity"; // Overwrite in extending classes!

	/**
	 * Receives the built intent before it is started, so extras or flags can be added.
	 */
	public static interface OnIntentCreatedListener {
		public void onIntentCreated(Intent i);
	}

	public String GLOBAL_WEBVIEW_STYLE = "";

	/**
	 * Record keys map to view tags with this prefix. For example, key "name" matches a view tagged
	 * "+name".
	 */
	private static final String TAG_PREFIX = "+";
	/**
	 * Action "open" is dispatched to a method named "__open".
	 */
	private static final String ACTION_PREFIX = "__";

	// List of actions that must be revalidated.
	private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();
	/**
	 * Static, so it is shared by every activity in the process. It is only ever set to true here.
	 */
	private static boolean mRevalidateAll = false;

	/**
	 * Incremented each time any activity runs its action. Lower values belong to actions that ran
	 * earlier.
	 */
	private static int depthTotal = 0; // Used to track activities when jumping back
	/**
	 * Activities whose depthCurrent is below this value re-run their action on resume when
	 * flagged.
	 */
	private static int depthToRevalidate = 0; // Level of activity below which to revalidate

	private String mName = null;

	protected String mActivity = null;
	protected String mAction = null;
	protected Object[] mActionArguments = null;
	protected Method mActionMethod = null;

	private int depthCurrent = 0; // Current activity level
	/**
	 * When true, onResume neither parses nor runs the intent's action, but onAlways still runs.
	 */
	protected boolean mSkipTriggerAction = false;
	private boolean mIsResumed = false;
	private boolean mFirstResume = true;
	protected boolean mFinished = false;
	protected String mActionDetails = "";
	
	// Layout specific ivars
	private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();

	protected Integer layout = null;
	protected Integer layoutParent = null;
	protected Intent mIntent;
	// The layout listener that setSoftKeyboardStateListener added last, removed again on null
	private ViewTreeObserver.OnGlobalLayoutListener mSoftKeyboardLayoutListener = null;
	
	public boolean isFirstActivity = false;

	// Be sure to overwrite this method in your subclassed activities
	abstract protected void startApplication();
	
	// Executes before the action is called
	abstract protected void beforeAction();
	
	// Executes after the action was called
	abstract protected void afterAction();
	
	// Executes regardless if the action was called or not
	abstract protected void onAlways();
	
	/**
	 * While set, each activity that resumes finishes, except the one flagged isFirstActivity,
	 * which clears the flag.
	 */
	protected static boolean resetApplication = false;
	/**
	 * Static, so only the first activity to call requestExitConfirmation while it is clear takes
	 * the text. It is cleared by that activity's finish or by resetConfirmExitTextSet.
	 */
	private static boolean confirmExitTextSet = false;
	
	private String confirmExitText = null;
	/**
	 * True for 2000 ms after a back press shows the confirmation toast. A second press within that
	 * time exits.
	 */
	private boolean confirmedExit = false;
	
	public final ArrayList<DalmeriaFragment<? extends DalmeriaActivity>> mFragmentStack = new ArrayList<DalmeriaFragment<? extends DalmeriaActivity>>();
	public final ArrayList<FragmentLayout> mFragmentLayouts = new ArrayList<FragmentLayout>();
			
	/**
	 * When the target is this activity's own class, the intent is sent to Dispatcher. The
	 * "_activity" extra and the method check still use the requested class.
	 */
	public Intent actionIntent(Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		// Map child activities to Dispatcher
		Class<?> c = activity.equals(getClass()) ? Dispatcher.class : activity;
		return actionLaunch(new Intent(this, c), activity, actionName, arguments);
	}

	/**
	 * Unlike the instance version, this never maps to Dispatcher.
	 */
	public static Intent actionIntent(Context context, Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		return actionLaunch(new Intent(context, activity), activity, actionName, arguments);
	}

	/**
	 * Encodes the arguments as extras "_argument-0", "_argument-1" and so on, plus "_action",
	 * "_arguments" (the count) and "_activity". Only the listed boxed types, Record, RecordSet and
	 * ImageRecord are accepted. A null argument is rejected as "<unknown>". On any failure the
	 * error is logged and the intent is still returned, but without "_action", so the target runs
	 * no action.
	 */
	private static Intent actionLaunch(Intent intent, Class<?> activity, String actionName, Object... arguments) {
		ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();
		int i = 0;

		try {
			Class<?> t;

			// Construct extras map and associate the types.
			for (Object o : arguments) {
				if (o instanceof String) {
					intent.putExtra("_argument-" + i, (String) o);
					t = String.class;
				} else if (o instanceof Integer) {
					intent.putExtra("_argument-" + i, (Integer) o);
					t = Integer.class;
				} else if (o instanceof Double) {
					intent.putExtra("_argument-" + i, (Double) o);
					t = Double.class;
				} else if (o instanceof Float) {
					intent.putExtra("_argument-" + i, (Float) o);
					t = Float.class;
				} else if (o instanceof Long) {
					intent.putExtra("_argument-" + i, (Long) o);
					t = Long.class;
				} else if (o instanceof Boolean) {
					intent.putExtra("_argument-" + i, (Boolean) o);
					t = Boolean.class;
				} else if (o instanceof Record) {
					intent.putExtra("_argument-" + i, (Record) o);
					t = Record.class;
				} else if (o instanceof RecordSet) {
					intent.putExtra("_argument-" + i, (RecordSet) o);
					t = RecordSet.class;
				} else if (o instanceof ImageRecord) {
					intent.putExtra("_argument-" + i, (ImageRecord) o);
					t = ImageRecord.class;
				} else {
					String className = "<unknown>";
					try {
						className = o.getClass().getName();
					} catch (Exception e) {
						e.printStackTrace();
					}
					throw new IOException("Arugment type not supported: " + className);
				}

				argTypes.add(t);
				i++;
			}

			// Verify the method exists
			activity.getDeclaredMethod(ACTION_PREFIX + actionName, argTypes.toArray(new Class[0]));

			intent.putExtra("_action", actionName);
			intent.putExtra("_arguments", i);
			intent.putExtra("_activity", activity.getCanonicalName());

		} catch (IOException e) {
			debugIntentError(activity, actionName, argTypes, e);

		} catch (SecurityException e) {
			debugIntentError(activity, actionName, argTypes, e);

		} catch (NoSuchMethodException e) {
			debugIntentError(activity, actionName, argTypes, e);
		}

		return intent;
	}

	private static void debugIntentError(Class<?> activity, String actionName, ArrayList<Class<?>> argTypes, Exception e) {
		Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::" + ACTION_PREFIX + actionName);

		boolean methodExists = false;

		for(Method m : activity.getMethods()) {
			methodExists = m.getName().equals(ACTION_PREFIX + actionName);
			if(methodExists)
				break;
		}

		if(!methodExists) {
			Log.e("DalmeriaActivity", "Method " + activity.getName() + "::" + ACTION_PREFIX + actionName + " does not exist!");
		} else {
			Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX + actionName + " does exist, but make sure it is public and included in manifest.");
			Log.e("DalmeriaActivity", "Supplied arguments: " + argTypes.toString() + ", make sure they are correct. NOTE: Integer != int");
		}

		e.printStackTrace();
	}

	/**
	 * Sets the value of a view depending on its type.
	 * @param item View element
	 * @param value Actually value, can be String, Integer, or view-specific object.
	 * @return True when something was set
	 * @throws java.io.IOException
	 */
	@SuppressWarnings("deprecation")
	public boolean setViewItemValue(View item, Object value) throws IOException {
		boolean valid = true;

		if(item == null) {
			return false;
		}

		String s = "";
		if (value != null) {
			if (value instanceof Integer)
				s = Integer.toString((Integer) value);
			else
				s = value.toString();
		}

		// CheckBox is a TextView subclass, so it must be tested before the TextView branch. Only
		// the strings "0", "false", "1" and "true" change its state. Any other value, including a
		// Boolean or Integer, leaves it as is.
		if (item instanceof CheckBox) {
			if(value.equals("0") || value.equals("false"))
				((CheckBox) item).setChecked(false);
			else if(value.equals("1") || value.equals("true"))
				((CheckBox) item).setChecked(true);
		} else if (item instanceof TextView) {
			if (value instanceof Spannable) {
				((TextView) item).setText((Spannable) value);
			} else {
				((TextView) item).setText(s);
			}
			valid = !s.equals("");
		} else if (item instanceof WebView) {
			// With a global style set, s is never empty here, so an empty value still reports
			// true.
			if(!GLOBAL_WEBVIEW_STYLE.equals("")) {
				s = "<style>" + GLOBAL_WEBVIEW_STYLE + "</style>" + s;
			}
			((WebView) item).loadDataWithBaseURL("", s, "text/html", "UTF-8", "");

			((WebView) item).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			((WebView) item).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			((WebView) item).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			((WebView) item).getSettings().setSupportZoom(false);

			if(Build.VERSION.SDK_INT >= 11) {
				((WebView) item).setBackgroundColor(0x01000000);
			} else{
				((WebView) item).setBackgroundColor(Color.TRANSPARENT);
			}

			valid = !s.equals("");
		} else if (item instanceof DatePicker) {
			// Expects "year-month-day" with numeric parts and months from 1. Any other format
			// throws, and applyRecordOnLayout logs that field and skips it.
			String[] tmp = s.split("\\-", 3);
			((DatePicker) item).updateDate(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]) - 1, Integer.parseInt(tmp[2]));
		} else if (item instanceof ImageView) {

			if(value instanceof Uri) {
				((ImageView) item).setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), (Uri) value));

			} else if (value instanceof String) {
				RemoteContent.readImage(this, (ImageView) item, (String) value, getResources().getIdentifier("empty", "drawable", getPackageName()));
			} else if (value instanceof ImageRecord) {
				return ((ImageRecord) value).showImage((ImageView) item);
			} else if (value instanceof Integer) {
				((ImageView) item).setImageResource((Integer) value);
			} else if (value instanceof Bitmap) {
				((ImageView) item).setImageBitmap((Bitmap) value);
				// Reports false, so applyRecordOnLayout leaves this view's visibility unchanged.
				valid = false;
			} else if(value instanceof byte[]) {
				// Decode off the main thread, as nine-patch when the chunk allows it
				new AsyncTask<Object,Integer,Drawable>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected Drawable doInBackground(Object... params) {
						// Bytes that do not decode make bmp null. The exception is caught, null is
						// returned, and the current image stays.
						try {
							byte[] byteArray = (byte[]) params[0];
							Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
							byte[] chunk = bmp.getNinePatchChunk();

							if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
								return new NinePatchDrawable(getResources(), bmp, chunk, new Rect(), null);

							} else {
								return new BitmapDrawable(getResources(), bmp);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Drawable result) {
						if(result != null) {
							((ImageView) item).setImageDrawable(result);
						}
					}
				}.execute(value);
			} else {
				valid = false;
			}

		} else {
			valid = false;
		}

		return valid;
	}

	public void applyRecordOnLayout(Record record, View layout) {
		applyRecordOnLayout(record, layout, null);
	}

	/**
	 * Places all items from the record in the layout/view
	 *
	 * @param record Record with fields
	 * @param layout Layout to show fields in, or null to use current root view
	 * @param prefix Prefix for keys in record
	 */
	public void applyRecordOnLayout(Record record, View layout, String prefix) {

		if(record == null) {
			return;
		}

		// Fall back to current view if no override layout is set.
		View root;

		if(prefix == null)
			prefix = "";
		else
			prefix += ".";

		if(layout != null) {
			root = layout;
		} else {
			root = this.getWindow().getDecorView();
		}

		ViewHolder viewHolder = ViewHolder.getViewHolder(root);

		for(Map.Entry<String, Object> field : record.entrySet()) {
			// Nested records are flattened with dotted keys. For example, {"user": {"name": ...}}
			// fills the view tagged "+user.name".
			final String key = prefix + field.getKey();
			Object value = field.getValue();

			try {
				if (value instanceof Record) {
					// The original layout argument is passed on, so the nested call resolves the
					// same root.
					applyRecordOnLayout((Record) value, layout, key);
					continue;
				}

				View item;

				// View holder found
				if(viewHolder != null && viewHolder.containsKey(key)) {
					item = viewHolder.get(key);
					if(setViewItemValue(item, value)) {
						item.setVisibility(View.VISIBLE);
					}

					continue;
				}

				// Try by tags
				item = root.findViewWithTag(TAG_PREFIX + key);
				// Views found by tag are cached in the holder both by key and by id string, so
				// later calls on the same root skip the tag search.
				if (item != null) {
					if(setViewItemValue(item, value)) {
						item.setVisibility(View.VISIBLE);
					}

					if(viewHolder != null) {
						// Store by tag
						viewHolder.put(key, item);

						// Store by ID
						viewHolder.put(item.getId() + "", item);
					}
				}

			} catch (Exception e) {
				// A failing field is logged and the remaining fields are still applied.
				Log.e("DalmeriaActivity", "On field `" + key + "` - " + e.toString() + ": " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void finish() {
		mFinished = true;

		if(confirmExitText != null) {
			confirmExitText = null;
			confirmExitTextSet = false;
		}

		super.finish();
	}

	public void finish(int text) {
		final String message = getResources().getString(text);
		finish(message);
	}

	protected void finish(String text) {
		if(text != null) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}

		finish();
	}
	
	public boolean requestExitConfirmation(int text) {
		return requestExitConfirmation(getString(text));
	}
	
	/**
	 * isFirstActivity is saved into the intent in onPause and restored in onResume, so it survives
	 * recreation.
	 */
	public boolean requestExitConfirmation(String text) {
		if(!confirmExitTextSet) {
			isFirstActivity = true;
			confirmExitText = text;
			confirmExitTextSet = true;
		}

		return isFirstActivity;
	}

	public void resetConfirmExitTextSet() {
		confirmExitTextSet = false;
	}
	
	@Override
	public void onBackPressed() {
		if(confirmExitText != null && !confirmedExit) {
			showToast(confirmExitText, false);
			confirmedExit = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					confirmedExit = false;
				}
			}, 2000);
		} else {
			confirmedExit = false;
			super.onBackPressed();
		}
	}
	
	protected Animation inflateAnimation(int animation) {
		return AnimationUtils.loadAnimation(this, animation);
	}

	/**
	 * Attaches an OnClickListener to the passed resource ID
	 *
	 * @param resource
	 * @param listener
	 */
	public void onClick(Integer resource, View.OnClickListener listener) {
		onClick(findViewById(resource), listener);
	}

	/**
	 * Sets the click listener to passed view
	 *
	 * @param view
	 * @param listener
	 */
	public void onClick(View view, View.OnClickListener listener) {
		if(view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * OnTouch that lets all actions pass through without consuming them
	 * @param resource
	 * @param l
	 */
	protected void onTouch(Integer resource, final View.OnTouchListener l) {
		View object = findViewById(resource);

		if(object != null) {
			object.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					l.onTouch(v, event);
					return false;
				}
			});
		}
	}

	/**
	 * Replace in activity extending to pass the theme style when starting the activity
	 *
	 * @return Theme style resource of null to keep current
	 */
	protected Integer useTheme() {
		return null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set activity theme if set
		if(useTheme() != null) {
			setTheme(useTheme());

		}

		mFirstResume = true;

		Global.init(this);

		// Captured once. The action that runs is the one from the creating intent.
		mIntent = getIntent();

		if(Global.isDebugValue(7)) {
			ViewServer.get(this).addWindow(this);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		mFirstResume = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The containsKey check keeps an absent extra from overwriting a value set by
		// requestExitConfirmation.
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("isFirstActivity")){
			isFirstActivity = getIntent().getBooleanExtra("isFirstActivity", false);
		}

		// Returning here skips the action; the first activity still runs onAlways, as every resume does.
		if(resetApplication) {
			if(isFirstActivity) {
				resetApplication = false;
				onAlways();
			} else {
				finish();
			}
			return;
		}
	
		// False on the first resume after onCreate and true on every later resume.
		mIsResumed = !mFirstResume;
		mFirstResume = false;
		String action = mIntent.getStringExtra("_action");

		if(action != null && !mSkipTriggerAction){
			try{
				int arguments = mIntent.getIntExtra("_arguments", 0);

				ArrayList<Object> argumentValues = new ArrayList<Object>();
				ArrayList<Class<?>> argumentTypes = new ArrayList<Class<?>>();

				// Add all arguments
				for(int i = 0; i < arguments; i++) {
					// Record and RecordSet arguments may arrive as a plain HashMap or ArrayList.
					// They are wrapped again here so the parameter types match the ones checked in
					// actionLaunch. A missing extra gives null, and the resulting exception is
					// caught below, so no action runs.
					Object argument = mIntent.getExtras().get("_argument-" + i);
					Class<?> argumentClass = argument.getClass();

					// Convert to Record or RecordSet
					if(argumentClass == HashMap.class) {
						argumentValues.add(new Record((HashMap<String, Object>) argument));
						argumentTypes.add(Record.class);

					} else if(argumentClass == ArrayList.class) {
						argumentValues.add(new RecordSet((ArrayList<Record>) argument));
						argumentTypes.add(RecordSet.class);

					} else {
						argumentValues.add(argument);
						argumentTypes.add(argumentClass);
					}
				}

				// Simple class name of this activity
				String fullName = getClass().getName();
				// For example, "com.dalmeria.studio.MainActivity" becomes "MainActivity".
				mActivity = fullName.substring(fullName.lastIndexOf('.') + 1);

				mActionArguments = argumentValues.toArray(new Object[0]);
				// getMethod finds public methods only, including inherited ones. The parameter
				// types must be the exact boxed classes, so a method declared with int will not
				// match Integer.
				mActionMethod = getClass().getMethod(ACTION_PREFIX + action, argumentTypes.toArray(new Class[0]));
				mAction = action;

				// Execute the action
				restartAction(false);

			} catch (Exception e){
				Log.e("DalmeriaActivity", "Error starting the action " + getClass().getName() + "::" + ACTION_PREFIX + action);
				Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::" + ACTION_PREFIX + action + " does exist, but make sure it is public and included in manifest.");
				e.printStackTrace();
			}
		}

		onAlways();

		if(Global.isDebugValue(7)) {
			ViewServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	public void onPause(){
		hideKeyboard();
		super.onPause();

		unbindDrawables(findViewById(android.R.id.content), false);
		
		// Stored so that onResume can restore the flag if the activity is recreated.
		getIntent().putExtra("isFirstActivity", isFirstActivity);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(Global.isDebugValue(7)) {
			ViewServer.get(this).removeWindow(this);
		}
	}

    /**
     * AdapterViews are skipped because they do not support removeAllViews. With unsetCallback
     * false, only background callbacks are detached and the views stay in place.
     */
    private void unbindDrawables(View view, boolean unsetCallback) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i), unsetCallback);
            }
	        
	        if(unsetCallback) {
		        ((ViewGroup) view).removeAllViews();
	        }
        }

    }

	/**
	 * Initialize a set of dots, with a layout change listener.
	 * touchPager must be a LockingHorizontalScrollView, dotsHolder a ViewGroup.
	 */
	protected void setDotedLayout(int touchPager, int dotsHolder, final int idActiveDot, final int idInactiveDot, final int defaultPanel) {

		final ViewGroup dots = (ViewGroup) findViewById(dotsHolder);
		LockingHorizontalScrollView t = (LockingHorizontalScrollView) findViewById(touchPager);
        // One dot per child of the pager's first child. The page passed to onChange must lie
        // within 0 to size-1.
        final int size = ((ViewGroup)t.getChildAt(0)).getChildCount();

        for(int i = 0; i < size; i++) {
            ImageView img = new ImageView(this);
            img.setImageResource(i == defaultPanel ? idActiveDot : idInactiveDot);
            img.setPadding(2, 2, 2, 2);
            dots.addView(img);
        }

        t.addOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            @Override
            public void onChange(LockingHorizontalScrollView view, Integer page, Integer delta) {
                for(int i = 0; i < size; i++) {
                    ((ImageView) dots.getChildAt(i)).setImageResource(idInactiveDot);
                }
                ((ImageView) dots.getChildAt(page)).setImageResource(idActiveDot);
            }
        });

		t.setPosition(defaultPanel);
	}

	// Fragment layouts
	public FragmentLayout getFragmentLayout(int id) {
		return (FragmentLayout) this.findViewById(id);
	}

	public void addFragmentLayout(FragmentLayout layout) {
		mFragmentLayouts.add(layout);
	}

	/** Fragment methods / overloads **/
	public DalmeriaFragment<?> getFragment(int id) {
		return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(id);
	}

	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int id) {
		return inflateFragment(fragment, id, true);
	}

	@SuppressLint("CommitTransaction")
	public FragmentTransaction inflateFragment(Fragment fragment, int id, boolean commit) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(id, fragment);

		if(commit) {
			transaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		return transaction;
	}

	@SuppressLint("CommitTransaction")
	public DalmeriaFragment<?> addFragment(DalmeriaFragment<?> fragment, int id) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(id, fragment);
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();

		return fragment;
	}

	/**
	 * Returns the activity as a context
	 * @return DalmeriaActivity
	 */
	public DalmeriaActivity context() {
		return this;
	}

	/**
	 * Returns a name of the object from the toString() method: "org.package.dalmeria" ~> "dalmeria label @objects_id".
	 * Note: This is generated only when the method is called for the first time, so it is safe to use this
	 * alternative to toString() if performance is critical.
	 *
	 * @return String representing the object
	 */
	public String getName() {
		if(mName != null) {
			return mName;
		}

		List<String> m = Global.match(".*?\\.([a-zA-Z0-9_]+)@(.*)", this.toString(), 0);
		mName = m.get(1) + " @" + m.get(2);

		return mName;
	}

	public void removeShared(String... key) {
		SharedStorage.remove(this, key);
	}

	public void putShared(String key, Boolean value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Integer value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Float value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, String value) {
		SharedStorage.put(this, key, value);
	}

	public Boolean getSharedBoolean(String name, Boolean deflt) {
		return SharedStorage.getBoolean(this, name, deflt);
	}

	public Integer getSharedInt(String name, Integer deflt) {
		return SharedStorage.getInt(this, name, deflt);
	}

	public Float getSharedFloat(String name, Float deflt) {
		return SharedStorage.getFloat(this, name, deflt);
	}

	public String getSharedString(String name, String deflt) {
		return SharedStorage.getString(this, name, deflt);
	}

	public String getHexColor(int resID){
		// Produces the ARGB value without leading zeros. For example, 0xFFFF0000 gives
		// "#ffff0000", but 0x000000FF gives "#ff".
		return "#" + Integer.toHexString(getResources().getColor(resID));
	}

	public void setBackgroundResourceWithPadding(View view, int resource) {
		setBackgroundDrawableWithPadding(view, getResources().getDrawable(resource));
	}

	@SuppressLint("NewApi")
	public void setBackgroundDrawableWithPadding(View view, Drawable drw) {
		// Padding is saved because setting a background drawable can replace it with the
		// drawable's own padding.
		int top = view.getPaddingTop();
		int left = view.getPaddingLeft();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();

		if (android.os.Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(drw);
		} else {
			view.setBackgroundDrawable(drw);
		}

		view.setPadding(left, top, right, bottom);
	}

	public void setBackgroundColorWithPadding(View view, int color) {
		int top = view.getPaddingTop();
		int left = view.getPaddingLeft();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();

		view.setBackgroundColor(color);
		view.setPadding(left, top, right, bottom);
	}

	public String getVersionName() {
		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		return versionName;
	}

	public int getVersionCode() {
		int versionCode;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// -1 when the package lookup fails.
			versionCode = -1;
		}

		return versionCode;
	}

	/**
	 * Starts a new instance with the same intent, so the same action extras run again, then closes
	 * this one.
	 */
	public void refresh() {
		startActivity(getIntent());
		finish();
	}

	protected void setContentLayout(Integer layout, Integer parent) {
		this.layout = layout;
		layoutParent = parent;
	}

	/**
	 * Set up call to start-actions in onResume() method, regardless to any conditions
	 */
	public void revalidateAll() {
		mRevalidateAll = true;
		depthToRevalidate = depthCurrent;
	}

	/**
	 * Set up call to start-action in the onResume() method, when the actions are recalled.
	 *
	 * @param activity
	 * @param action
	 */
	public void revalidateAction(Class<?> activity, String action) {
		// The key is Class.toString(), which reads "class " plus the full name, followed by "~"
		// and the action name. It must be built the same way as in shouldRevalidate or it will
		// never match. Entries are only ever added, never removed.
		mRevalidateActions.add(activity.toString() + "~" + action);
		depthToRevalidate = depthCurrent;
	}

	/**
	 * Re-runs the specified action in the activity, regardless if it is considered called before
	 */
	private void restartAction(boolean force) {
		boolean callStartAction = false;

		beforeAction();
		updateLocale();

		// The first resume after onCreate always runs the action, as does force. Later resumes run
		// it only when shouldRevalidate agrees or the action is listed in triggerOnResume.
		if((!force && mIsResumed) ? shouldRevalidate() : true) {
			callStartAction = true;
		}

		if(!callStartAction && triggerOnResume() != null) {
			for(String defAction : triggerOnResume()) {
				if(defAction.equals(mAction)) {
					callStartAction = true;
					break;
				}
			}
		}

		if(callStartAction) {
			try {
				// The depth is taken before invoking, so an action that calls revalidateAll or
				// revalidateAction records its own new depth.
				depthCurrent = ++depthTotal;
				setActionDetails(mActionMethod, mActionArguments);
				mActionMethod.invoke(this, mActionArguments);

				for (FragmentLayout layout : mFragmentLayouts) {
					layout.onReady();
				}

			} catch (IllegalArgumentException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();

			} catch (InvocationTargetException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			}

			afterAction();
		}
	}

	/**
	 * For example, "MainActivity::__open(5, abc)".
	 */
	private String setActionDetails(Method m, Object[] arguments) {
		mActionDetails = this.getClass().getSimpleName() + "::";
		mActionDetails += m.getName();
		mActionDetails += "(";

		for(int i = 0; i < arguments.length; i++) {
			mActionDetails += arguments[i].toString() + ((i + 1 < arguments.length) ? ", " : "");
		}

		mActionDetails += ")";

		return mActionDetails;
	}

	/**
	 * Returns if the parameters were set to immediately revalidate the action upon re-showing this activity
	 *
	 * @return True if the action should be revalidated
	 */
	private boolean shouldRevalidate() {
		// Example: activity A ran its action at depth 1 and B at depth 2. B calls revalidateAll,
		// which sets depthToRevalidate to 2. When A resumes, 1 < 2, so A re-runs its action. B
		// itself (2 < 2 is false) does not.
		return ((depthCurrent < depthToRevalidate) && (mRevalidateAll || mRevalidateActions.contains(this.getClass().toString() + "~" + mAction)));
	}

	/**
	 * Marks a portion of textview's text as a hyperlink
	 *
	 * @param textView
	 * @param clickableText
	 * @param colorHolder
	 * @param useUnderline
	 * @param listener
	 */
	public void link(View textView, String clickableText, final int colorHolder, final boolean useUnderline, final OnClickListener listener) {
		link(textView, clickableText, colorHolder, false, useUnderline, listener);
	}

	/**
	 * Marks a portion of textview's text as a hyperlink
	 *
	 * @param textView
	 * @param clickableText
	 * @param colorHolder
	 * @param isTextHolderColor
	 * @param useUnderline
	 * @param listener
	 */
	public void link(View textView, String clickableText, final int colorHolder, Boolean isTextHolderColor, final boolean useUnderline, final OnClickListener listener) {
		try{
			if(textView != null){
				final TextView tv = (TextView) textView;
				CharSequence text = tv.getText();
				String string = text.toString();
				int start = string.indexOf(clickableText);
				int end = start + clickableText.length();

				if (start == -1) return;

				// The span needs LinkMovementMethod, set below, to receive clicks. Only the first
				// occurrence of clickableText is linked, and text without it is left untouched.
				ClickableSpan clickableSpan = new ClickableSpan() {
					public void onClick(View view) {
						if (listener != null) listener.onClick(tv);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(useUnderline);
						ds.setColor(getResources().getColor(colorHolder));
					}
				};

				// Existing spannable text is changed in place, without calling setText again.
				if (text instanceof Spannable) {
					((Spannable) text).setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				} else {
					SpannableString s = SpannableString.valueOf(text);
					s.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv.setText(s);
				}

				MovementMethod m = tv.getMovementMethod();
				if ((m == null) || !(m instanceof LinkMovementMethod)) {
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}catch(Exception e) {e.printStackTrace();}
	}

	/** Start support for fragments **/
	/**
	 * Replaces the fragment in an root with another fragment
	 *
	 * @param replace View ID to replace
	 * @param fragment New fragment to show
	 */
	public void putFragment(int replace, DalmeriaFragment<?> fragment) {
		// Committed without executing pending transactions, so the fragment is not attached yet on
		// return.
		getSupportFragmentManager().beginTransaction().replace(replace, fragment).commit();
	}

	/**
	 * Adds fragment to the activity's fragment stack, to keep track of all fragments currently active within this activity
	 *
	 * @param fragment Fragment to track
	 */
	public void addFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.add(fragment);
	}

	/**
	 * Removes from activity's fragment stack.
	 *
	 * @param fragment Fragment to remove from stack
	 */
	public void removeFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.remove(fragment);
	}

	/**
	 * Check if the last fragment is being removed.
	 * Used to connect fragments and their activities in the lifecycle.
	 *
	 * @return bool: if the fragment is the last one on the stack.
	 */
	public boolean isLastFragment() {
		// False for an empty stack as well as for more than one fragment.
		return mFragmentStack.size() == 1;
	}

	/*
	Start views -- used in views
	 */

	/**
	 * Creates a view within an parent layout and returns it.
	 * @param layout ID of view resource
	 * @param parent Layout to attach to, or null not to attach
	 *
	 * @return View
	 */
	public View inflate(int layout, ViewGroup parent) {
		return inflate(null, layout, parent, -1);
	}

	/**
	 * Creates a view within an parent layout and returns it.
	 * Use this with lists and grids when you need to set the inflated view's callbacks.
	 * @param record Record with values to place layout
	 * @param layout ID of view resource
	 * @param parent Layout to attach to, or null to skip
	 *
	 * @return View
	 */
	public View inflate(Record record, int layout, ViewGroup parent) {
		return inflate(record, layout, parent, -1);
	}

	/**
	 * Creates a view within an parent layout and returns it.
	 * Use this with lists and grids when you need to set the inflated view's callbacks.
	 * @param record Record with values to place layout, or null
	 * @param layout ID of view resource
	 * @param parent Layout to attach to, or null to skip
	 * @param position Position in attached view. If -1, view will be appended at the end of parent's children.
	 *
	 * @return View
	 */
	public View inflate(Record record, int layout, ViewGroup parent, int position) {
		// Inflated without attaching, so the record fills only this view. It is then added at the
		// given position, or at the end for a negative position.
		View view = getLayoutInflater().inflate(layout, parent, false);

		if(record != null) {
			applyRecordOnLayout(record, view);
		}

		if(parent != null) {
			if(position < 0) {
				parent.addView(view);
			} else {
				parent.addView(view, position);
			}
		}

		return view;
	}

	/** Imaging support -- yet to reside in another controller **/
	/**
	 * Gets the URI of the selected object depending on the intent
	 *
	 * @param data Data from @onActivityResult
	 *
	 * @return URI of the object
	 */
	@SuppressWarnings("deprecation")
	public Uri getImageFromResult(Intent data) {
		// Without data, this falls back to the external image with the largest _ID. With no
		// images, the cursor read throws.
		Uri uri;
		if (data != null && data.getData() != null) {
			uri = data.getData();

		} else {
			String[] largeFileProjection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};

			String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
			Cursor myCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
			long imageId = 0l;

			try {
				myCursor.moveToFirst();
				imageId = myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

			} finally {
				myCursor.close();
			}

			uri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(imageId));
		}

		return uri;
	}

	/**
	 * Returns the value of an integer resource
	 *
	 * @param name: Integer resource ID
	 *
	 * @return Value of the resource
	 */
	public int getInteger(int name) {
		return getResources().getInteger(name);
	}


	/**
	 * Looks up the real path of an URI, scales the image and stores it as a JPEG in the cache folder
	 *
	 * @param contentUri
	 * @param width
	 * @param height
	 *
	 * @return File to the resized image
	 */
	public File getFileFromURI(Uri contentUri, Integer width, Integer height) {
		String path;
		String newPath = null;

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		path = cursor.getString(column_index);

		Bitmap b;
		System.gc();
		b = ImageRecord.decodeScaledFile(path, width, height);

		// Samsung and Sony: apply the EXIF orientation
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") || android.os.Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			Matrix matrix = new Matrix();

			try {
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Other orientation values leave the matrix as the identity, so the bitmap is
				// copied unrotated.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
					case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
					case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
				}

				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		try {
			String fileDir;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getExternalCacheDir() != null) {
				fileDir = getExternalCacheDir().getPath();
			} else {
				fileDir = getCacheDir().getPath();
			}

			newPath = URLDecoder.decode(
					fileDir + File.separator +
							".resized" + File.separator +
							new File(path).getName(), "UTF-8");

			File newFile = new File(newPath);
			newFile.getParentFile().mkdir();

			FileOutputStream fos = new FileOutputStream(newFile);
			try {
				// JPEG at quality 90.
				b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
			} finally {
				fos.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		System.gc();

		return newPath != null ? new File(newPath) : null;
	}

	/**
	 * Sets the global style for WebViews
	 *
	 * @param style
	 */
	public void setGlobalWebViewStyle(String style) {
		GLOBAL_WEBVIEW_STYLE = style;
	}

	// Debugging functions
	public void v(Object str) {
		Global.debug(str, 6);
	}

	public void debug(Object str) {
		Global.debug(str, 0);
	}

	public void debug(Object str, int dbg) {
		Global.debug(str, dbg);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(null, layoutResID);
	}

	protected void setContentView(Record input, Integer layoutResID) {
		if (layout != null) {
			try {
				super.setContentView(layout);
				View.inflate(this, layoutResID, (ViewGroup) findViewById(layoutParent));
			} catch (NullPointerException e) {
				Log.e("DalmeriaActivity", "Layout parent not found in layout.");
				e.printStackTrace();
			}
		} else {
			super.setContentView(layoutResID);
		}

		if (input != null) {
			applyRecordOnLayout(input, findViewById(layoutResID));
		}
	}

	/**
	 * Marks the application for a reset, so that all activities above the first one finish on resume.
	 * When force is set, the current activity is refreshed immediately.
	 */
	public void resetApplication(boolean force) {
		if(confirmExitTextSet && !isFirstActivity) {
			resetApplication = true;
			revalidateAll();

			if(force)
				refresh();
		} else if(isFirstActivity && force) {
			refresh();
		}
	}

	public View prepareField(View input, boolean store, final Rule... rules) {
		final String storeKey;

		// Only views with a positive id are persisted, under the key "sp_input_" plus the id.
		if(store && input.getId() > 0) {
			storeKey = "sp_input_" + input.getId();
		} else {
			storeKey = null;
		}

		for(Rule r : rules) {
			if(r == null) {
				continue;
			}

			r.setView(input);
			// Rules are appended on every call, so preparing the same view twice checks its rules
			// twice.
			mValidationRules.add(r);
		}

		// Saved text is restored before the listener is attached, so restoring it is not written
		// back to storage.
		if(storeKey != null) {
			if(input instanceof EditText) {
				((EditText) input).setText(getSharedString(storeKey, ""));

				((EditText) input).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence value, int start, int before, int count) {
						putShared(storeKey, value.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			} else if(input instanceof CheckBox) {
				((CheckBox) input).setChecked(getSharedBoolean(storeKey, false));

				((CheckBox) input).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						putShared(storeKey, isChecked);
					}
				});
			}
		}

		return input;
	}

	/**
	 * Prepares the field with the given view ID, see prepareField(View, boolean, Rule...).
	 * @param input
	 * @param store
	 * @param rules
	 * @return The prepared view
	 */
	public View prepareField(int input, boolean store, final Rule... rules) {
		return prepareField(findViewById(input), store, rules);
	}

	/**
	 * Validates all prepared inputs and outputs a Toast with the reason.
	 *
	 * @param skipView Inputs to limit the check to, or none to check all prepared inputs
	 *
	 * @return True if all is valid
	 */
	public boolean validatePreparedInputFields(View... skipView) {
		String failureReason;

		for(Rule r : mValidationRules) {
			// With views passed, only rules bound to those views are checked. Only the first
			// failing rule's message is shown.
			if(skipView.length != 0 && !Arrays.asList(skipView).contains(r.getView())) {
				continue;
			}

			if((failureReason = r.validates()) != null) {
				this.showToast(failureReason, false);
				return false;
			}
		}

		return true;
	}

	public Animation animateIn(View object, int animation) {
		Animation anim = null;

		// Does nothing and returns null when the view is null or already visible.
		if(object != null && object.getVisibility() != View.VISIBLE) {
			object.setVisibility(View.VISIBLE);
			anim = AnimationUtils.loadAnimation(this, animation);
			object.startAnimation(anim);
		}

		return anim;
	}

	public Animation animateIn(int object, int animation) {
		return animateIn(findViewById(object), animation);
	}

	public Animation animateOut(View object, int animation) {
		return animateOut(object, animation, View.GONE);
	}

	public Animation animateOut(final View object, int animation, final int visibility) {
		Animation anim = null;

		// Does nothing and returns null unless the view is visible. The given visibility is
		// applied when the animation ends.
		if(object != null && object.getVisibility() == View.VISIBLE) {
			anim = AnimationUtils.loadAnimation(this, animation);
			object.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					object.setVisibility(visibility);
				}
			});
		}

		return anim;
	}

	public Animation animateOut(int object, int animation) {
		return animateOut(findViewById(object), animation);
	}

	public void link(int itemResource, String clickableText, int colorHolder, final OnClickListener listener) {
		// Passes false as useUnderline.
		link(findViewById(itemResource), clickableText, colorHolder, false, listener);
	}

	/**
	 * Shows a progress dialog that can be cancelled.
	 * Also handles the cancellation of the parsing task, so make
	 * sure to check for getStatus() in the listener.
	 *
	 * @param mTask Task from asyncTask to Cancel
	 * @param message Message text
	 */
	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> mTask, final String message) {
		ProgressDialog dialog = null;

		try {
			dialog = ProgressDialog.show(this, null, message);

			// Back cancels the task with interruption, but touching outside the dialog does not.
			// Returns null if the dialog cannot be shown.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialg) {
					mTask.cancel(true);
				}
			});
		} catch (Exception e) {
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Shows a toast with centered text and short duration.
	 *
	 * @param message Message resource id
	 */
	public void showToast(int message) {
		showToast(message, false);
	}
	/**
	 * Shows a toast with centered text.
	 *
	 * @param message Message resource id
	 * @param longDuration Duration, if true = Toast.LENGTH_LONG, else Toast.LENGTH_SHORT
	 */
	public void showToast(int message, boolean longDuration) {
		String text = getString(message);
		if (text != null) {
			showToast(text, longDuration);
		} else {
			Log.e("DalmeriaActivity", "Resource for toast not found.");
		}
	}
	/**
	 * Shows a toast with centered text and short duration.
	 *
	 * @param message String
	 */
	public void showToast(String message) {
		showToast(message, false);
	}

	/**
	 * Shows a toast with centered text.
	 *
	 * @param message String
	 * @param longDuration Duration, if true = Toast.LENGTH_LONG, else Toast.LENGTH_SHORT
	 */
	public void showToast(String message, boolean longDuration) {
		Toast toast = Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		// A text toast has no view of its own from target SDK 30 on.
		TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);

		if (text != null) {
			text.setGravity(Gravity.CENTER);
		}

		toast.show();
	}

	// Shows a keyboard in a specific EditText.
	public void showKeyboard(final View objectToShowIn) {

		objectToShowIn.setFocusableInTouchMode(true);
		objectToShowIn.setFocusable(true);
		objectToShowIn.setClickable(true);
		objectToShowIn.requestFocus();

		objectToShowIn.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(objectToShowIn, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	public void showKeyboard(int objectToShowIn) {
		showKeyboard(findViewById(objectToShowIn));
	}

	// Hides the keyboard from any EditText in the current activity.
	public void hideKeyboard(){
		InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		// The hidden state is set on the window, so the keyboard stays hidden until the mode is
		// changed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/*
		Convenience / shortcut functions
	 */

	/**
	 * Executes an intent to another view.
	 *
	 * @param action Intent action as string, i.e.: android.intent.action.VIEW
	 * @param url Parsed as Uri with Uri.parse()
	 *
	 * @return True if the Intent will execute
	 */
	public boolean triggerIntent(String action, String url) {
		// A null or empty URL and any start failure both return false.
		if(url == null || url.equals("")){
			return false;
		}

		try {
			startActivity(new Intent(action, Uri.parse(url)));
			return true;
		} catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Start an intent with `android.intent.action.VIEW`
	 *
	 * @param url Parsed as Uri with Uri.parse()
	 *
	 * @return True if the Intent will execute
	 */
	public boolean triggerIntent(String url) {
		return triggerIntent(android.content.Intent.ACTION_VIEW, url);
	}

	public Intent triggerAction(Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		return triggerAction(null, activity, actionName, arguments);
	}

	/**
	 * Re-runs the specified action in the set activity stated, with the passed arguments.
	 *
	 * @param listener Called with the created intent before it is started
	 * @param activity Activity to call in
	 * @param actionName Action to start
	 * @param arguments Arguments as list
	 *
	 * @return Intent that was started
	 */
	public Intent triggerAction(OnIntentCreatedListener listener, Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		v("Started " + activity.toString() + " $ " + actionName);

		final Intent intent = actionIntent(activity, actionName, arguments);

		// Runs before startActivity, so changes made to the intent take effect.
		if(listener != null) {
			listener.onIntentCreated(intent);
		}

		startActivity(intent);

		return intent;
	}

	public void triggerActionForResult(Class<? extends DalmeriaActivity> activity, String action, int requestCode, Object... arguments) {
		startActivityForResult(actionIntent(activity, action, arguments), requestCode);
	}

	public OnClickListener triggerActionOnClick(final Class<? extends DalmeriaActivity> activity, final String action, final Object... arguments) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(activity, action, arguments);
			}
		};
	}

	public void setSoftKeyboardStateListener(final SoftKeyboardStateListener softKeyboardStateListener) {
		final View view = findViewById(android.R.id.content);

		if (softKeyboardStateListener != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					try {
						// The keyboard counts as shown when the root is taller than the content by
						// more than a third. For example, root 1920 and content 1100 give a
						// difference of 820, which exceeds 640, so onShow is called. This fires on
						// every global layout, and each call adds another listener.
						int heightDiff = view.getRootView().getHeight() - view.getHeight();
						if (heightDiff > view.getRootView().getHeight() / 3) {
							softKeyboardStateListener.onShow();

						} else {
							softKeyboardStateListener.onHide();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(mSoftKeyboardLayoutListener);
		}
	}

	public void updateLocale() {
		String locale = Polyglot.getLocale(this);

		if(locale != null) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Lowercased with Locale.US so the result does not depend on case rules of the device
			// locale.
			conf.locale = new Locale(locale.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
	}

	public void hideView(int view) {
		if (findViewById(view) != null) {
			findViewById(view).setVisibility(View.GONE);
		}
	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void showView(int view) {
		if (findViewById(view) != null) {
			findViewById(view).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An inner class, so every instance needs an enclosing activity.
	 */
	public abstract class WebLink {
		public abstract boolean getAction(WebView view, String url);
	}

	public void linkWeb(int wv, final WebLink action) {
		View wve = findViewById(wv);
		if(wve != null) {
			((WebView) wve).setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A URL the WebLink does not handle is opened through an ACTION_VIEW intent.
					// The WebView never loads it itself.
					if (!action.getAction(view, url)) {
						triggerIntent(url);
					}
					return true;
				}
			});
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void setKeyboardAction(int view, int keyboardAction, OnClickListener onClickListener) {
		setKeyboardAction((EditText)findViewById(view), keyboardAction, onClickListener);
	}

	public void setKeyboardAction(EditText et, final int keyboardAction, final OnClickListener onClickListener) {
		if(et != null) {
			et.setImeOptions(keyboardAction);
			if (onClickListener != null) {
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						// Only the configured IME action calls the listener. Other actions fall
						// through to the default handling.
						if (actionId == keyboardAction) {
							onClickListener.onClick(textView);
							return true;
						}
						return false;
					}
				});
			}

		}
	}

	/**
	 * Override to name actions that re-run on every resume.
	 */
	protected String[] triggerOnResume() {
		return new String[]{};
	}

	public String getAction() {
		return mAction;
	}
}
