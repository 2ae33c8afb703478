/*
 * Robolectric tests for the benefits screens, each run after signing in to the stub server: the
 * category grid with its search, one category's benefits sorted by distance, a benefit's details
 * page, and the favourite toggle in its header. The helpers tell screens apart by the "_action"
 * extra and read the "_argument-N" extras of each started intent. Rows are built by calling the
 * adapter directly, and the started-activity queue is consumed one intent at a time. Those two
 * facts let each test check both what a screen shows and where a tap leads.
 */
package com.pellaria.chrysler.benefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.views.SpannedListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** All categories and search, a category's benefits, a benefit's details and its favourite toggle. */
@RunWith(RobolectricTestRunner.class)
public class BenefitsTest {

	@Before
	public void signIn() throws Exception {
		// Runs before every test, so each screen opens with a signed-in user and the API calls
		// below reach the stub server's data for that user.
		Host.signIn("ana.gomez@correo.example", "Clave2026");
	}

	/** Binds the row as the list does and taps it (rows past the screen are not laid out). */
	static void tapRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Calling getView with a null convertView builds a new row even for positions the ListView
		// never laid out. Host.settle(0) then runs any work the click posted before the caller
		// checks toasts or started intents.
		list.getAdapter().getView(position, null, list).findViewById(R.id.item).performClick();
		Host.settle(0);
	}

	/**
	 * Shows each row as the user reads it. It prefers the title/subtitle text view, falls back to
	 * the "item" view, and joins lines with '|', so "Hoteles\n( 1 beneficios )" becomes "Hoteles|(
	 * 1 beneficios )".
	 */
	static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) (row.findViewById(R.id.txt_title_subtitle) != null ? row.findViewById(R.id.txt_title_subtitle) : row.findViewById(R.id.item));
			rows.add(text.getText().toString().replace('\n', '|'));
		}
		return rows;
	}

	static Intent started(Activity activity, String action) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// the next launch in order; a null action matches intents that carry no "_action" extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getStringExtra("_action"));
		return intent;
	}

	static Object argument(Intent intent, int i) {
		// Screens receive their arguments as serializable extras keyed "_argument-" plus a
		// zero-based index.
		return intent.getSerializableExtra("_argument-" + i);
	}

	static String search(Activity activity, String term) {
		((EditText) activity.findViewById(R.id.edit_search)).setText(term);
		Host.tap(activity, R.id.btn_search);
		// Returns the latest toast since the test runner started, so a search that shows no toast
		// hands back an earlier one; the tests compare the value only where a toast is expected.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void allCategoriesOpensACategoryOrSaysItIsEmpty() throws Exception {
		Activity all = Host.open(BenefitsActivity.class, "AllCategories");
		List<String> rows = rows(all);
		assertEquals(6, rows.size());
		assertEquals("Hoteles|( 1 beneficios )", rows.get(1));
		// Row 5 is a category with no benefits: tapping it must show the empty-list toast and
		// start nothing.
		tapRow(all, 5);
		assertEquals(all.getString(R.string.empty_list), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(all).getNextStartedActivity());
		tapRow(all, 2);
		assertEquals("Talleres y repuestos", ((HashMap<?, ?>) argument(started(all, "Categories"), 0)).get("name"));
	}

	@Test
	public void searchLooksInNameTypeDescriptionAndAddressNearestFirst() throws Exception {
		Activity all = Host.open(BenefitsActivity.class, "AllCategories");
		// A term of only spaces counts as empty, so nothing is launched.
		assertEquals(all.getString(R.string.empty_search), search(all, "   "));
		assertEquals(null, shadowOf(all).getNextStartedActivity());

		// Each pair is a term and the names expected in result order, separated by ';'. The pairs
		// check case-insensitive matching, matches in the type, description and address, and an
		// unmatched term ("museo") giving an empty list.
		String[][] cases = {{"PARRILLA", "Parrilla El Chicó"}, {"spa", "Spa Zona G"}, {"crispetas", "Cinemas Calle 82"},
				{"asados", "Parrilla El Chicó"}, {"NORTE", "Lubricentro Autopista"},
				{"calle 8", "Gimnasio Calle 85;Cinemas Calle 82;Lavadero Express"}, {"museo", ""}};
		for (String[] c : cases) {
			search(all, c[0]);
			Intent results = started(all, "AllCategories");
			// The results screen gets the trimmed term as its second argument and the list of
			// matching benefit maps as its first.
			assertEquals(c[0].trim(), argument(results, 1));
			StringBuilder names = new StringBuilder();
			for (Object benefit : (ArrayList<?>) argument(results, 0)) {
				names.append(names.length() > 0 ? ";" : "").append(((HashMap<?, ?>) benefit).get("name"));
			}
			assertEquals(c[0], c[1], names.toString());
		}

		// The results screen lists them with their distance, keeps the term and opens a result.
		search(all, "calle 8");
		Activity results = Host.follow(all);
		assertEquals("calle 8", ((EditText) results.findViewById(R.id.edit_search)).getText().toString());
		assertEquals(3, rows(results).size());
		// The distance line uses a decimal comma; only its first digit is fixed, so small changes
		// in the device position still pass.
		assertTrue(rows(results).get(0), rows(results).get(0).matches("Gimnasio Calle 85\\|3,\\d km"));
		tapRow(results, 2);
		assertEquals("Lavadero Express", ((HashMap<?, ?>) argument(started(results, "Details"), 0)).get("name"));
	}

	@Test
	public void categoryListsItsBenefitsNearestFirst() throws Exception {
		Record category = API.categories_index(Host.context()).get(2);
		Activity benefits = Host.open(BenefitsActivity.class, "Categories", category);
		assertEquals("Talleres y repuestos", ((TextView) benefits.findViewById(R.id.header_title)).getText().toString());
		// The count line has no id and is found by its "+count_" tag. It starts with the number of
		// benefits in the category.
		assertEquals("2 " + benefits.getString(R.string.beneficios_en_esta_categoria),
				((TextView) benefits.getWindow().getDecorView().findViewWithTag("+count_")).getText().toString());
		assertEquals("[Lavadero Express|4,0 km, Lubricentro Autopista|4,5 km]", rows(benefits).toString());
		tapRow(benefits, 1);
		assertEquals("Lubricentro Autopista", ((HashMap<?, ?>) argument(started(benefits, "Details"), 0)).get("name"));

		// A RecordSet argument rather than a single Record is shown with the city search header
		// instead of a category name.
		Activity found = Host.open(BenefitsActivity.class, "Categories", new RecordSet(category));
		assertEquals("BUSCAR EN BOGOTÁ", ((TextView) found.findViewById(R.id.header_title)).getText().toString());

		// A row given to another benefit before its icon arrives keeps the new benefit's tag.
		SpannedListItem row = new SpannedListItem(benefits);
		// The first load asks for the icon at this path. The second load gives the row a benefit
		// with no icon path before that icon arrives, and the drawable it sets must survive the
		// settle below.
		row.loadData(new Record("name", "Uno", "distance_txt", "1 km", "benefit", "10%", "color", "8e44ad", "icon", "/img/icon/8e44ad.png"));
		row.loadData(new Record("name", "Dos", "distance_txt", "2 km", "benefit", "10%", "color", "8e44ad", "icon", ""));
		Drawable tag = row.getCompoundDrawables()[0];
		Host.settle(0);
		assertSame(tag, row.getCompoundDrawables()[0]);
	}

	static String tagged(Activity activity, String tag) {
		// Text views on these screens carry tags that begin with '+'; the helper adds the prefix.
		return ((TextView) activity.getWindow().getDecorView().findViewWithTag("+" + tag)).getText().toString();
	}

	static int favoriteIcon(Activity details) {
		// Header button 8 is the favourite star. getCreatedFromResId shows which drawable resource
		// it currently shows.
		return shadowOf(((ImageView) HeaderBH.getHeaderButton((AppActivity) details, 8)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailsShowTheNearestOrChosenLocation() throws Exception {
		// Opening with only an id makes the screen load the details itself; benefit 1 starts out
		// as a favourite of this user.
		Activity details = Host.open(BenefitsActivity.class, "Details", 1);
		assertEquals(R.drawable.ic_fav_active, favoriteIcon(details));
		assertEquals("La Candelaria Calle 11 # 2-45", tagged(details, "name_address"));
		assertEquals("Bogotá, Colombia", tagged(details, "city_country"));
		assertEquals("Válido hasta el 30/06/2027", tagged(details, "alert_text"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_more_locations).getVisibility());
		Host.tap(details, R.id.btn_phone_primary);
		// The dialer intent has no "_action" extra, hence the null; the number is the primary
		// phone of the location shown.
		assertEquals("tel:6013421100", started(details, null).getDataString());
		Host.tap(details, R.id.btn_map);
		assertEquals("geo:4.5981,-74.0758?q=4.5981,-74.0758", started(details, null).getDataString());
		Host.tap(details, R.id.btn_user_benefit);
		assertEquals(Boolean.TRUE, argument(started(details, "Profile"), 0));

		// A chosen location wins over the nearest one.
		Record benefit = API.benefit_details(details, 1);
		// The second location is passed as the chosen one, so its address and phone replace those
		// of the nearest location.
		Activity chosen = Host.open(BenefitsActivity.class, "Details", benefit, benefit.getRecordSet("locations").get(1));
		assertEquals("Usaquén Carrera 6 # 119-24", tagged(chosen, "name_address"));
		Host.tap(chosen, R.id.btn_phone_primary);
		assertEquals("tel:6016201122", started(chosen, null).getDataString());

		// One location and no validity date: no link to more locations and no validity line.
		Record single = API.benefit_details(details, 2);
		single.remove("valid_until");
		Activity plain = Host.open(BenefitsActivity.class, "Details", single);
		assertEquals("Chicó Calle 93 # 11-30", tagged(plain, "name_address"));
		assertEquals(R.drawable.ic_fav_inactive, favoriteIcon(plain));
		assertTrue(plain.findViewById(R.id.btn_more_locations).getVisibility() != View.VISIBLE);
		// With "valid_until" removed, the validity line view is hidden completely (GONE), not just
		// emptied.
		assertEquals(View.GONE, plain.findViewById(R.id.txt_link_to_numero_vin).getVisibility());
	}

	@Test
	public void benefitWithSeveralLocationsAndNoneChosenOpensTheList() throws Exception {
		Record benefit = API.benefit_details(Host.context(), 7);
		Activity details = Host.open(BenefitsActivity.class, "Details", benefit);
		// Benefit 7 has several locations and none was chosen, so the details screen finishes at
		// once and starts the locations list.
		assertTrue(details.isFinishing());
		assertEquals("DetailsMoreLocations", started(details, "DetailsMoreLocations").getStringExtra("_action"));
	}

	static boolean favorite(int id) throws Exception {
		// Reads the server's favourites each time rather than trusting the icon, so the test
		// checks what was stored.
		for (Record favorite : API.favorites_index(Host.context())) {
			if (favorite.getInt("id") == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void favouriteToggleFollowsTheServer() throws Exception {
		Activity details = Host.open(BenefitsActivity.class, "Details", 3);
		// The starting state is read from the server, so the test holds whether or not benefit 3
		// begins as a favourite.
		boolean before = favorite(3);
		assertEquals(before ? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive, favoriteIcon(details));
		for (int i = 0; i < 2; i++) {
			HeaderBH.getHeaderButton((AppActivity) details, 8).performClick();
			Host.settle(0);
			// The first click flips the state and the second flips it back; after each click the
			// server and the icon must agree.
			boolean now = i == 0 ? !before : before;
			assertEquals(now, favorite(3));
			assertEquals(now ? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive, favoriteIcon(details));
		}
	}
}
