/*
 * Robolectric tests for the near-me map screen. Each test signs in and builds a MapActivity for
 * the NearAllCategories action. Pins are read by walking the map container's view tree for shown
 * Marker views, and rows are read from the list adapter's Record names. Filtering runs the way a
 * device orders it: tap the filter button, follow to the filter screen and untick categories, then
 * pause and stop the map. After applying or pressing Back on the filter screen, the map is
 * restarted and resumed.
 */
package com.pellaria.chrysler.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.google.android.gms.maps.model.Marker;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Benefits near me on the map and in the list, and their category filter. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

	/**
	 * Returns the controller rather than the activity, so the filter test can drive pause, stop,
	 * restart and resume itself.
	 */
	private static ActivityController<MapActivity> nearMe() throws Exception {
		Host.signIn("ana.gomez@correo.example", "Clave2026");
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
				DalmeriaActivity.actionIntent(Host.context(), MapActivity.class, "NearAllCategories")).setup();
		Host.settle(0);
		return controller;
	}

	/** The titles of the shown pins. */
	private static List<String> pins(Activity activity) {
		List<String> pins = new ArrayList<String>();
		// The walk starts at map_container, so only markers placed on the map are collected, not
		// list rows.
		pins(activity.findViewById(R.id.map_container), pins);
		return pins;
	}

	private static void pins(View view, List<String> pins) {
		// isShown also checks every ancestor's visibility, so a marker inside a hidden parent is
		// skipped as well as a hidden one.
		if (view instanceof Marker && view.isShown())
			pins.add(((Marker) view).getText().toString());
		// The instanceof test in the loop condition ends the recursion at leaf views, which have
		// no children to visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			pins(((ViewGroup) view).getChildAt(i), pins);
	}

	/**
	 * Taps the view showing the given text inside the view with id in, then returns the screen
	 * that opened as a result.
	 */
	private static Activity tap(Activity activity, int in, String line) throws Exception {
		Host.tapText(activity.findViewById(in), line);
		return Host.follow(activity);
	}

	/**
	 * The filter screen is also a MapActivity. Categories not named in untick keep their tick, so
	 * calling this with no names changes nothing.
	 */
	private static Activity filter(MapActivity nearMe, String... untick) throws Exception {
		Host.tap(nearMe, R.id.btn_filtrat);
		MapActivity filter = (MapActivity) Host.follow(nearMe);
		for (String category : untick)
			tap(filter, R.id.list, category);
		return filter;
	}

	/**
	 * A row tap and a pin tap each open a benefit whose screen text is its name, a line break,
	 * then its category. The header arrow flips the label between all categories and followed
	 * categories, and two clicks bring back the first label.
	 */
	@Test
	public void nearMePinsAndRowsOpenTheirBenefitAndTheHeaderTogglesCategories() throws Exception {
		MapActivity nearMe = nearMe().get();
		assertTrue(pins(nearMe).contains("Chicó"));
		assertTrue(Host.screen(tap(nearMe, R.id.list, "Zona G")).contains("Spa Zona G\nSalud y belleza"));
		assertTrue(Host.screen(tap(nearMe, R.id.map_container, "Chicó")).contains("Parrilla El Chicó\nRestaurantes"));

		TextView categories = (TextView) nearMe.findViewById(R.id.txt_small);
		assertEquals("Todas las categorías", categories.getText().toString());
		HeaderBH.getHeaderButton(nearMe, HeaderBH.HEADER_BUTTON_ARROUND_ME).performClick();
		assertEquals("Categorías que sigues", categories.getText().toString());
		HeaderBH.getHeaderButton(nearMe, HeaderBH.HEADER_BUTTON_ARROUND_ME).performClick();
		assertEquals("Todas las categorías", categories.getText().toString());
	}

	@Test
	public void onlyLocationsWithin5KmNearestFirst() throws Exception {
		MapActivity nearMe = nearMe().get();
		// Expected names in nearest-first order. Pins are compared only as a set, but the rows
		// must equal this list exactly, so row order is checked too.
		List<String> inside = Arrays.asList("Zona G", "Calle 85", "Calle 82", "Calle 80", "La Castellana", "Avenida 68", "Parque 93", "Chicó");
		List<String> pins = pins(nearMe);
		assertEquals(inside.size(), pins.size());
		assertTrue(pins.containsAll(inside));
		ListView list = (ListView) nearMe.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((Record) list.getAdapter().getItem(i)).get("name"));
		assertEquals(inside, rows);
	}

	@Test
	public void filterShowsOnlyTheTickedCategoriesAndBackKeepsTheOldFilter() throws Exception {
		ActivityController<MapActivity> controller = nearMe();
		Activity filter = filter(controller.get(), "Restaurantes", "Hoteles");
		// The map is paused and stopped before the filter screen closes, as it would be while
		// covered on a device.
		controller.pause().stop();
		HeaderBH.getHeaderButton((MapActivity) filter, HeaderBH.HEADER_BUTTON_APLICAR_FILTRO).performClick();
		assertTrue(filter.isFinishing());
		// Restarting and resuming the map is what makes it show the newly applied filter.
		controller.restart().resume();
		Host.settle(0);
		List<String> pins = pins(controller.get());
		// Unticking two categories leaves 6 of the 8 locations, and the two dropped ones are named
		// on the next line.
		assertEquals(6, pins.size());
		assertTrue(!pins.contains("Chicó") && !pins.contains("Parque 93") && pins.contains("Zona G"));
		assertEquals(null, Host.withText(controller.get().findViewById(R.id.list), "Chicó"));

		filter = filter(controller.get(), "Salud y belleza");
		controller.pause().stop();
		filter.onBackPressed();
		controller.restart().resume();
		Host.settle(0);
		// Back discards the Salud y belleza untick, so the pins equal the previous list, order
		// included.
		assertEquals(pins, pins(controller.get()));

		// Only Viajes, which has nothing within 5 km: the pins and the rows go.
		filter = filter(controller.get(), "Salud y belleza", "Talleres y repuestos", "Entretenimiento");
		// The result depends on the filter screen reopening with Restaurantes and Hoteles still
		// unticked from the first apply.
		controller.pause().stop();
		HeaderBH.getHeaderButton((MapActivity) filter, HeaderBH.HEADER_BUTTON_APLICAR_FILTRO).performClick();
		controller.restart().resume();
		Host.settle(0);
		assertEquals(0, pins(controller.get()).size());
		// The list empties as well as the map.
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.list)).getCount());
	}
}
