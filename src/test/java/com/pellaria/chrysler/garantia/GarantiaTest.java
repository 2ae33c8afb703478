/*
 * Robolectric tests for the warranty revisions. The menu entry on the Axxa screen first asks which
 * vehicle to use, shows a notice when the only vehicle has no revisions, or toasts when there are
 * no vehicles. In the revisions list a row without a date shows an add button and opens an
 * editable details screen. Saving a date the server accepts updates the row and the profile. A
 * dated row opens read-only, and a date the server refuses keeps the screen open and stores
 * nothing.
 */
package com.pellaria.chrysler.garantia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.axxa.AxxaActivity;
import com.pellaria.chrysler.dialog.CarRevisionDialog;
import com.pellaria.chrysler.dialog.ConfirmDialog;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The warranty menu entry, the revisions list and a revision's date. */
@RunWith(RobolectricTestRunner.class)
public class GarantiaTest {

	private static Activity menuEntry(String email, String password) throws Exception {
		Host.signIn(email, password);
		Activity screen = Host.open(AxxaActivity.class, "Axxa");
		Host.tap(screen, R.id.btn_menu_garantia);
		return screen;
	}

	private static String text(Object in, int id) {
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		// Returns null for a hidden view, so the tests can tell a shown value from one that is
		// only hidden.
		return view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * With open true it picks the first visible row whose add button is shown (a revision with no
	 * date yet); with false, the first dated one. It fails when no row matches.
	 */
	private static View row(ListView list, boolean open) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.btn_agregar).isShown() == open)
				return list.getChildAt(i);
		throw new AssertionError();
	}

	/** Picks the date and saves the revision. */
	private static void save(Activity details, int year, int month, int day) {
		Host.tap(details, R.id.date_picker_garantia);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (2025, 10, 14) is 14 November and is shown as
		// "14/11/2025".
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		Host.tap(details, R.id.btn_guardar_revision);
	}

	@Test
	public void aRevisionTakesItsDateAndAFilledOneOpensReadOnly() throws Exception {
		Activity screen = menuEntry("ana.gomez@correo.example", "Clave2026");
		Dialog cars = ShadowDialog.getLatestDialog();
		assertTrue(cars instanceof CarRevisionDialog);
		assertEquals(3, ((ViewGroup) cars.findViewById(R.id.car_list)).getChildCount());
		Host.tapText(cars.getWindow().getDecorView(), "Camioneta 4x4 Limited");
		Activity garantia = Host.follow(screen);
		ListView list = (ListView) garantia.findViewById(R.id.list);
		assertEquals("PRIMERA REVISIÓN", text(row(list, false), R.id.garantia_header_title));
		assertEquals("10/05/2025", text(row(list, false), R.id.date_garantia));

		View open = row(list, true);
		String title = text(open, R.id.garantia_header_title);
		int position = list.indexOfChild(open);
		open.performClick();
		Intent request = shadowOf(garantia).getNextStartedActivity();
		// The row's intent is started by hand through the dispatcher, because the results must
		// later be fed back along the same chain.
		Activity dispatcher = Host.start(Dispatcher.class, request);
		Activity details = Host.next(dispatcher);
		// An empty date shows as a bare "/", and saving it is refused with a toast before any
		// server call.
		assertEquals("/", text(details, R.id.edit_date_garantia));
		Host.tap(details, R.id.btn_guardar_revision);
		assertEquals(details.getString(R.string.you_have_to_enter_the_date), ShadowToast.getTextOfLatestToast());
		save(details, 2025, 10, 14);
		assertTrue(details.isFinishing());
		// Results are handed back by hand, first from the details screen to the dispatcher, then
		// from the dispatcher to the list, which then redraws the row with its new date.
		shadowOf(dispatcher).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		shadowOf(garantia).receiveResult(request, shadowOf(dispatcher).getResultCode(), shadowOf(dispatcher).getResultIntent());
		Host.settle(0);
		View dated = list.getChildAt(position);
		assertEquals("14/11/2025", text(dated, R.id.date_garantia));
		assertFalse(dated.findViewById(R.id.btn_agregar).isShown());
		for (Record revision : API.profile(garantia).getRecordSet("vehicles").get(0).getRecordSet("revisions"))
			if (revision.get("title").toUpperCase().equals(title))
				assertEquals("14/11/2025", revision.get("date"));

		row(list, false).performClick();
		Activity readOnly = Host.follow(garantia);
		assertEquals("GarantiaDetails", readOnly.getIntent().getStringExtra("_action"));
		assertFalse(readOnly.findViewById(R.id.btn_guardar_revision).isShown());
		assertEquals("10/05/2025", text(readOnly, R.id.edit_date_garantia));
	}

	@Test
	public void oneVehicleWithoutRevisionsGetsTheNoticeAndNoVehicleAToast() throws Exception {
		Activity screen = menuEntry("carlos.ruiz@correo.example", "Motor1234");
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice instanceof ConfirmDialog);
		assertEquals(screen.getString(R.string.informacion_mostarda), ((TextView) notice.findViewById(R.id.dialog_text)).getText().toString());
		Host.tapText(notice.getWindow().getDecorView(), "OK");
		Intent dashboard = shadowOf(screen).getNextStartedActivity();
		assertEquals("Dashboard", dashboard.getStringExtra("_action"));
		// OK on the notice goes to the dashboard and clears the task, so the user cannot go back
		// to this screen.
		assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		// Signs in as a user with no vehicles, so the menu entry shows only a toast and no dialog.
		API.login(screen, "sofia.mora@correo.example", "Ruta2026");
		Host.tap(screen, R.id.btn_menu_garantia);
		assertEquals(screen.getString(R.string.you_do_not_have_vehicles), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDateTheServerRefusesKeepsTheRevisionOpen() throws Exception {
		Host.signIn("ana.gomez@correo.example", "Clave2026");
		Record vehicle = API.profile(Host.context()).getRecordSet("vehicles").get(0);
		Record revision = vehicle.getRecordSet("revisions").get(2);
		Activity details = Host.open(GarantiaActivity.class, "GarantiaDetails", vehicle.getInt("id"), revision);
		// The stub server refuses a date this far ahead. The screen stays open with a failure
		// toast, and the revision's date on the server is still empty.
		save(details, 2099, 0, 1);
		assertEquals(details.getString(R.string.revision_saving_failed_), ShadowToast.getTextOfLatestToast());
		assertFalse(details.isFinishing());
		assertEquals("", API.profile(details).getRecordSet("vehicles").get(0).getRecordSet("revisions").get(2).get("date"));
	}
}
