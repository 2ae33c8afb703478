/*
 * Drives the framework's custom views inside a real activity that setup opens: a paging scroll
 * view with tabs and dots, a side menu with an overlay, date and time pickers, a scroll text
 * picker, a lockable scroll view and the fragment layout. Touch input is built as MotionEvent
 * sequences in swipe. After each gesture, frames advances the main looper in 16 ms steps while
 * drawing the window, so scrolls and animations finish before the assertions run. mSeen logs
 * listener callbacks in order within one test, so the assertions check both which events fired and
 * their sequence.
 */
package com.dalmeria.studio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.UtilitiesTest;
import com.dalmeria.studio.data.RecordSet;
import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.benefits.CategoriesIndex;
import com.pellaria.chrysler.start.StartActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The framework's views on an app screen: paging, the side menu, the pickers, the scroll
 * views and the fragment layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Opened before each test; views are put into it with setContentView so they get measured and
	 * laid out.
	 */
	private AppActivity mActivity;
	/**
	 * Cleared only by creating a new test instance, so a test that indexes into it counts the
	 * entries it added earlier.
	 */
	private final List<String> mSeen = new ArrayList<>();

	@Before
	public void open() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		// A finger on the screen: clickable views then take no focus, which would scroll to them.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// Each test replaces this screen's content with its own view tree, except the fragment
		// test, which opens its own screen.
		mActivity = Host.open(StartActivity.class, "TermsAndConditions");
	}

	@Test
	public void pagesFollowTabsFlingsAndDots() {
		// Each page adds a label and then an image to tabs, so child 2i is the label of page i;
		// child 4 is the third tab.
		LinearLayout root = new LinearLayout(mActivity), tabs = new LinearLayout(mActivity), dots = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		tabs.setId(View.generateViewId());
		LockingHorizontalScrollView pages = new LockingHorizontalScrollView(mActivity);
		pages.setId(View.generateViewId());
		pages.addView(new WideLinearLayout(mActivity));
		for (String name : new String[] {"Uno", "Dos", "Tres"}) {
			tabs.addView(text(name));
			tabs.addView(new ImageView(mActivity));
			pages.appendView(text("Página " + name));
		}
		for (View view : new View[] {tabs, pages, dots}) {
			root.addView(view);
		}
		mActivity.setContentView(root);
		// Lays the tree out so widths are known before the navigator and the dots are set up.
		Host.settle(0);

		StandardTabNavigator navigator = new StandardTabNavigator(mActivity, root, pages.getId(), tabs.getId());
		// Fills dots with one image per page; the current page shows the active drawable.
		pages.setDotedLayout(mActivity, dots, R.drawable.dot_active, R.drawable.dot_inactive, 0);
		navigator.setOTabChangeListener((wrapper, page, move) -> mSeen.add(page + "/" + move));
		int width = pages.getWidth();
		// Every appended page takes the full width of the pager, so page n starts at scrollX n
		// times width.
		assertEquals(width, pages.getElementAt(2).getWidth());

		tabs.getChildAt(4).performClick();
		frames();
		assertEquals(2 * width, pages.getScrollX());
		assertEquals(Arrays.asList(R.drawable.dot_inactive, R.drawable.dot_inactive, R.drawable.dot_active), dots(dots));

		// A right-to-left fling on the last page stays on page 2, and the opposite fling returns
		// to page 1.
		swipe(pages, width - 60, 10, 60, 10);
		assertEquals(2, pages.getPosition());
		swipe(pages, 60, 10, width - 60, 10);
		assertEquals(1, pages.getPosition());
		assertEquals(Arrays.asList(R.drawable.dot_inactive, R.drawable.dot_active, R.drawable.dot_inactive), dots(dots));
		// Each swipe logs its move, 1 forward and -1 back, and then a 0 entry for the settled
		// page; the tab click logs page 2 with move 0 twice.
		assertEquals(Arrays.asList("2/0", "2/0", "2/1", "2/0", "1/-1", "1/0"), mSeen);

		// A slow drag a third of a page forward, held still and let go mid-screen: the next page.
		long t = SystemClock.uptimeMillis();
		// The finger goes from two thirds to one third of the width, in ten steps of width/30
		// taken 100 ms apart. The last move repeats the final x 300 ms later, so the release
		// carries almost no speed and the change of page comes from the distance alone.
		float x = width * 2 / 3f;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x - width * i / 30f, 10, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_MOVE, x - width / 3f, 10, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, x - width / 3f, 10, 0));
		frames();
		assertEquals(2 * width, pages.getScrollX());
	}

	@Test
	public void sideMenuOpensAndItsOverlayClosesIt() {
		// The wrapper holds a wide layout whose first child is the menu and whose second is the
		// content, with the overlay filling the content.
		SideMenuWrapper wrapper = new SideMenuWrapper(mActivity);
		WideLinearLayout wide = new WideLinearLayout(mActivity);
		View overlay = new View(mActivity);
		overlay.setId(View.generateViewId());
		overlay.setBackground(new ColorDrawable(0xFF000000));
		LinearLayout content = new LinearLayout(mActivity);
		content.addView(overlay, new LinearLayout.LayoutParams(-1, -1));
		wrapper.addView(wide);
		wide.addView(text("Menú"));
		wide.addView(content);
		mActivity.setContentView(wrapper);
		wrapper.setOverlay(overlay.getId());
		Host.settle(0);
		assertFalse(wrapper.isOpened());

		// toggle(null) opens a closed menu and returns true; toggle(true) on a menu already open
		// returns false.
		assertTrue(wrapper.toggle(null));
		frames();
		assertTrue(wrapper.isOpened());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// While open, the black overlay is shown at alpha 160 of 255.
		assertEquals(160, overlay.getBackground().getAlpha());
		assertFalse(wrapper.toggle(true));

		// Tapping the overlay closes the menu and hides the overlay entirely (GONE, not
		// INVISIBLE).
		overlay.performClick();
		frames();
		assertFalse(wrapper.isOpened());
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void pickersWriteTheChosenDateAndTime() {
		TextView field = text("15/03/2026");
		new DalmeriaPicker(mActivity, field).showDatePicker("dd/MM/yyyy");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker parses the field's text with the given pattern to preset the dialog, here on
		// day 15.
		assertEquals(15, date.getDatePicker().getDayOfMonth());
		// DatePickerDialog months are zero-based, so 3 is written as "04".
		date.updateDate(2026, 3, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals("20/04/2026", field.getText().toString());

		field.setText("");
		// With an empty field the dialog starts at the current day, so confirming writes today in
		// the pattern.
		new DalmeriaPicker(mActivity, field).showDatePicker("dd/MM/yyyy");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), field.getText().toString());

		field.setText("09:05");
		new DalmeriaPicker(mActivity, field).showTimePicker("HH:mm");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(5, shadowOf(time).getMinute());
		time.updateTime(18, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals("18:30", field.getText().toString());

		field.setText("2026-03-15 09:05");
		new DalmeriaPicker(mActivity, field).showDateTimePicker("yyyy-MM-dd HH:mm");
		// The combined picker is an AlertDialog; its DatePicker and TimePicker are found by type
		// in its window.
		AlertDialog both = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker datePicker = (DatePicker) UtilitiesTest.find(both.getWindow().getDecorView(), DatePicker.class);
		TimePicker timePicker = (TimePicker) UtilitiesTest.find(both.getWindow().getDecorView(), TimePicker.class);
		assertEquals(9, (int) timePicker.getCurrentHour());
		datePicker.updateDate(2026, 11, 24);
		timePicker.setCurrentHour(20);
		timePicker.setCurrentMinute(0);
		both.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals("2026-12-24 20:00", field.getText().toString());

		// The default date and time format keeps the afternoon.
		field.setText("2026-04-21 15:45:00");
		// With no pattern, confirming the untouched dialog writes the preset value back with
		// seconds and 24-hour hours.
		new DalmeriaPicker(mActivity, field).showDateTimePicker();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertEquals("2026-04-21 15:45:00", field.getText().toString());
	}

	@Test
	public void scrollTextPickerAndLockableScroll() {
		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollTextPicker picker = new ScrollTextPicker(mActivity)
				.setResources(new String[] {"1", "2", "3", "4"}, new String[] {"Bogotá", "Medellín", "Cali", "Barranquilla"}, R.drawable.input_ic_empty);
		picker.setOnChangeListener(value -> mSeen.add("city " + value));
		DalmeriaScroll scroll = new DalmeriaScroll(mActivity);
		scroll.setOnScrollChangeListener((l, t, oldl, oldt) -> mSeen.add("scroll " + t));
		View tall = new View(mActivity);
		tall.setMinimumHeight(2000);
		scroll.addView(tall);
		// The picker is 120 px tall, and the scroll is 300 px over a 2000 px child, so it can
		// scroll.
		root.addView(picker, new LinearLayout.LayoutParams(-1, 120));
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 300));
		mActivity.setContentView(root);
		frames();

		swipe(picker, 50, 100, 50, 20);
		assertEquals("3", picker.getSelectedOption());
		// The long downward swipe stops on the first option instead of passing it, and the shorter
		// upward one then moves a single option.
		swipe(picker, 50, 20, 50, 400);
		swipe(picker, 50, 80, 50, 40);
		assertEquals(Arrays.asList("city 3", "city 1", "city 2"), mSeen);

		assertTrue(scroll.canScroll());
		scroll.scrollTo(0, 150);
		// Three picker entries come first, so the scroll report is the fourth entry.
		assertEquals("scroll 150", mSeen.get(3));
		scroll.setScrollingEnabled(false);
		long now = SystemClock.uptimeMillis();
		// Once scrolling is disabled, neither touch handler takes the touch.
		assertFalse(scroll.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertFalse(scroll.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void fragmentLayoutHostsTheFragmentItsTagNames() throws Exception {
		// The same set is handed to the screen, and the list adapter must show one row per record.
		RecordSet benefits = API.benefits_index(mActivity, 1, "", 0);
		BenefitsActivity screen = Host.open(BenefitsActivity.class, "Categories", benefits);
		Host.settle(1000);
		FragmentLayout layout = screen.getFragmentLayout(R.id.frag_categories);
		CategoriesIndex fragment = (CategoriesIndex) layout.getFragment();
		// The fragment's view is attached directly to the layout.
		assertSame(layout, fragment.getView().getParent());
		assertEquals(benefits.size(), ((ListView) fragment.getView().findViewById(R.id.list)).getAdapter().getCount());
		// A second onReady keeps the existing fragment rather than creating a new one.
		layout.onReady();
		assertSame(fragment, layout.getFragment());

		FragmentLayout unknown = new FragmentLayout(screen);
		// The tag names a fragment class; an unknown class leaves no fragment instead of throwing.
		unknown.setTag("com.pellaria.chrysler.NoSuchFragment");
		unknown.onReady();
		assertNull(unknown.getFragment());
	}

	private TextView text(String text) {
		TextView view = new TextView(mActivity);
		view.setText(text);
		return view;
	}

	/**
	 * Gives, in child order, the resource each dot image was created from, to compare against the
	 * active and inactive drawables.
	 */
	private static List<Integer> dots(ViewGroup dots) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < dots.getChildCount(); i++) {
			ids.add(shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return ids;
	}

	/** A finger across the view, quick enough to fling. */
	private void swipe(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Four moves 10 ms apart and a release at 50 ms give enough speed for a fling, and frames
		// then lets it settle.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		frames();
	}

	/** The display: a frame each 16 ms for half a second, each drawing the screen. */
	private void frames() {
		View screen = mActivity.getWindow().getDecorView();
		// A bitmap the size of the window, drawn into on each frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			// View.draw calls computeScroll, which is where scrollers advance, so drawing on each
			// 16 ms step lets scroll animations run; 30 steps cover 480 ms.
			screen.draw(canvas);
		}
	}
}
