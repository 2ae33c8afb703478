/*
 * Binds the replacement server's city rows to a ListView, GridView, Spinner, HorizontalListView
 * and ViewPager through RecordSetAdapter and ViewPagerAdapter. Each test opens the development
 * screen, fetches the four cities and adds an upper-cased name_big to each; the lists show that
 * value. Paging runs through CityPages; its callbacks and the adapters' onClick append to mSeen,
 * so the order of events can be compared. restore clears the network override and the shared
 * empty-view id after each test.
 */
package com.dalmeria.studio.data;

import static com.dalmeria.studio.LoadersTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.view.HorizontalListView;
import com.pellaria.chrysler.API;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * RecordSetAdapter on each kind of list, with its paginator and empty view, and
 * ViewPagerAdapter, on rows of the replacement server's cities.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSetAdapterTest {

	private DalmeriaActivity mActivity;
	/**
	 * The assertions below rely on this order: Bogotá, Medellín, Cali, Barranquilla.
	 */
	private RecordSet mCities;
	private final List<String> mSeen = new ArrayList<>();

	@Before
	public void open() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		mActivity = Host.open(DevelopmentActivity.class, "Index");
		mCities = named(API.cities_index(mActivity));
	}

	@After
	public void restore() {
		Global.setDebugNetworkConnection(null);
		// The empty-view id is shared by all adapters, so it is set back to -1 for the next test.
		RecordSetAdapter.setEmpty(-1);
	}

	@Test
	public void listPagesInMoreRowsAndReportsTaps() {
		ListView list = new ListView(mActivity);
		mActivity.setContentView(list);
		// With no network, the paginator's first load reports "no network" and keeps its footer.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		final CityPages pages = new CityPages();
		// The adapter starts with the first two cities, and the paginator loads the rest.
		final RecordSetAdapter adapter = new RecordSetAdapter(mActivity, slice(mCities, 0), R.layout.city__index_frag_item, list) {
			public RecordSetPaginator definePaginator() { return pages; }
			public void onClick(Record city, Integer position, View v, View row) { mSeen.add("tap " + position + " " + city.get("name")); }
		};
		settleUntil(() -> mSeen.contains("no network"));
		assertEquals(1, list.getFooterViewsCount());

		Global.setDebugNetworkConnection(null);
		// Clicking the footer retries: onTryAgain first, then a page with the last two cities,
		// then a page with no rows, after which onFinished removes the footer.
		pages.getFooterPreloader().performClick();
		settleUntil(() -> mSeen.contains("finished"));
		assertEquals(Arrays.asList("no network", "try again", "loading", "page", "loading", "page", "finished"), mSeen);
		assertEquals(4, adapter.getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("BARRANQUILLA", texts(list).get(3));

		// The third row is Cali, and onClick gets its position, 2.
		list.getChildAt(2).findViewById(R.id.item).performClick();
		assertEquals("tap 2 Cali", mSeen.get(mSeen.size() - 1));
	}

	@Test
	public void gridSpinnerAndHorizontalListBindTheirRows() {
		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		GridView grid = new GridView(mActivity);
		grid.setNumColumns(2);
		Spinner spinner = new Spinner(mActivity);
		HorizontalListView row = new HorizontalListView(mActivity, null);
		root.addView(grid, new LinearLayout.LayoutParams(-1, 300));
		root.addView(spinner);
		root.addView(row, new LinearLayout.LayoutParams(-1, 150));
		mActivity.setContentView(root);
		for (View view : new View[] {grid, spinner, row}) {
			// The same anonymous adapter serves all three views; mListView tells which one
			// reported the tap.
			new RecordSetAdapter(mActivity, mCities, R.layout.city__index_frag_item, view) {
				public void onClick(Record city, Integer position, View v, View row) { mSeen.add(mListView.getClass().getSimpleName() + " " + city.get("name")); }
			};
		}
		Host.settle(0);
		// Only the Spinner reports by itself, because it selects its first row when it is laid
		// out.
		assertEquals(Arrays.asList("Spinner Bogotá"), mSeen);
		assertEquals(Arrays.asList("BOGOTÁ", "MEDELLÍN", "CALI", "BARRANQUILLA"), texts(grid));
		// The fourth cell of the two-column grid is Barranquilla.
		grid.getChildAt(3).findViewById(R.id.item).performClick();
		assertEquals("GridView Barranquilla", mSeen.get(1));

		spinner.setSelection(1);
		Host.settle(0);
		assertEquals("Spinner Medellín", mSeen.get(mSeen.size() - 1));
		// The drop-down row uses the same layout and shows the same text.
		assertEquals("MEDELLÍN", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.item)).getText().toString());
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart, one pixel inside the third child, count as a tap on Cali.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getChildAt(2).getLeft() + 1, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getChildAt(2).getLeft() + 1, 10, 0));
		assertEquals("HorizontalListView Cali", mSeen.get(mSeen.size() - 1));
	}

	/** Several layouts by type, recycled only into their own layout; the shared empty view. */
	@Test
	public void layoutTypesAndTheEmptyView() {
		LinearLayout root = new LinearLayout(mActivity);
		ListView list = new ListView(mActivity);
		TextView empty = new TextView(mActivity);
		empty.setId(R.id.txt_empty);
		empty.setVisibility(View.GONE);
		root.addView(list);
		root.addView(empty);
		mActivity.setContentView(root);
		RecordSetAdapter.setEmpty(R.id.txt_empty);

		// A title row of layout type 1 comes first, then the cities with type 0.
		RecordSet rows = new RecordSet(new Record("category_name", "Ciudades", "layout_type", 1));
		for (Record city : slice(mCities, 0)) {
			city.put("layout_type", 0);
			rows.add(city);
		}
		// Maps each layout type to the layout it inflates.
		SparseIntArray layouts = new SparseIntArray();
		layouts.append(0, R.layout.city__index_frag_item);
		layouts.append(1, R.layout.z__list_title);
		RecordSetAdapter adapter = new RecordSetAdapter(mActivity, rows, layouts, list) {
			protected int getItemLayoutType(Record record, View convertView) { return record.getInt("layout_type"); }
		};
		Host.settle(0);
		assertEquals(Arrays.asList("Ciudades", "BOGOTÁ", "MEDELLÍN"), texts(list));
		View title = list.getChildAt(0), city = list.getChildAt(1);
		// ViewHolder remembers which layout a row was inflated from.
		assertEquals(R.layout.z__list_title, ViewHolder.getViewHolder(title).getItemLayout());
		// The title row is offered for a city position, so a new view is inflated; a city row
		// offered for a city is reused as it is.
		View fromTitle = adapter.getView(2, title, list);
		assertNotSame(title, fromTitle);
		assertEquals("MEDELLÍN", ((TextView) fromTitle.findViewById(R.id.item)).getText().toString());
		assertSame(city, adapter.getView(2, city, list));
		assertEquals(View.GONE, empty.getVisibility());

		// The list stays visible until its last row is removed; then it hides and the shared empty
		// view appears.
		adapter.remove(2);
		adapter.remove(1);
		assertEquals(View.VISIBLE, list.getVisibility());
		adapter.remove(0);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());

		// A new adapter with rows shows the list again and hides the empty view.
		new RecordSetAdapter(mActivity, slice(mCities, 2), R.layout.city__index_frag_item, list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());

		// A list with a header stays to show it.
		list.addHeaderView(new TextView(mActivity));
		// With a header, an empty set keeps the list visible, while the empty view is still shown.
		new RecordSetAdapter(mActivity, new RecordSet(), R.layout.city__index_frag_item, list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void viewPagerAdapterKeepsThePagesAroundTheCurrentOne() throws Exception {
		ViewPager pager = new ViewPager(mActivity);
		pager.setId(View.generateViewId());
		mActivity.setContentView(pager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(mActivity, pager.getId(), mCities, mCities.size()) {
			public DalmeriaFragment<DalmeriaActivity> getFragment(RecordSet data, int position, ViewPager pager) {
				// Each page is a new CityPage with that position's city.
				return new CityPage().setData(data.get(position));
			}

			public void onPageChanged(int position) { mSeen.add("page " + position); }
		};
		Host.settle(0);
		// At the start, pages 0 and 1 exist but page 2 does not.
		assertEquals("Bogotá", name(adapter, 0));
		assertNull(adapter.getFragmentOnPosition(2));

		pager.setCurrentItem(2, false);
		Host.settle(0);
		assertEquals(Arrays.asList("page 2"), mSeen);
		assertEquals(2, adapter.getCurrentPosition());
		// With page 2 current, page 0 has been dropped and page 3 exists.
		assertNull(adapter.getFragmentOnPosition(0));
		assertEquals("Barranquilla", name(adapter, 3));

		// A second slideshow replaces the first, and leaving the screen ends it.
		adapter.slideShow(1);
		adapter.slideShow(1);
		// Waits up to 5 seconds for the slideshow to leave page 2, then waits 300 ms more to see
		// that it took only one step.
		for (long end = System.currentTimeMillis() + 5000; pager.getCurrentItem() == 2 && System.currentTimeMillis() < end; ) {
			Host.settle(0);
		}
		Thread.sleep(300);
		Host.settle(0);
		assertEquals(3, pager.getCurrentItem());
		mActivity.finish();
		Thread.sleep(1500);
		Host.settle(0);
		// Once the activity is finishing, the pager no longer moves, even 1.5 seconds later.
		assertEquals(3, pager.getCurrentItem());
	}

	/** Rows added or set after an empty start are shown; a page that cannot be read is reported. */
	@Test
	public void rowsAfterAnEmptyStartAndAFailedPage() {
		ListView list = new ListView(mActivity);
		mActivity.setContentView(list);
		RecordSetAdapter adapter = new RecordSetAdapter(mActivity, new RecordSet(), R.layout.city__index_frag_item, list);
		// Rows added to an adapter that started empty are shown; set replaces them and clear
		// removes them all.
		adapter.add(slice(mCities, 0));
		Host.settle(0);
		assertEquals(Arrays.asList("BOGOTÁ", "MEDELLÍN"), texts(list));
		adapter.set(slice(mCities, 2));
		assertEquals("Cali", adapter.getItem(0).get("name"));
		adapter.clear();
		assertEquals(0, adapter.getCount());

		new RecordSetAdapter(mActivity, slice(mCities, 0), R.layout.city__index_frag_item, list) {
			public RecordSetPaginator definePaginator() {
				return new CityPages() {
					// A failing page load is reported as onError_NetworkError after onPreExecute.
					protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception { throw new Exception("HTTP 500"); }
				};
			}
		};
		settleUntil(() -> mSeen.contains("network error"));
		assertEquals(Arrays.asList("loading", "network error"), mSeen);
	}

	private static String name(ViewPagerAdapter pages, int position) {
		// The page layout's view tagged "+name" holds the city's name.
		return ((TextView) pages.getFragmentOnPosition(position).getView().findViewWithTag("+name")).getText().toString();
	}

	/** A page of the pager: one city, shown in the app's list-dialog row. */
	public static class CityPage extends DalmeriaFragment<DalmeriaActivity> {
		private Record mCity;

		public void getData(Record city) { mCity = city; }

		/**
		 * Inflates the list-dialog row and fills it from the stored city through the activity's
		 * applyRecordOnLayout.
		 */
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			View view = inflater.inflate(R.layout.z__dialog_agendar_item, container, false);
			getAppActivity().applyRecordOnLayout(mCity, view);
			return view;
		}
	}

	/** Two cities a page from the server; the footer is the app's preloader. */
	private class CityPages extends RecordSetPaginator {
		protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception {
			// Fetches the list again for each page and returns at most two rows starting at the
			// offset.
			return slice(named(API.cities_index(adapter.getContext())), offset);
		}

		protected void onFinished(RecordSetAdapter adapter, View preloader) {
			mSeen.add("finished");
			// Removing the footer is what leaves the list with 0 footer views once paging ends.
			adapter.removeFooterView(preloader);
		}

		protected void onPostExecute(RecordSetAdapter adapter, View preloader) { mSeen.add("page"); }
		protected void onPreExecute(RecordSetAdapter adapter, View preloader) { mSeen.add("loading"); }
		protected void onError_NoActiveNetwork(RecordSetAdapter adapter, View preloader) { mSeen.add("no network"); }
		protected void onError_NetworkError(RecordSetAdapter adapter, View preloader) { mSeen.add("network error"); }
		/**
		 * List.add returns true, so every retry is accepted.
		 */
		protected boolean onTryAgain(RecordSetAdapter adapter, View preloader) { return mSeen.add("try again"); }
		/**
		 * This footer is the view clicked to retry in listPagesInMoreRowsAndReportsTaps.
		 */
		public View getFooterPreloader(Context context) { return View.inflate(context, R.layout.z__preloader, null); }
	}

	private static RecordSet named(RecordSet cities) {
		for (Record city : cities) {
			// Locale.ENGLISH keeps the result independent of the default locale: Bogotá becomes
			// BOGOTÁ.
			city.put("name_big", city.get("name").toUpperCase(Locale.ENGLISH));
		}
		return cities;
	}

	private static RecordSet slice(RecordSet records, int from) {
		RecordSet page = new RecordSet();
		// Takes at most two rows from the start index; starting at or past the end gives an empty
		// set.
		for (int i = from; i < Math.min(from + 2, records.size()); i++) {
			page.add(records.get(i));
		}
		return page;
	}

	private static List<String> texts(ViewGroup list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without an R.id.item view are skipped.
			View item = list.getChildAt(i).findViewById(R.id.item);
			if (item != null) {
				// The item view is either the TextView itself or a group whose first child holds
				// the text.
				TextView text = item instanceof TextView ? (TextView) item : (TextView) ((ViewGroup) item).getChildAt(0);
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}
}
