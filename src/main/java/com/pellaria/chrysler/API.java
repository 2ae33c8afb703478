/*
 * Turns each server endpoint into one static method that hands its arguments to post, which adds
 * the stored token, sends them and parses the JSON reply into a Record. login and step 2 of
 * register store the returned token through User.login, so the calls after them carry it; every
 * other method only returns the reply or its list.
 */
package com.pellaria.chrysler;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * The app's server calls. Each posts its arguments, with the user's token, to the base URL setting
 * (R.string.api_base_url) plus the call's name, and blocks: call them from doInBackground. Lists come
 * back under "data".
 */
public class API {

	public static Record login(Context context, String email, String password) throws IOException, JSONException {
		// The token is stored only when the reply's "success" is true; a failed login returns the
		// reply unchanged.
		Record result = post(context, "login", "email", email, "password", password);
		if (result.getBool("success"))
			User.login(context, result.get("auth_token"));
		return result;
	}

	// Step 1 checks the id, plate and VIN; step 2 repeats them with the names and creates the user.
	public static Record register(Context context, int step, String idType, String idValue, String plate, String vin,
			String firstName, String lastName, String email) throws IOException, JSONException {
		// The same keys are sent at both steps.
		Record result = post(context, "register", "step", step, "id_type", idType, "id_value", idValue, "plate_number", plate,
				"vin", vin, "first_name", firstName, "last_name", lastName, "email", email);
		// Unlike login, registration is judged by the reply's "result" key, and only step 2 stores
		// the returned token.
		if (step == 2 && result.getBool("result"))
			User.login(context, result.get("auth_token"));
		return result;
	}

	public static Record register_friend(Context context, String idType, String idValue, String firstName, String lastName,
			String email) throws IOException, JSONException {
		return post(context, "register_friend", "id_type", idType, "id_value", idValue, "first_name", firstName,
				"last_name", lastName, "email", email);
	}

	// The two File values make the request multipart.
	public static Record owner_change(Context context, String idType, String idValue, String plate, String firstName,
			String lastName, String email, File front, File back) throws IOException, JSONException {
		return post(context, "owner_change", "id_type", idType, "id_value", idValue, "plate_number", plate,
				"first_name", firstName, "last_name", lastName, "email", email, "front", front, "back", back);
	}

	public static Record profile(Context context) throws IOException, JSONException {
		// Only auth_token is sent, so the server picks the profile by the token alone.
		return post(context, "profile");
	}

	public static Record update_emergency_insurance(Context context, String name, String email, String phone, String vehicleId,
			String firstAlert, String secondAlert, String thirdAlert, String policy, String nit) throws IOException, JSONException {
		// The nit argument travels as policyholder_number, and the three alert dates are sent as
		// the strings given.
		return post(context, "update_emergency_insurance", "name", name, "email", email, "phone", phone, "vehicle_id", vehicleId,
				"first_alert_date", firstAlert, "second_alert_date", secondAlert, "third_alert_date", thirdAlert,
				"policy_number", policy, "policyholder_number", nit);
	}

	// The message carries the device's last known location as "lat,lng".
	public static Record send_emergency(Context context) throws IOException, JSONException {
		// The context is cast to Activity, so this call throws ClassCastException for any other
		// context.
		Double[] location = Global.getLocation((Activity) context);
		// Double concatenation gives the text, e.g. 1.5 and -2.25 become "1.5,-2.25".
		return post(context, "send_emergency", "gps_location", location[0] + "," + location[1]);
	}

	public static Record logout(Context context) throws IOException, JSONException {
		// Only the server is told; nothing stored on the device is cleared here.
		return post(context, "logout");
	}

	// categories is "" (all), one id, or ids joined by ", "; flag 1 asks for the dashboard's selection.
	public static RecordSet benefits_index(Context context, int cityId, String categories, int flag) throws IOException, JSONException {
		// Each index call returns just the "data" list of the reply, dropping its other keys.
		return post(context, "benefits_index", "city_id", cityId, "categories", categories, "flag", flag).getRecordSet("data");
	}

	public static Record benefit_details(Context context, int id) throws IOException, JSONException {
		return post(context, "benefit_details", "id", id);
	}

	// Counts are those of the selected city.
	public static RecordSet categories_index(Context context) throws IOException, JSONException {
		// The city is read from the user's stored selection at call time, not passed in.
		return post(context, "categories_index", "city_id", User.getUserSelectedCityID(context)).getRecordSet("data");
	}

	public static RecordSet cities_index(Context context) throws IOException, JSONException {
		return post(context, "cities_index").getRecordSet("data");
	}

	public static RecordSet favorites_index(Context context) throws IOException, JSONException {
		return post(context, "favorites_index").getRecordSet("data");
	}

	public static Record favorites_add(Context context, int id) throws IOException, JSONException {
		// Adding and removing a favourite send the same single "id" key; only the call name
		// differs.
		return post(context, "favorites_add", "id", id);
	}

	public static Record favorites_remove(Context context, int id) throws IOException, JSONException {
		return post(context, "favorites_remove", "id", id);
	}

	public static RecordSet workshops_index(Context context, int cityId) throws IOException, JSONException {
		return post(context, "workshops_index", "city_id", cityId).getRecordSet("data");
	}

	public static Record submit_rating(Context context, int workshopId, float rating) throws IOException, JSONException {
		return post(context, "submit_rating", "workshop_id", workshopId, "rating", rating);
	}

	// date is dd/MM/yyyy and time HH:mm.
	public static Record confirm_appointment(Context context, String date, String time, int workshopId, int vehicleId) throws IOException, JSONException {
		return post(context, "confirm_appointment", "date", date, "time", time, "workshop_id", workshopId, "vehicle_id", vehicleId);
	}

	// date is dd/MM/yyyy.
	public static Record submit_revision(Context context, int vehicleId, int revisionId, String date) throws IOException, JSONException {
		return post(context, "submit_revision", "vehicle_id", vehicleId, "revision_id", revisionId, "date", date);
	}

	private static Record post(Context context, String call, Object... keyValues) throws IOException, JSONException {
		// Arguments are read as alternating key and value, so every call passes an even count, key
		// first.
		Record post = new Record(keyValues);
		// The token is added to every call, login and register included, after the caller's pairs.
		post.put("auth_token", User.getToken(context));
		// The URL is the base setting and the call name joined with no separator, so the base must
		// end where the name begins, e.g. a base ending in "/" followed by "login".
		return RemoteContent.readJSON(context.getString(R.string.api_base_url) + call, null, post, context);
	}
}
