/*
 * Tests the own-profile screen of AccountActivity and its edit screen, with a session created
 * through Host.signIn. Shown values are read through views tagged with a leading "+", and dialogs
 * are driven through ShadowDialog's latest dialog. Taps settle the looper, and pick and save wait
 * for what they trigger. The first test walks vehicle paging, the manual, insurer calls, the
 * emergency message and opening on a given vehicle. The others cover a user with no vehicles and
 * the edit screen's validation and save.
 */
package com.pellaria.chrysler.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pellaria.chrysler.API;
import com.pellaria.chrysler.AppActivity;
import com.pellaria.chrysler.HeaderBH;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The own profile with its vehicles, and editing its emergency and insurance data. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The tag is prefixed with "+", so "full_name" finds the view tagged "+full_name". A missing
	 * tag throws a NullPointerException.
	 */
	static String text(Activity activity, String tag) {
		return ((TextView) activity.getWindow().getDecorView().findViewWithTag("+" + tag)).getText().toString();
	}

	/**
	 * Only the view's own visibility is checked, not whether its parents are shown.
	 */
	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the only button of the latest DialogWindow. */
	static void confirm() {
		// The dialog's buttons sit in dialog_buttons, and child 0 is clicked, followed by a settle
		// so that what it starts can run.
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
		buttons.getChildAt(0).performClick();
		Host.settle(0);
	}

	@Test
	public void profileShowsOwnerAndPagesVehicles() throws Exception {
		Host.signIn("ana.gomez@correo.example", "Clave2026");
		Activity profile = Host.open(AccountActivity.class, "Profile", true);
		assertEquals("ANA MARÍA GÓMEZ ROJAS", text(profile, "full_name"));
		assertEquals("Cédula de ciudadanía 79845123", text(profile, "type_and_number"));
		assertEquals("Jorge Gómez", text(profile, "name"));
		assertEquals("3105550101", text(profile, "phone"));
		assertEquals("BXK482", text(profile, "plate_number"));
		// The first vehicle has a manual and no recall, and the paging below shows the other
		// combinations.
		assertTrue(shown(profile, R.id.btn_manual));
		assertTrue(!shown(profile, R.id.recall_message_container));

		// Left from the first vehicle wraps to the last, which has no manual; right twice reaches the second, with its recall.
		Host.tap(profile, R.id.left_arrow);
		assertEquals("JUM207", text(profile, "plate_number"));
		assertTrue(!shown(profile, R.id.btn_manual));
		Host.tap(profile, R.id.right_arrow);
		Host.tap(profile, R.id.right_arrow);
		assertEquals("HNT915", text(profile, "plate_number"));
		assertTrue(shown(profile, R.id.recall_message_container));
		assertTrue(text(profile, "recall_message").contains("frenos"));
		assertEquals("Póliza No. 4509876", text(profile, "policy_number_profile"));

		// The manual only opens after the confirmation dialog, as a view intent to the vehicle's
		// PDF.
		Host.tap(profile, R.id.btn_manual);
		confirm();
		assertEquals("http://www.benefits.example/manuales/sedan-300.pdf", shadowOf(profile).getNextStartedActivity().getDataString());

		// The insurers dialog dials the tapped company.
		assertEquals(profile.getString(R.string.LLAMAR_A_MI_ASEGURADORA), ((TextView) profile.findViewById(R.id.profile_btn_llmar)).getText().toString());
		Host.tap(profile, R.id.profile_btn_llmar);
		// The insurers dialog lists three rows. Rows 1 and 2 each start a dial intent, read
		// through the URI's scheme-specific part, which is the number after "tel:".
		ViewGroup insurers = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.car_list);
		assertEquals(3, insurers.getChildCount());
		insurers.getChildAt(1).performClick();
		Intent dial = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("018000445566", dial.getData().getSchemeSpecificPart());
		insurers.getChildAt(2).performClick();
		assertEquals("#322", shadowOf(profile).getNextStartedActivity().getData().getSchemeSpecificPart());

		assertEquals(profile.getString(R.string.ENVIAR_MENSAJE_DE_EMERGENCIA), ((TextView) profile.findViewById(R.id.profile_enviar_mensaje)).getText().toString());
		// The emergency message is sent after confirmation, and with a session it succeeds with
		// the success toast.
		Host.tap(profile, R.id.profile_enviar_mensaje);
		confirm();
		assertEquals(profile.getString(R.string.emergency_message_has_been_sent_), ShadowToast.getTextOfLatestToast());

		// A vehicle id opens the profile on that vehicle.
		Activity second = Host.open(AccountActivity.class, "Profile", 3);
		assertEquals("JUM207", text(second, "plate_number"));
	}

	/** A user without vehicles sees the person and no vehicle; without a session the emergency message fails. */
	@Test
	public void noVehiclesAndEmergencyWithoutASession() throws Exception {
		// The session is dropped only after the screen has loaded, so the profile shows, but the
		// emergency request then fails with the generic error toast.
		Host.signIn("sofia.mora@correo.example", "Ruta2026");
		Activity profile = Host.open(AccountActivity.class, "Profile", true);
		assertEquals("SOFÍA MORA DÍAZ", text(profile, "full_name"));
		// With no vehicles, the vehicle fields stay empty and the manual button is hidden.
		assertEquals("", text(profile, "plate_number"));
		assertTrue(!shown(profile, R.id.btn_manual));
		User.logout(profile);
		Host.tap(profile, R.id.profile_enviar_mensaje);
		confirm();
		assertEquals(profile.getString(R.string.send_emergency_message_failed_something_went_wrong), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * DatePickerDialog months are zero-based, so pick(…, 2027, 5, 20) is shown as "20/06/2027".
	 * The settle lets the chosen date reach the field.
	 */
	static void pick(Activity activity, int container, int year, int month, int day) {
		Host.tap(activity, container);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(0);
	}

	/**
	 * The latest toast is read without a reset, so a save that shows no toast would return the
	 * previous toast's text.
	 */
	static String save(Activity edit) {
		HeaderBH.getHeaderButton((AppActivity) edit, 12).performClick();
		Host.settle(0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void editProfileChecksFieldsAndDatesThenSaves() throws Exception {
		Host.signIn("carlos.ruiz@correo.example", "Motor1234");
		Activity profile = Host.open(AccountActivity.class, "Profile", true);
		// The header button starts the edit screen, and Host.follow reaches it.
		HeaderBH.getHeaderButton((AppActivity) profile, 13).performClick();
		Activity edit = Host.follow(profile);
		assertEquals("EditProfile", ((AppActivity) edit).getAction());
		EditText name = (EditText) edit.findViewById(R.id.edit_name);
		EditText email = (EditText) edit.findViewById(R.id.edit_email);
		EditText policy = (EditText) edit.findViewById(R.id.edit_police);
		assertEquals("Lucía Peña", name.getText().toString());
		assertEquals("7700112", policy.getText().toString());
		// "/" is what an unset alert date shows.
		assertEquals("/", ((TextView) edit.findViewById(R.id.first_alert_date)).getText().toString());

		// A name of a single space counts as empty. The checks run in order: name, email, a policy
		// number containing a dash, and then all three dates.
		name.setText(" ");
		assertEquals(edit.getString(R.string.name_field_cannot_be_empty), save(edit));
		name.setText("Lucía Peña Ruiz");
		email.setText("lucia.pena@");
		assertEquals(edit.getString(R.string.please_enter_valid_email_address), save(edit));
		email.setText("lucia.pena@correo.example");
		policy.setText("77-00112");
		assertEquals(edit.getString(R.string.please_enter_valid_policy_number), save(edit));
		policy.setText("7700113");
		assertEquals(edit.getString(R.string.please_fill_all_dates), save(edit));

		pick(edit, R.id.first_alert_date_container, 2027, 0, 5);
		pick(edit, R.id.second_alert_date_container, 2027, 5, 20);
		pick(edit, R.id.third_alert_date_container, 2027, 11, 31);
		assertEquals("20/06/2027", ((TextView) edit.findViewById(R.id.second_alert_date)).getText().toString());
		assertEquals(edit.getString(R.string.you_have_updated_information_about_your_profile), save(edit));
		assertTrue(edit.isFinishing());

		// A successful save finishes the edit screen and starts a fresh Profile showing the new
		// name and policy. API.profile confirms the stored third date, picked as month 11 and
		// saved as December.
		Activity updated = Host.follow(edit);
		assertEquals("Profile", ((AppActivity) updated).getAction());
		assertEquals("Lucía Peña Ruiz", text(updated, "name"));
		assertEquals("Póliza No. 7700113", text(updated, "policy_number_profile"));
		assertEquals("31/12/2027", API.profile(updated).getRecordSet("vehicles").get(0).get("third_alert_date"));
	}
}
