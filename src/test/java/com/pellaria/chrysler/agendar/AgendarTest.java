/*
 * Tests AgendarActivity's appointment screen after signing in, optionally opened with a workshop
 * argument that preselects the workshop. The helpers fill each field through its dialog: list rows
 * are tapped by their text, and the date and time are set on the pickers and accepted. The confirm
 * button's toast is then read back. The tests cover a full booking that closes the screen, the
 * per-field toasts in the screen's check order, and a server refusal.
 */
package com.pellaria.chrysler.agendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An appointment with a workshop for one of the user's vehicles. */
@RunWith(RobolectricTestRunner.class)
public class AgendarTest {

	/**
	 * Any workshop arguments go straight into the action. With 2, the workshop field starts at
	 * "Vitrina Norte", and with none it is unset.
	 */
	private static Activity agendar(Object... workshop) throws Exception {
		Host.signIn("carlos.ruiz@correo.example", "Motor1234");
		return Host.open(AgendarActivity.class, "Agendar", workshop);
	}

	/**
	 * Host.tapText climbs from the matching text to the nearest clickable parent, so the row is
	 * tapped even when the text view itself has no listener.
	 */
	private static void pick(Activity activity, int field, String item) {
		Host.tap(activity, field);
		Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
		assertEquals(item, text(activity, field));
	}

	private static void date(Activity activity, int year, int month, int day) {
		Host.tap(activity, R.id.workshop_date_picker);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Callers pass a 1-based month, so date(…, 2030, 3, 14) calls updateDate(2030, 2, 14) and
		// shows "14/03/2030".
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
	}

	private static void time(Activity activity, int hour, int minute) {
		Host.tap(activity, R.id.workshop_time_picker);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Toasts are not reset, so a tap without a toast repeats the previous text.
	 */
	private static String confirm(Activity activity) {
		Host.tap(activity, R.id.btn_ver_disponibilidad);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void appointmentAtTheGivenWorkshopIsConfirmedAndTheScreenCloses() throws Exception {
		Activity agendar = agendar(2);
		assertEquals("Vitrina Norte", text(agendar, R.id.workshop_spinner));
		pick(agendar, R.id.vehicle_spinner, "Sedán 200 Limited");
		date(agendar, 2030, 3, 14);
		time(agendar, 9, 30);
		assertEquals("14/03/2030", text(agendar, R.id.workshop_date_picker));
		assertEquals("09:30", text(agendar, R.id.workshop_time_picker));
		assertEquals(agendar.getString(R.string.appointment_is_arranged), confirm(agendar));
		assertTrue(agendar.isFinishing());
	}

	@Test
	public void eachUnsetFieldHasItsToastAndAServerRefusalShowsItsMessage() throws Exception {
		Activity agendar = agendar();
		assertEquals(agendar.getString(R.string.please_select_date), confirm(agendar));
		date(agendar, 2020, 3, 14);
		assertEquals(agendar.getString(R.string.please_select_time), confirm(agendar));
		time(agendar, 10, 0);
		assertEquals(agendar.getString(R.string.please_select_taller), confirm(agendar));
		pick(agendar, R.id.workshop_spinner, "Taller Autorizado Calle 80");
		assertEquals(agendar.getString(R.string.please_select_veh_culo), confirm(agendar));
		pick(agendar, R.id.vehicle_spinner, "Sedán 200 Limited");
		assertEquals("La fecha ya pasó, elige otra", confirm(agendar));
		assertFalse(agendar.isFinishing());
	}
}
