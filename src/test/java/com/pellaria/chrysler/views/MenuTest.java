/*
 * Robolectric tests for the assistance screen's call button and for the side menu's entries. Each
 * check signs a user in, opens the Axxa screen, taps a view and reads the next intent the screen
 * started. Menu entries are matched by their _activity and _action extras, and logout is checked
 * for its intent flags and for the signed-out state it leaves.
 */
package com.pellaria.chrysler.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.axxa.AxxaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The assistance call and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Signs in before opening the screen, so each call switches to the given user.
	 */
	private static AppActivity axxa(String email, String password) throws Exception {
		Host.signIn(email, password);
		return Host.open(AxxaActivity.class, "Axxa");
	}

	/**
	 * Returns the intent the tap started, or null if it started nothing.
	 */
	private static Intent started(Activity activity, int button) {
		Host.tap(activity, button);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void assistanceCallsSupportWhenAllowedElseSales() throws Exception {
		Activity axxa = axxa("ana.gomez@correo.example", "Clave2026");
		// The tel: number dialled differs between the two signed-in users.
		assertEquals("tel:018000519911", started(axxa, R.id.btn_llmar_seguro).getDataString());
		axxa = axxa("carlos.ruiz@correo.example", "Motor1234");
		assertEquals("tel:018000519922", started(axxa, R.id.btn_llmar_seguro).getDataString());
	}

	@Test
	public void everyEntryOpensItsScreenAndLogoutLeadsToLoginSignedOut() throws Exception {
		AppActivity screen = axxa("carlos.ruiz@correo.example", "Motor1234");
		HeaderBH.getHeaderButton(screen, HeaderBH.HEADER_BUTTON_MENU).performClick();
		assertTrue(screen.findViewById(R.id.content_overlay).isShown());
		// The Axxa entry has no click listener on the Axxa screen itself.
		assertFalse(screen.findViewById(R.id.btn_menu_axxa).hasOnClickListeners());
		// entries and screens are parallel arrays: entry i must open screens[i].
		int[] entries = {R.id.btn_menu_change_city, R.id.btn_menu_home, R.id.btn_menu_my_profile, R.id.btn_menu_near_me,
				R.id.btn_menu_all_benefits, R.id.btn_menu_fallowing, R.id.btn_menu_favorits, R.id.btn_menu_carworkshops,
				R.id.btn_menu_terminos_y_condiciones};
		String[] screens = {"StartActivity ChangeCity", "StartActivity Dashboard", "AccountActivity Profile", "MapActivity NearAllCategories",
				"BenefitsActivity AllCategories", "StartActivity Fallowing", "BenefitsActivity Favorites", "CarworkshopsActivity Index",
				"StartActivity TermsAndConditions"};
		for (int i = 0; i < entries.length; i++) {
			Intent intent = started(screen, entries[i]);
			// _activity holds a full class name, and only the part after its last dot is compared.
			String name = intent.getStringExtra("_activity");
			assertEquals(screens[i], name.substring(name.lastIndexOf('.') + 1) + " " + intent.getStringExtra("_action"));
		}

		assertTrue(screen.findViewById(R.id.btn_menu_logout).isShown());
		String token = User.getToken(screen);
		Intent login = started(screen, R.id.btn_menu_logout);
		assertEquals("Login", login.getStringExtra("_action"));
		// Only these two flags may be set, so Login starts a fresh task in place of the old one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertFalse(User.isLoggedIn(screen));
		User.login(screen, token);
		// After signing back in with the kept token, the profile has no vehicles record set.
		assertNull(API.profile(screen).getRecordSet("vehicles"));
	}
}
