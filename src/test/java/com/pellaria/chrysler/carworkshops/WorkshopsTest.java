/*
 * Robolectric tests for the workshop list and a workshop's details page. The list shows the city's
 * workshops nearest first. Rating a workshop sends the rating to the server and shows a toast, and
 * the phone and map buttons start dialer and geo intents.
 */
package com.pellaria.chrysler.carworkshops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The city's workshops by distance, and a workshop's rating, phones and map. */
@RunWith(RobolectricTestRunner.class)
public class WorkshopsTest {

	private static Activity details(String workshop) throws Exception {
		Host.signIn("ana.gomez@correo.example", "Clave2026");
		Activity index = Host.open(CarworkshopsActivity.class, "Index");
		// Pins the order by distance and the distance lines of the three workshops before one of
		// them is opened.
		assertTrue(Host.screen(index).contains("Taller Autorizado Calle 80\n3,9 km\n  Centro Automotriz del Sur\n6,1 km\n  Vitrina Norte\n6,2 km\n"));
		Host.tapText(index.findViewById(R.id.list), workshop);
		return Host.follow(index);
	}

	private static String opened(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void workshopRatingIsSentAndItsPhoneAndMapOpen() throws Exception {
		Activity details = details("Vitrina Norte");
		assertEquals("DetailsWorkshop", details.getIntent().getStringExtra("_action"));
		RatingBar rating = (RatingBar) details.findViewById(R.id.rating_bar_item);
		assertEquals(0f, rating.getRating(), 0);
		// Touches 70% of the way along the bar. Only the toast and the value stored on the server
		// are checked, not a particular star count.
		float x = rating.getWidth() * 0.7f;
		rating.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		rating.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		Host.settle(0);
		assertEquals(details.getString(R.string.your_rating_has_been_sent), ShadowToast.getTextOfLatestToast());
		for (Record workshop : API.workshops_index(details, 1))
			if (workshop.get("name").equals("Vitrina Norte"))
				assertEquals(String.valueOf(rating.getRating()), workshop.get("my_rating"));

		// This workshop has a single phone, so the second phone button is not shown.
		assertFalse(details.findViewById(R.id.btn_phone_secondary).isShown());
		assertEquals("tel:6016191919", opened(details, R.id.btn_phone_primary));
		assertEquals("geo:4.701,-74.054?q=4.701,-74.054", opened(details, R.id.btn_map));
	}

	@Test
	public void aRatedWorkshopShowsItsRatingAndBothPhones() throws Exception {
		Activity details = details("Taller Autorizado Calle 80");
		// A workshop the user rated before opens with that rating, here 4, and shows a second
		// phone.
		assertEquals(4f, ((RatingBar) details.findViewById(R.id.rating_bar_item)).getRating(), 0);
		assertEquals("tel:6012408081", opened(details, R.id.btn_phone_secondary));
	}
}
