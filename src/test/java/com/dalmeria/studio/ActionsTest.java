/*
 * Drives the action framework's screens under Robolectric: intents come from
 * DalmeriaActivity.actionIntent and the lifecycle is stepped by hand through ActivityController.
 * freshProcess resets DalmeriaActivity's static flags and its shared mRevalidateActions list by
 * reflection before each test, so one test's state cannot leak into the next. parcelled
 * round-trips an intent through a Parcel, so extras reach the next screen in the shape a device
 * would give them. Most assertions compare a header view's identity before and after a resume, to
 * tell whether that screen's action was built again.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.studio.data.Record;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.start.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;

/**
 * Actions opened with typed arguments as a device hands them on (parcelled), the
 * Dispatcher for an activity's own class and for results, revalidation and the app reset on
 * resume, on the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/** The framework's process-wide state starts as in a fresh process. */
	@Before
	public void freshProcess() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		// Each named static boolean goes back to false. getDeclaredField throws
		// NoSuchFieldException if a name stops matching, which fails every test at setup.
		for (String name : new String[] {"mRevalidateAll", "resetApplication", "confirmExitTextSet"}) {
			Field field = DalmeriaActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, false);
		}
		// The list is cleared in place, so DalmeriaActivity keeps reading the same list object.
		Field actions = DalmeriaActivity.class.getDeclaredField("mRevalidateActions");
		actions.setAccessible(true);
		((ArrayList<?>) actions.get(null)).clear();
	}

	/** Intents cross processes as parcels: Records come back as maps, RecordSets as lists. */
	private static Intent parcelled(Intent intent) {
		// The intent is written, then read back from position zero; without setDataPosition(0) the
		// read would start after the written data.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent out = Intent.CREATOR.createFromParcel(parcel);
		// The copy already exists here, so the parcel can go back to the pool.
		parcel.recycle();
		return out;
	}

	/**
	 * setup() creates, starts and resumes the screen with an intent naming the action;
	 * Host.settle(0) then runs what the screen posted.
	 */
	private static ActivityController<StartActivity> open(String action) {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, DalmeriaActivity.actionIntent(Host.context(), StartActivity.class, action)).setup();
		Host.settle(0);
		return controller;
	}

	@Test
	public void searchResultsReachTheirActionThroughTheDispatcherAndItsResultComesBack() throws Exception {
		BenefitsActivity all = Host.open(BenefitsActivity.class, "AllCategories");
		((EditText) all.findViewById(R.id.edit_search)).setText("hotel");
		Host.tap(all, R.id.btn_search);
		// The search does not open BenefitsActivity itself: the started intent targets Dispatcher
		// and carries the found records under _argument-0 as a list.
		Intent own = shadowOf(all).getNextStartedActivity();
		assertEquals(Dispatcher.class.getName(), own.getComponent().getClassName());
		// found is compared later with the results list's adapter count.
		int found = ((ArrayList<?>) own.getSerializableExtra("_argument-0")).size();
		assertTrue(found > 0);

		// Dispatcher, started with the parcelled intent, must in turn start the real screen for a
		// result.
		Activity dispatcher = Host.start(Dispatcher.class, parcelled(own));
		ShadowActivity.IntentForResult forResult = shadowOf(dispatcher).getNextStartedActivityForResult();
		BenefitsActivity results = Host.start(BenefitsActivity.class, parcelled(forResult.intent));
		// Polls for up to ten seconds until the list has an adapter, because the adapter may be
		// set only by work that Host.settle lets run.
		for (long end = System.currentTimeMillis() + 10000; ((ListView) results.findViewById(R.id.list)).getAdapter() == null && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		assertEquals("AllCategories", results.getAction());
		assertEquals("hotel", ((EditText) results.findViewById(R.id.edit_search)).getText().toString());
		ListView list = (ListView) results.findViewById(R.id.list);
		assertEquals(found, list.getAdapter().getCount());
		assertTrue(((Record) list.getAdapter().getItem(0)).get("name").startsWith("Hotel"));

		// A result is fed back to Dispatcher, which must finish and hand on RESULT_OK and the very
		// same Intent object.
		Intent data = new Intent().putExtra("1", "/fotos/frente.jpg");
		shadowOf(dispatcher).receiveResult(forResult.intent, Activity.RESULT_OK, data);
		assertTrue(dispatcher.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dispatcher).getResultCode());
		assertSame(data, shadowOf(dispatcher).getResultIntent());
		// The request code passes straight through: 3 given, 3 on the started intent.
		all.triggerActionForResult(BenefitsActivity.class, "AllCategories", 3);
		assertEquals(3, shadowOf(all).getNextStartedActivityForResult().requestCode);
	}

	/** An argument of a type the framework does not carry, or no action with those types, runs nothing. */
	@Test
	public void unsupportedArgumentsOrSignaturesOpenNoAction() {
		// _action stays unset when no Profile action takes a long, or when an argument is a Date;
		// the last line shows that a boolean and an int do match.
		assertNull(DalmeriaActivity.actionIntent(Host.context(), AccountActivity.class, "Profile", 5L).getStringExtra("_action"));
		Intent unsupported = DalmeriaActivity.actionIntent(Host.context(), StartActivity.class, "TermsAndConditions", new Date());
		assertNull(unsupported.getStringExtra("_action"));
		// Started with such an intent, the screen has no action and inflates no header.
		StartActivity none = Host.start(StartActivity.class, unsupported);
		assertNull(none.getAction());
		assertNull(none.findViewById(R.id.header_title));
		assertEquals("Profile", DalmeriaActivity.actionIntent(Host.context(), AccountActivity.class, "Profile", true, 5).getStringExtra("_action"));
	}

	@Test
	public void revalidatedActionsRunAgainOnResumeBelowTheCaller() {
		// Two screens are opened and stopped, and their header views are kept to compare after
		// later resumes.
		ActivityController<StartActivity> terms = open("TermsAndConditions");
		View termsTitle = terms.get().findViewById(R.id.header_title);
		terms.pause().stop();
		ActivityController<StartActivity> following = open("Fallowing");
		View followingTitle = following.get().findViewById(R.id.header_title);
		following.pause().stop();

		ActivityController<StartActivity> top = open("TermsAndConditions");
		// Only Fallowing is marked, so that screen rebuilds its header on its next resume while
		// the TermsAndConditions screen keeps its header.
		top.get().revalidateAction(StartActivity.class, "Fallowing");
		top.pause().stop();
		following.restart().start().resume();
		Host.settle(0);
		assertNotSame(followingTitle, following.get().findViewById(R.id.header_title));
		followingTitle = following.get().findViewById(R.id.header_title);
		terms.restart().start().resume();
		assertSame(termsTitle, terms.get().findViewById(R.id.header_title));

		terms.pause().stop();
		following.pause().stop();
		top.restart().start().resume();
		// After revalidateAll, the Fallowing screen resumes with the same header, while the
		// TermsAndConditions screen's header is rebuilt.
		top.get().revalidateAll();
		top.pause().stop();
		following.restart().start().resume();
		assertSame(followingTitle, following.get().findViewById(R.id.header_title));
		terms.restart().start().resume();
		assertNotSame(termsTitle, terms.get().findViewById(R.id.header_title));
	}

	@Test
	public void anAppResetClosesEveryScreenAboveTheFirstOne() throws Exception {
		ActivityController<StartActivity> dashboard = open("Dashboard");
		// The first screen opened reports isFirstActivity, and it is the one screen the reset
		// leaves open.
		assertTrue(dashboard.get().isFirstActivity);
		dashboard.pause().stop();
		ActivityController<StartActivity> terms = open("TermsAndConditions");
		terms.pause().stop();
		ActivityController<StartActivity> following = open("Fallowing");

		// The caller finishes and starts a copy of itself with the same _action, which also
		// finishes; the stopped screens above the first finish when they resume, while the first
		// stays open.
		following.get().resetApplication(true);
		assertTrue(following.get().isFinishing());
		StartActivity refreshed = (StartActivity) Host.next(following.get());
		assertEquals("Fallowing", refreshed.getIntent().getStringExtra("_action"));
		assertTrue(refreshed.isFinishing());
		terms.restart().start().resume();
		assertTrue(terms.get().isFinishing());
		dashboard.restart().start().resume();
		assertFalse(dashboard.get().isFinishing());

		// A screen opened after the reset is not finished, so the reset does not reach screens
		// opened later.
		ActivityController<StartActivity> after = open("TermsAndConditions");
		assertFalse(after.get().isFinishing());
	}

	/** A screen's helpers for touches, dates, the keyboard and a picked image, as a screen calls them. */
	@Test
	public void screenHelpersReachTheirCallers() throws Exception {
		ActivityController<StartActivity> screen = open("TermsAndConditions");
		StartActivity activity = screen.get();
		final List<String> seen = new ArrayList<>();
		// The listener records the touch and returns false; an ACTION_DOWN on the header must
		// reach it.
		activity.onTouch(R.id.header_title, (v, event) -> seen.add("touch") && false);
		activity.findViewById(R.id.header_title).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

		DatePicker picker = new DatePicker(activity);
		// DatePicker counts months from zero, so the twelfth month reads back as 11.
		activity.setViewItemValue(picker, "2026-12-24");
		assertEquals(Arrays.asList(2026, 11, 24), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));

		activity.setSoftKeyboardStateListener(new SoftKeyboardStateListener() {
			public void onShow() { seen.add("keyboard"); }
			public void onHide() { seen.add("keyboard"); }
		});
		View content = activity.findViewById(android.R.id.content);
		// A layout pass with a listener set gives exactly one keyboard callback; after the
		// listener is cleared, a second pass adds nothing.
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		activity.setSoftKeyboardStateListener(null);
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(Arrays.asList("touch", "keyboard"), seen);

		// No picked data: the newest image of the device. A device requeries each cursor the screen
		// manages when it restarts, and a closed one throws there.
		final SQLiteDatabase media = SQLiteDatabase.create(null);
		// An in-memory table answers for the MediaStore authority. Of ids 4 and 9,
		// getImageFromResult(null) must pick 9 and append it to the external content URI.
		media.execSQL("CREATE TABLE images (_id INTEGER, _data TEXT)");
		media.execSQL("INSERT INTO images VALUES (4, '/fotos/a.jpg'), (9, '/fotos/b.jpg')");
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return media.query("images", columns, where, args, null, null, order); }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/9", activity.getImageFromResult(null).toString());
		// Every cursor handed to the activity to manage must be left open.
		for (Cursor managed : shadowOf(activity).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}
	}
}
