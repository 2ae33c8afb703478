/*
 * Robolectric tests for the dashboard (StartActivity): its pager of benefits, its empty text, the
 * terms screen, changing the city and following categories. Each test signs in first. dashboard()
 * builds the screen and records it so that @After can release the process-wide exit confirmation.
 * next() starts whatever a screen launched last, passing through Dispatcher when the intent
 * targets it. back() replays the device's lifecycle order when leaving a screen. pages() and
 * activeDot() read the pager's titles and its highlighted dot.
 */
package com.pellaria.chrysler.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.account.AccountActivity;
import com.pellaria.chrysler.benefits.BenefitsActivity;
import com.pellaria.chrysler.map.MapActivity;
import com.pellaria.chrysler.views.TermsAndConditionsText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The dashboard, the terms, changing the city and the followed categories. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Runs before every test, so each test starts signed in with both stored flags set before any
	 * dashboard is built; InstructionsTest covers the opposite flag values.
	 */
	@Before
	public void signIn() throws Exception {
		Host.signIn("ana.gomez@correo.example", "Clave2026");
		SharedStorage.put(Host.context(), "instructions_shown", true);
		SharedStorage.put(Host.context(), "first_time_started", false);
	}

	private StartActivity opened;

	/** The dashboard's exit confirmation is process-wide: later tests must not find it taken. */
	@After
	public void releaseExitConfirmation() {
		// Skips the reset when no dashboard was opened.
		if (opened != null) {
			opened.resetConfirmExitTextSet();
		}
	}

	ActivityController<StartActivity> dashboard() {
		ActivityController<StartActivity> dashboard = Robolectric.buildActivity(StartActivity.class,
				DalmeriaActivity.actionIntent(Host.context(), StartActivity.class, "Dashboard")).setup();
		Host.settle(0);
		// Recorded so that the exit confirmation is released even when the test fails afterwards.
		opened = dashboard.get();
		return dashboard;
	}

	/** Starts what the activity started last, through Dispatcher as the device does, keeping its controller. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> next(Activity from) throws Exception {
		// Robolectric removes the intent it returns here, so a second call sees the next one or
		// null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Makes only one hop: when the intent targets Dispatcher, Dispatcher is run and the intent
		// it starts in turn is used instead.
		if (intent.getComponent().getClassName().equals(Dispatcher.class.getName())) {
			intent = shadowOf(Robolectric.buildActivity(Dispatcher.class, intent).setup().get()).getNextStartedActivity();
		}
		// The target class comes from the intent's component, and setup() takes the new screen
		// through create, start and resume.
		ActivityController<Activity> started = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		Host.settle(0);
		return started;
	}

	/** Leaves the screen on top with Back and comes back to the one below, as the device orders it. */
	static Activity back(ActivityController<Activity> top, ActivityController<? extends Activity> below) throws Exception {
		// The order matters: the top screen handles Back and pauses, the screen below restarts and
		// resumes, and only then is the top stopped and destroyed.
		top.get().onBackPressed();
		top.pause();
		below.restart().resume();
		Host.settle(0);
		top.stop().destroy();
		return Host.follow(below.get());
	}

	/**
	 * Keeps only the first line of each page's name and ends every name with ';'. An empty pager
	 * gives "", and five pages give five names, each followed by ';'.
	 */
	static String pages(Activity dashboard) {
		StringBuilder names = new StringBuilder();
		LockingHorizontalScrollView pager = (LockingHorizontalScrollView) dashboard.findViewById(R.id.start_benefits_wrapper);
		// wide is the scroll view's row of page views, so each child is one page.
		for (int i = 0; i < pager.wide.getChildCount(); i++) {
			names.append(((TextView) pager.wide.getChildAt(i).findViewById(R.id.txt_name)).getText().toString().split("\n")[0]).append(';');
		}
		return names.toString();
	}

	/**
	 * Returns the index of the first dot drawn from dot_active, or -1 when none is.
	 */
	static int activeDot(Activity dashboard) {
		ViewGroup dots = (ViewGroup) dashboard.findViewById(R.id.start_dots_container);
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_active) {
				return i;
			}
		}
		return -1;
	}

	static String menuCity(Activity activity) {
		return ((TextView) activity.findViewById(R.id.btn_menu_change_city)).getText().toString();
	}

	@Test
	public void dashboardPagesTheFiveNearestAndOpensDetails() throws Exception {
		StartActivity dashboard = dashboard().get();
		assertEquals("Cinemas Calle 82;Lavadero Express;Lubricentro Autopista;Hotel Parque 93;Parrilla El Chicó;", pages(dashboard));
		assertEquals(5, ((ViewGroup) dashboard.findViewById(R.id.start_dots_container)).getChildCount());
		assertEquals(0, activeDot(dashboard));
		assertTrue(dashboard.findViewById(R.id.txt_empty).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.footer_container).getVisibility());

		((LockingHorizontalScrollView) dashboard.findViewById(R.id.start_benefits_wrapper)).setPosition(3);
		assertEquals(3, activeDot(dashboard));
		Host.tap(dashboard, R.id.btn_benefit_details);
		Intent details = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("Details", details.getStringExtra("_action"));
		// The benefit reaches the details screen as a map in the _argument-0 extra, with the
		// screen named by _action.
		assertEquals("Hotel Parque 93", ((java.util.Map<?, ?>) details.getSerializableExtra("_argument-0")).get("name"));

		// Header button 0 opens the side menu overlay, 2 opens BenefitsActivity, and 3 opens the
		// near-me map.
		HeaderBH.getHeaderButton(dashboard, 0).performClick();
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.content_overlay).getVisibility());
		HeaderBH.getHeaderButton(dashboard, 2).performClick();
		assertEquals(BenefitsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		HeaderBH.getHeaderButton(dashboard, 3).performClick();
		Intent near = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), near.getComponent().getClassName());
		assertEquals("NearAllCategories", near.getStringExtra("_action"));
	}

	@Test
	public void dashboardWithoutSelectedBenefitsShowsItsEmptyText() throws Exception {
		// Only Salud y belleza followed: none of its benefits is in the dashboard selection.
		SharedStorage.put(Host.context(), User.SHARED_FALLOWING_KEY, "5");
		// With only category 5 followed, the pager has no pages and the empty text shows instead.
		StartActivity dashboard = dashboard().get();
		assertEquals("", pages(dashboard));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.txt_empty).getVisibility());
	}

	@Test
	public void changingTheCityReloadsTheDashboard() throws Exception {
		ActivityController<StartActivity> dashboard = dashboard();
		assertTrue(menuCity(dashboard.get()).endsWith("BOGOTÁ"));
		assertEquals("HOY EN BOGOTÁ", ((TextView) dashboard.get().findViewById(R.id.header_title)).getText().toString());
		Host.tap(dashboard.get(), R.id.btn_menu_change_city);
		// The dashboard is paused before the city screen is built, mirroring the device's order.
		dashboard.pause();
		ActivityController<Activity> cities = next(dashboard.get());
		ListView list = (ListView) cities.get().findViewById(R.id.list);
		assertEquals(4, list.getChildCount());
		// Index 2 of getCompoundDrawables() is the right-hand drawable, which shows the check for
		// the current city in the first row.
		assertEquals(R.drawable.input_ic_check, shadowOf(((TextView) list.getChildAt(0)).getCompoundDrawables()[2]).getCreatedFromResId());
		list.getChildAt(1).performClick();
		Host.settle(0);
		// After tapping the second row, the check moves to it and the first row shows the empty
		// box.
		assertEquals(R.drawable.input_ic_check, shadowOf(((TextView) list.getChildAt(1)).getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals(R.drawable.input_ic_empty, shadowOf(((TextView) list.getChildAt(0)).getCompoundDrawables()[2]).getCreatedFromResId());

		// Header button 12 applies the choice: city id 2 is stored and the city screen finishes.
		HeaderBH.getHeaderButton((AppActivity) cities.get(), 12).performClick();
		assertEquals(2, User.getUserSelectedCityID(Host.context()));
		assertTrue(cities.get().isFinishing());
		// The reset: the refreshed city screen closes itself, and the dashboard below shows the new city.
		ActivityController<Activity> refreshed = next(cities.get());
		assertTrue(refreshed.get().isFinishing());
		cities.pause().stop().destroy();
		dashboard.restart().resume();
		Host.settle(0);
		Activity shown = Host.follow(dashboard.get());
		assertEquals("Dashboard", ((AppActivity) shown).getAction());
		// The message argument puts the actual menu text into the failure report.
		assertTrue(menuCity(shown), menuCity(shown).endsWith("MEDELLÍN"));
		assertEquals("HOY EN MEDELLÍN", ((TextView) shown.findViewById(R.id.header_title)).getText().toString());
		// The new city's dashboard has a single page.
		assertEquals("Restaurante El Poblado;", pages(shown));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_menu_logout).getVisibility());
	}

	@Test
	public void unfollowingACategoryReloadsTheDashboard() throws Exception {
		ActivityController<StartActivity> dashboard = dashboard();
		Host.tap(dashboard.get(), R.id.btn_menu_fallowing);
		dashboard.pause();
		// The screen opened from the menu is StartActivity again, with the Fallowing action.
		ActivityController<Activity> following = next(dashboard.get());
		assertEquals("Fallowing", ((AppActivity) following.get()).getAction());
		ListView list = (ListView) following.get().findViewById(R.id.list);
		assertEquals(6, list.getChildCount());
		// Entretenimiento, the fourth category, stops being followed.
		list.getChildAt(3).performClick();
		// Back applies the change: the followed ids lose 4, and the dashboard swaps Cinemas Calle
		// 82 for Restaurante La Candelaria as its fifth page.
		Activity shown = back(following, dashboard);
		assertEquals("1, 2, 3, 5, 6", User.getFallowingCategories(shown));
		assertEquals("Lavadero Express;Lubricentro Autopista;Hotel Parque 93;Parrilla El Chicó;Restaurante La Candelaria;", pages(shown));
	}

	@Test
	public void termsOpenFromTheMenuAndFromTheTermsSentence() throws Exception {
		StartActivity dashboard = dashboard().get();
		Host.tap(dashboard, R.id.btn_menu_terminos_y_condiciones);
		Activity terms = Host.follow(dashboard);
		assertEquals("TermsAndConditions", ((AppActivity) terms).getAction());
		// The message argument shows the whole screen text when the terms text is missing.
		assertTrue(Host.screen(terms), Host.screen(terms).contains(terms.getString(R.string.terminos_y_condiciones_texto)));

		Activity friend = Host.open(AccountActivity.class, "SubscribeAFriend", false);
		TextView sentence = terms(friend.getWindow().getDecorView());
		Spanned text = (Spanned) sentence.getText();
		// The sentence's first clickable span must cover exactly the underlined part, and clicking
		// it opens the terms screen.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(friend.getString(R.string.al_presionar_inscribir_amigo__underline_part),
				text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		links[0].onClick(sentence);
		assertEquals("TermsAndConditions", ((AppActivity) Host.follow(friend)).getAction());
	}

	/**
	 * Depth-first search that returns the first TermsAndConditionsText found, or null when the
	 * tree holds none.
	 */
	static TextView terms(View view) {
		if (view instanceof TermsAndConditionsText) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = terms(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
