/*
 * Robolectric tests for a benefit's other-locations screen and the favourites screen, run against
 * the stub server with the device placed at Host.LAT/LNG where distances matter. The locations
 * screen can switch from its list to a map of pins, and taps on rows or pins lead to that
 * location's details. The favourites screen groups benefits under category titles; a swipe shows a
 * row's delete button, and deleting removes the favourite on the server, removes the category
 * title with its last favourite, and animates the rows below. The helpers find views by their
 * visible text and climb parents to reach the row a text belongs to.
 */
package com.pellaria.chrysler.benefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A benefit's other locations, and the favourites list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private static View find(Activity activity, String line) {
		// Host.withText returns null when no view shows this text, which the tests use to check
		// that a row or pin has gone.
		return Host.withText(activity.getWindow().getDecorView(), line);
	}

	private static Activity tap(Activity activity, String line) throws Exception {
		Host.tapText(activity.getWindow().getDecorView(), line);
		// Taps the view showing this text, then moves to the activity that the tap started.
		return Host.follow(activity);
	}

	private static Activity favorites(int... ids) throws Exception {
		// Signs in as a second user so that favourites added here do not change the first user's
		// data. Each id is added on the server before the screen loads.
		Host.signIn("carlos.ruiz@correo.example", "Motor1234");
		for (int id : ids)
			API.favorites_add(Host.context(), id);
		return Host.open(BenefitsActivity.class, "Favorites");
	}

	private static void delete(Activity screen, String name) {
		View row = find(screen, name);
		// The text view sits inside the row, so the loop climbs parents until it reaches the
		// FavoriteItem that owns the delete button.
		while (!(row instanceof FavoriteItem))
			row = (View) row.getParent();
		row.findViewById(R.id.btn_delete).performClick();
		// The longer settle lets the server call and the removal animation finish before the
		// caller checks the screen.
		Host.settle(1000);
	}

	private static boolean isFavorite(int id) throws Exception {
		for (Record favorite : API.favorites_index(Host.context()))
			if (favorite.getInt("id") == id)
				return true;
		return false;
	}

	@Test
	public void moreLocationsListNearestFirstAndRowOrPinOpensThatLocation() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		Activity category = Host.open(BenefitsActivity.class, "Categories", new Record("id", 3, "name", "Talleres y repuestos"));
		AppActivity more = (AppActivity) tap(category, "Lubricentro Autopista");
		assertEquals("DetailsMoreLocations", more.getAction());
		String screen = Host.screen(more);
		// Host.screen renders the visible texts one per line. The check pins the count line, the
		// nearer location first, and its address line.
		assertTrue(screen, screen.contains("2 ubicaciones válidas en Bogotá\n  Avenida 68\nAvenida 68 # 13-20\n  Autopista Norte\n"));
		assertTrue(Host.screen(tap(more, "Avenida 68")).contains("6014203030"));

		// The header toggle swaps the list for the map; after it the list is hidden and taps land
		// on pins labelled with the location names.
		HeaderBH.getHeaderButton(more, HeaderBH.HEADER_BUTTON_TOGGLE_MAP_LIST).performClick();
		assertFalse(more.findViewById(R.id.list).isShown());
		Activity details = tap(more, "Autopista Norte");
		assertEquals("Details", details.getIntent().getStringExtra("_action"));
		assertTrue(Host.screen(details).contains("6016145500"));
	}

	@Test
	public void aLocationWithoutLongitudeIsListedWithoutAPin() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		// Edits the stub server's shared state directly: this location gets a latitude with no
		// longitude. The finally block puts the full value back so later tests see the usual data.
		JSONObject location = stub.Server.api.state.getJSONArray("benefits").getJSONObject(3).getJSONArray("locations").getJSONObject(1);
		location.put("gps_location", "4.632");
		try {
			Activity category = Host.open(BenefitsActivity.class, "Categories", new Record("id", 3, "name", "Talleres y repuestos"));
			AppActivity more = (AppActivity) tap(category, "Lubricentro Autopista");
			assertTrue(Host.screen(more).contains("  Avenida 68\nAvenida 68 # 13-20\n"));
			HeaderBH.getHeaderButton(more, HeaderBH.HEADER_BUTTON_TOGGLE_MAP_LIST).performClick();
			assertNotNull(find(more, "Autopista Norte"));
			// The location still appears in the list but has no pin on the map.
			assertNull(find(more, "Avenida 68"));
		} finally {
			location.put("gps_location", "4.632,-74.118");
		}
	}

	@Test
	public void favoritesThatCannotLoadSaySo() throws Exception {
		Host.signIn("carlos.ruiz@correo.example", "Motor1234");
		// Zero makes the framework report no network connection; null in the finally block
		// restores the normal check so other tests are not affected.
		Global.setDebugNetworkConnection(0);
		try {
			ShadowToast.reset();
			Host.open(BenefitsActivity.class, "Favorites");
			assertEquals(Host.context().getString(R.string.network_connection_is_not_available), ShadowToast.getTextOfLatestToast());
		} finally {
			Global.setDebugNetworkConnection(null);
		}
	}

	@Test
	public void favoritesGroupedUnderTitlesSwipedRowIsDeletedWithItsTitle() throws Exception {
		Activity screen = favorites(2, 6);
		assertTrue(Host.screen(screen).contains("  Restaurantes\n  Parrilla El Chicó\n"));
		assertTrue(Host.screen(screen).contains("  Salud y belleza\n  Spa Zona G\n2,9 km\n"));

		View row = find(screen, "Spa Zona G");
		// The swipe has to reach the sliding container, not the text view inside it.
		while (row.getId() != R.id.item_container)
			row = (View) row.getParent();
		// A down, move and up sequence drags left across the row. After settling, the container
		// must rest shifted left by exactly the width of the delete button (within half a pixel),
		// so that the button is uncovered.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 10, 0));
		Host.settle(1000);
		assertTrue(row.getTranslationX() < 0);
		assertEquals(-((View) row.getParent()).findViewById(R.id.btn_delete).getWidth(), row.getTranslationX(), 0.5);

		delete(screen, "Spa Zona G");
		assertNull(find(screen, "Spa Zona G"));
		// Spa Zona G was the only favourite under this title, so the title goes with it.
		assertNull(find(screen, "Salud y belleza"));
		assertFalse(isFavorite(6));

		Activity details = tap(screen, "Parrilla El Chicó");
		assertEquals("Details", details.getIntent().getStringExtra("_action"));
		assertTrue(Host.screen(details).contains("Calle 93 # 11-30"));
	}

	@Test
	public void aCategoryTitleGoesOnlyWithItsLastFavorite() throws Exception {
		// Hoteles holds one of these favourites and Restaurantes holds two. Deleting the hotel
		// removes its title, but deleting one restaurant leaves the title and the other restaurant
		// in place.
		Activity screen = favorites(3, 1, 2);
		delete(screen, "Hotel Parque 93");
		assertNull(find(screen, "Hoteles"));
		delete(screen, "Parrilla El Chicó");
		assertNotNull(find(screen, "Restaurantes"));
		assertNotNull(find(screen, "Restaurante La Candelaria"));
		assertFalse(isFavorite(2));
		assertTrue(isFavorite(1));
	}

	@Test
	public void rowsBelowADeletedFavoriteSlideUpFromWhereTheyWere() throws Exception {
		Activity screen = favorites(3, 1, 2, 6);
		ListView list = (ListView) screen.findViewById(R.id.list);
		List<Float> offsets = new ArrayList<>();
		// Records every child's vertical offset on each frame during the delete animation. Rows
		// below the removed one must start lower, a positive offset, and slide up, and no row may
		// go above its place.
		list.getViewTreeObserver().addOnPreDrawListener(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				offsets.add(list.getChildAt(i).getTranslationY());
			return true;
		});
		delete(screen, "Restaurante La Candelaria");
		assertTrue(offsets.toString(), Collections.max(offsets) > 0 && Collections.min(offsets) >= 0);
	}
}
