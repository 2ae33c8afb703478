package com.pellaria.chrysler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.SharedStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part, as a device and the launcher would do it: the replacement server, a device
 * location, starting activities from their intents and letting the main looper and background
 * tasks run.
 */
public final class Host {

	/** Central Bogota. */
	public static final double LAT = 4.6533, LNG = -74.0836;

	/** AsyncTasks handed to the pool and not yet finished. */
	private static final AtomicInteger pending = new AtomicInteger();

	private Host() {}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the replacement server and puts the device at the given place. AsyncTasks run on the
	 * pool as on a device, counted so that settle waits for them.
	 */
	public static void device(double lat, double lng) throws Exception {
		stub.Server.start();
		track();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** Starts the device and signs in as the Login screen does, with a session of a day. */
	public static void signIn(String email, String password) throws Exception {
		device(LAT, LNG);
		assertTrue(API.login(context(), email, password).getBool("success"));
		SharedStorage.put(context(), "session_key", System.currentTimeMillis() + 86400000L);
	}

	private static void track() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pending.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
	}

	/** Opens an activity's action as triggerAction does, and lets it load. */
	public static <T extends Activity> T open(Class<T> activity, String action, Object... arguments) {
		@SuppressWarnings("unchecked")
		Class<? extends DalmeriaActivity> target = (Class<? extends DalmeriaActivity>) activity;
		return start(activity, DalmeriaActivity.actionIntent(context(), target, action, arguments));
	}

	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		settle(0);
		return started;
	}

	/** Starts the activity that the given one started last, or returns null when there is none. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** The intent of the given activity's next started action of that name, passing over the others. */
	public static Intent opened(Activity from, String action) {
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			if (action.equals(i.getStringExtra("_action"))) {
				return i;
			}
		}
		return null;
	}

	/** Follows started activities from the given one until the last one. */
	public static Activity follow(Activity from) throws Exception {
		for (Activity next = next(from); next != null; next = next(from)) {
			from = next;
		}
		return from;
	}

	/**
	 * Runs the main looper, with the clock moved on by the given milliseconds, until no background
	 * task is running and nothing is due on the main thread.
	 */
	public static void settle(long millis) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		track();
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pending.get() == 0 && pool.getCompletedTaskCount() == pool.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Taps a view and lets what it starts run. */
	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle(0);
	}

	/** The first shown text view with the given line among its lines; null when there is none. */
	public static TextView withText(View view, String line) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ("\n" + ((TextView) view).getText() + "\n").contains("\n" + line + "\n")) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) view).getChildAt(i), line);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the clickable view that holds the line and lets what it starts run. */
	public static void tapText(View root, String line) {
		View view = withText(root, line);
		assertNotNull(line, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle(0);
	}

	/** The activity, its action and the texts a person sees on it. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(" \"")
				.append(activity.getIntent().getStringExtra("_action")).append("\"\n");
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
