/*
 * Tests AccountActivity's Login, Registration, RegistrationComplete, RequestVin and
 * SubscribeAFriend actions against the server started in the @Before method. The helpers type into
 * fields, tap and read back the toast, fire a text's ClickableSpan, set the id-type spinner and
 * number pair, and read the validity flags and the error bar. Some assertions check the server's
 * recorded state in stub.Server.api.state and stub.Server.api.files, such as the owner_changes and
 * friend_requests arrays and the uploaded photos. The tests go through validation messages in the
 * order the screens check them, then through server refusals and successes.
 */
package com.pellaria.chrysler.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.pellaria.chrysler.API;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.User;
import com.pellaria.chrysler.camera.CameraTest;
import com.pellaria.chrysler.views.EditField;
import com.pellaria.chrysler.views.SpinnerAndEdit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** AccountActivity's screens, and the validation rules of login and registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Each test gets a running server and device location from Host.device. The prelogin flag is
	 * set so that Login does not open the prelogin pages on top, which would otherwise be the next
	 * started activity that the assertions read.
	 */
	@Before
	public void device() throws Exception {
		Host.device(Host.LAT, Host.LNG);
		SharedStorage.put(Host.context(), "prelogin_screen_shown", true);
		// A fresh process: no earlier test's first screen holds the exit confirmation.
		ReflectionHelpers.setStaticField(DalmeriaActivity.class, "confirmExitTextSet", false);
	}

	/**
	 * setText fires the field's text watchers in the same way as typing.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view and returns the toast it left. */
	private static String tap(Activity activity, int id) {
		// The reset means a tap that shows no toast returns null instead of an earlier toast's
		// text.
		ShadowToast.reset();
		// Host.tap settles the looper, so any toast posted after a background server call is
		// already shown when it is read below.
		Host.tap(activity, id);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fetches the TextView by id and delegates to the TextView overload.
	 */
	private static Intent link(Activity activity, int id) {
		return link(activity, (TextView) activity.findViewById(id));
	}

	/**
	 * This fires the first ClickableSpan in the text as a tap on it would, then returns the intent
	 * that tap started. If the text has no span, the array index throws.
	 */
	private static Intent link(Activity activity, TextView text) {
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A successful login starts the Dashboard, finishes the Login screen and stores session_key as
	 * an absolute expiry time in milliseconds.
	 */
	@Test
	public void loginOpensDashboardAndKeepsTheSession() throws Exception {
		Activity login = Host.open(AccountActivity.class, "Login");
		type(login, R.id.edit_email, "carlos.ruiz@correo.example");
		type(login, R.id.edit_password, "Motor1234");
		// The current time is taken before the tap, so the stored expiry minus now is at least
		// seven days (7 × 86400000 = 604800000 ms). The extra 60000 ms of slack covers the time
		// the tap and settle take.
		long now = System.currentTimeMillis();
		Host.tap(login, R.id.btn_entrat);
		assertEquals("Dashboard", shadowOf(login).getNextStartedActivity().getStringExtra("_action"));
		assertTrue(login.isFinishing());
		assertTrue(User.isLoggedIn(login));
		long expiry = SharedStorage.getLong(login, "session_key", 0L) - now;
		assertTrue(expiry >= 7 * 86400000L && expiry < 7 * 86400000L + 60000);
	}

	/**
	 * The checks run in a fixed order: an empty email, an email whose domain has no dot, and an
	 * empty password, all rejected before any call. Only a wrong password reaches the server, and
	 * it leaves no session and no new screen.
	 */
	@Test
	public void loginChecksItsFieldsBeforeCallingAndRefusesAWrongPassword() throws Exception {
		Activity login = Host.open(AccountActivity.class, "Login");
		assertEquals(login.getString(R.string.correo_electronico), ((EditText) login.findViewById(R.id.edit_email)).getHint().toString());
		assertEquals(login.getString(R.string.contrasena), ((EditText) login.findViewById(R.id.edit_password)).getHint().toString());
		assertEquals(login.getString(R.string.email_empty), tap(login, R.id.btn_entrat));
		type(login, R.id.edit_email, "carlos.ruiz@correo");
		assertEquals(login.getString(R.string.email_not_valid), tap(login, R.id.btn_entrat));
		type(login, R.id.edit_email, "carlos.ruiz@correo.example");
		assertEquals(login.getString(R.string.password_empty), tap(login, R.id.btn_entrat));
		type(login, R.id.edit_password, "Motor12345");
		assertEquals(login.getString(R.string.login_unsuccessful), tap(login, R.id.btn_entrat));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(User.isLoggedIn(login));
		assertFalse(login.isFinishing());
	}

	/**
	 * Both links start view intents, and they differ only by the query parameter that the second
	 * one adds.
	 */
	@Test
	public void loginLinksOpenThePortalAndBackAsksTwiceToExit() throws Exception {
		Activity login = Host.open(AccountActivity.class, "Login");
		assertEquals("http://www.portal.example", link(login, R.id.txt_link_to_).getDataString());
		assertEquals("http://www.portal.example/?recordar=1", link(login, R.id.txt_secound_lick).getDataString());
		// The reset keeps an earlier toast from satisfying the assertion on the first back press.
		ShadowToast.reset();
		// The first back press only warns with back_for_exit, and the second one finishes. The
		// @Before method resets the static confirmExitTextSet so that no earlier test decides
		// which case comes first.
		login.onBackPressed();
		assertEquals(login.getString(R.string.back_for_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	/**
	 * Child 0 of the SpinnerAndEdit is the id-type spinner, chosen by position, and getEditView
	 * holds the number. Later in this file, position 2 is sent to the server as id_type
	 * "company_id".
	 */
	private static void pair(Activity activity, int type, String id) {
		SpinnerAndEdit pair = (SpinnerAndEdit) activity.findViewById(R.id.pair_spinner);
		((Spinner) pair.getChildAt(0)).setSelection(type);
		pair.getEditView().setText(id);
	}

	/**
	 * This reads the EditField's validity flag, which the screen sets after a validation round.
	 */
	private static boolean valid(Activity activity, int id) {
		return ((EditField) activity.findViewById(id)).getValid();
	}

	/**
	 * The method returns null when the error bar is hidden, so an expected message also requires
	 * the bar to be visible.
	 */
	private static String errorBar(Activity activity) {
		TextView bar = (TextView) activity.findViewById(R.id.error_message);
		return bar.isShown() ? bar.getText().toString() : null;
	}

	/**
	 * A valid id, plate and VIN mark all three fields valid. The extra 1500 ms of settling lets
	 * the delayed move to the second step run, and Host.follow walks the started activities to the
	 * last one.
	 */
	@Test
	public void registrationValidatesTheCarThenCreatesTheUser() throws Exception {
		Activity step1 = Host.open(AccountActivity.class, "Registration");
		pair(step1, 0, "52987654");
		type(step1, R.id.edit_placa_del_vehiculo, "KLM314");
		type(step1, R.id.edit_vin_number, "2C4RC1BG3FR778899");
		Host.tap(step1, R.id.btn_validar_mis_datos);
		assertTrue(((SpinnerAndEdit) step1.findViewById(R.id.pair_spinner)).getEditView().getValid());
		assertTrue(valid(step1, R.id.edit_placa_del_vehiculo) && valid(step1, R.id.edit_vin_number));
		Host.settle(1500);
		Activity step2 = Host.follow(step1);
		assertEquals("RegistrationComplete", step2.getIntent().getStringExtra("_action"));
		type(step2, R.id.edit_nombres, "Laura");
		type(step2, R.id.edit_apellidos, "Mora");
		type(step2, R.id.edit_correo, "laura.mora@correo.example");
		assertEquals(step2.getString(R.string.registration_success), tap(step2, R.id.btn_registrar_me));
		// Registering finishes on a Dashboard that replaces the task and leaves the user logged in
		// with a stored AccountDataModel row.
		Intent dashboard = shadowOf(step2).getNextStartedActivity();
		assertEquals("Dashboard", dashboard.getStringExtra("_action"));
		// Masking keeps other flags out of the comparison while requiring both the new-task and
		// clear-task flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertTrue(User.isLoggedIn(step2));
		Record row = new AccountDataModel(step2).find(new String[] {"user_id", "plate_number"}).get(0);
		assertEquals("52987654", row.get("user_id"));
		assertEquals("KLM314", row.get("plate_number"));
	}

	@Test
	public void registrationChecksFieldsInOrderAndMarksEachServerError() throws Exception {
		Activity step1 = Host.open(AccountActivity.class, "Registration");
		assertEquals(step1.getString(R.string.user_id_empty), tap(step1, R.id.btn_validar_mis_datos));
		pair(step1, 0, "79845123");
		assertEquals(step1.getString(R.string.plate_number_empty), tap(step1, R.id.btn_validar_mis_datos));
		type(step1, R.id.edit_placa_del_vehiculo, "ZZZ999");
		assertEquals(step1.getString(R.string.vin_number_empty), tap(step1, R.id.btn_validar_mis_datos));
		type(step1, R.id.edit_vin_number, "123");
		Host.tap(step1, R.id.btn_validar_mis_datos);
		assertFalse(((SpinnerAndEdit) step1.findViewById(R.id.pair_spinner)).getEditView().getValid());
		assertFalse(valid(step1, R.id.edit_placa_del_vehiculo) || valid(step1, R.id.edit_vin_number));
		assertEquals(step1.getString(R.string.el_numero_vin_es_erroneo_o_esta_mal_escrito), errorBar(step1));

		// Id type 1 with a plate and VIN the server already links to another owner keeps the id
		// and plate valid and marks only the VIN. The button then switches to
		// SOLICITAR_CAMBIO_DE_PROPIETARIO, and no screen follows even after the 1500 ms delay.
		pair(step1, 1, "345678");
		type(step1, R.id.edit_placa_del_vehiculo, "BXK482");
		type(step1, R.id.edit_vin_number, "1C4RJFAG5FC625797");
		Host.tap(step1, R.id.btn_validar_mis_datos);
		assertTrue(((SpinnerAndEdit) step1.findViewById(R.id.pair_spinner)).getEditView().getValid());
		assertTrue(valid(step1, R.id.edit_placa_del_vehiculo));
		assertFalse(valid(step1, R.id.edit_vin_number));
		assertEquals(step1.getString(R.string.el_vin_que_ingresaste_ya_esta_reqistrado_para_otro_propietario), errorBar(step1));
		assertEquals(step1.getString(R.string.SOLICITAR_CAMBIO_DE_PROPIETARIO), ((TextView) step1.findViewById(R.id.btn_validar_mis_datos)).getText().toString());
		Host.settle(1500);
		assertNull(shadowOf(step1).getNextStartedActivity());

		// The VIN help link starts RequestVin. The terms text has no id used here, so it is found
		// by its full line through Host.withText.
		assertEquals("RequestVin", link(step1, R.id.txt_link_to_numero_vin).getStringExtra("_action"));
		View terms = Host.withText(step1.getWindow().getDecorView(),
				step1.getString(R.string.al_presionar_validar_mis_datos_aceptas_nuestros_terminos_y_condiciones_de_uso));
		assertEquals("TermsAndConditions", link(step1, (TextView) terms).getStringExtra("_action"));
	}

	@Test
	public void registrationStepTwoChecksItsFieldsAndAnOccupiedEmail() throws Exception {
		// The second step is opened directly, with the first step's data passed as a Record
		// argument.
		Activity step2 = Host.open(AccountActivity.class, "RegistrationComplete",
				new Record("id_type", "company_id", "id_value", "900123456", "plate_number", "TSX118", "vin", "1C6RR7LT4FS990011"));
		// The order is first names, last names, empty email, then a malformed email. A well-formed
		// email that the server already holds marks the field invalid, shows email_occupied in the
		// bar, and logs nobody in.
		assertEquals(step2.getString(R.string.nombres_empty), tap(step2, R.id.btn_registrar_me));
		type(step2, R.id.edit_nombres, "Transportes");
		assertEquals(step2.getString(R.string.apellidos_empty), tap(step2, R.id.btn_registrar_me));
		type(step2, R.id.edit_apellidos, "Andinos");
		assertEquals(step2.getString(R.string.correo_empty), tap(step2, R.id.btn_registrar_me));
		type(step2, R.id.edit_correo, "flota@correo");
		assertEquals(step2.getString(R.string.email_not_valid), tap(step2, R.id.btn_registrar_me));
		type(step2, R.id.edit_correo, "ana.gomez@correo.example");
		Host.tap(step2, R.id.btn_registrar_me);
		assertFalse(valid(step2, R.id.edit_correo));
		assertEquals(step2.getString(R.string.email_occupied), errorBar(step2));
		assertNull(shadowOf(step2).getNextStartedActivity());
		assertFalse(User.isLoggedIn(step2));
	}

	/**
	 * Id type 0 is always used. A null plate skips the plate field for screens that have none, and
	 * an empty id lets the caller trigger user_id_empty after the names are set.
	 */
	private static void person(Activity activity, String id, String plate) {
		pair(activity, 0, id);
		if (plate != null) {
			type(activity, R.id.edit_placa_del_vehiculo, plate);
		}
		type(activity, R.id.edit_nombres, "Julián");
		type(activity, R.id.edit_apellidos, "Pérez");
		type(activity, R.id.edit_correo, "julian.perez@correo.example");
	}

	/**
	 * The owner-change request checks the user id, then the front photo, then the back photo, and
	 * only then calls the server.
	 */
	@Test
	public void ownerChangeSendsBothPhotosAndShowsTheServerMessage() throws Exception {
		Activity request = Host.open(AccountActivity.class, "RequestVin");
		assertEquals(request.getString(R.string.user_id_empty), tap(request, R.id.btn_enviar_mi_informacion));
		person(request, "52987654", "ZZZ999");
		assertEquals(request.getString(R.string.front_image_empty), tap(request, R.id.btn_enviar_mi_informacion));
		// A capture that returns no path leaves the photo missing.
		shadowOf(request).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(request.getString(R.string.front_image_empty), tap(request, R.id.btn_enviar_mi_informacion));
		// CameraTest.photo performs a capture that fills the photo for the given button.
		CameraTest.photo(request, R.id.btn_vista_frontal);
		assertEquals(request.getString(R.string.back_image_empty), tap(request, R.id.btn_enviar_mi_informacion));
		CameraTest.photo(request, R.id.btn_vista_prosterior);
		// This is the number of owner changes recorded before the send, so index sent below is the
		// new entry.
		int sent = stub.Server.api.state.getJSONArray("owner_changes").length();
		// An unregistered plate is refused with the server's own message as the toast, and the
		// plate field is marked invalid.
		assertEquals("La placa no está registrada", tap(request, R.id.btn_enviar_mi_informacion));
		assertFalse(valid(request, R.id.edit_placa_del_vehiculo));
		type(request, R.id.edit_placa_del_vehiculo, "BXK482");
		assertEquals(request.getString(R.string.request_vin_successful), tap(request, R.id.btn_enviar_mi_informacion));
		assertTrue(request.isFinishing());
		// The VIN was never typed on this screen. The entry holds the VIN that the registration
		// test pairs with plate BXK482, and its front and back name files the server stored with
		// content.
		JSONObject change = stub.Server.api.state.getJSONArray("owner_changes").getJSONObject(sent);
		assertEquals("1C4RJFAG5FC625797", change.getString("vin"));
		assertEquals("Pérez", change.getString("last_name"));
		assertTrue(stub.Server.api.files.get(change.getString("front")).length > 0);
		assertTrue(stub.Server.api.files.get(change.getString("back")).length > 0);
	}

	/**
	 * API.login creates the session without starting any screen. Here first names are checked
	 * before the user id, the reverse of the registration order.
	 */
	@Test
	public void subscribeAFriendSendsTheFriendAndReturnsToDashboard() throws Exception {
		API.login(Host.context(), "ana.gomez@correo.example", "Clave2026");
		Activity subscribe = Host.open(AccountActivity.class, "SubscribeAFriend", true);
		assertEquals(subscribe.getString(R.string.nombres_empty), tap(subscribe, R.id.btn_subscribe_friend));
		person(subscribe, "", null);
		assertEquals(subscribe.getString(R.string.user_id_empty), tap(subscribe, R.id.btn_subscribe_friend));
		pair(subscribe, 0, "1020304050");
		// The server refuses id 1020304050 with type 0, and the screen stays open.
		assertEquals(subscribe.getString(R.string.register_friend_unsuccess), tap(subscribe, R.id.btn_subscribe_friend));
		assertFalse(subscribe.isFinishing());
		pair(subscribe, 2, "901555777");
		assertEquals(subscribe.getString(R.string.register_friend_success), tap(subscribe, R.id.btn_subscribe_friend));
		assertEquals("Dashboard", shadowOf(subscribe).getNextStartedActivity().getStringExtra("_action"));
		assertTrue(subscribe.isFinishing());
		// The last friend request records id type position 2 as "company_id" and the email of the
		// user who sent it.
		JSONArray requests = stub.Server.api.state.getJSONArray("friend_requests");
		JSONObject friend = requests.getJSONObject(requests.length() - 1);
		assertEquals("company_id", friend.getString("id_type"));
		assertEquals("ana.gomez@correo.example", friend.getString("by"));
	}
}
