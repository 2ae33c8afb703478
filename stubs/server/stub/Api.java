/*
 * Stand-in for the app's own server (part of stubs/server, see Server): each call of
 * com.pellaria.chrysler.API answered from the request and the state seeded from seed.json, which it
 * changes. Answers are what RemoteContent.readJSON reads: one JSON object, lists under "data", and
 * for some calls a "response" object with success and message. A token from login or registration
 * names the user; calls about the user refuse without one.
 */
package stub;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT);
	private static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
	private static final String[] CAR = {"full_name", "manufacturer", "type", "model", "vin", "plate_number", "picture", "manual", "recall_message"};
	private static final String[] OWNED = {"id", "policy_number", "policyholder_number", "first_alert_date", "second_alert_date", "third_alert_date", "revisions"};

	/** Everything the server knows: the seed's lists, and appointments, friend_requests, owner_changes and outbox (messages sent). */
	public final JSONObject state;
	/** The photos sent with owner changes, by the names their request gives. */
	public final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int lastId;

	Api(JSONObject seed) throws JSONException {
		state = seed;
		for (String list : new String[] {"appointments", "friend_requests", "owner_changes", "outbox"})
			if (!state.has(list))
				state.put(list, new JSONArray());
		lastId = maxId(state);
		// A seeded vehicle without a revisions list gets the warranty plan of its car.
		for (JSONObject user : each(list("users")))
			for (JSONObject vehicle : each(user.getJSONArray("vehicles")))
				if (!vehicle.has("revisions"))
					vehicle.put("revisions", plan(car("vin", vehicle.getString("vin"))));
	}

	synchronized JSONObject call(String name, Map<String, Object> p, String base) throws JSONException {
		JSONObject user = tokens.get(text(p, "auth_token"));
		switch (name) {
		case "login": return login(p);
		case "register": return register(p);
		case "register_friend": return registerFriend(p, user);
		case "owner_change": return ownerChange(p);
		case "benefits_index": return data(benefits(p, user, base));
		case "benefit_details": {
			JSONObject benefit = find("benefits", num(p, "id"));
			return benefit != null ? benefit(benefit, user, base) : new JSONObject().put("success", false).put("message", "El beneficio no existe");
		}
		case "categories_index": return data(categories(num(p, "city_id"), base));
		case "cities_index": return data(list("cities"));
		case "workshops_index": return data(workshops(num(p, "city_id"), user));
		}
		if (user == null) {
			String message = "Tu sesión no es válida, ingresa de nuevo";
			return new JSONObject().put("success", false).put("message", message).put("data", new JSONArray())
					.put("response", new JSONObject().put("success", false).put("message", message));
		}
		switch (name) {
		case "profile": return profile(user, base);
		case "update_emergency_insurance": return updateEmergencyInsurance(p, user);
		case "send_emergency": return sendEmergency(p, user);
		case "logout":
			tokens.remove(text(p, "auth_token"));
			return new JSONObject().put("success", true);
		case "favorites_index": {
			JSONArray out = new JSONArray();
			for (int i = 0; i < user.getJSONArray("favorites").length(); i++)
				out.put(benefit(find("benefits", user.getJSONArray("favorites").getInt(i)), user, base));
			return data(out);
		}
		case "favorites_add":
		case "favorites_remove": return favorite(num(p, "id"), user, name.equals("favorites_add"));
		case "submit_rating": return submitRating(p, user);
		case "confirm_appointment": return confirmAppointment(p, user);
		case "submit_revision": return submitRevision(p, user);
		}
		return null;
	}

	private JSONObject login(Map<String, Object> p) throws JSONException {
		JSONObject user = null;
		for (JSONObject u : each(list("users")))
			if (u.getString("email").equalsIgnoreCase(text(p, "email")) && u.getString("password").equals(text(p, "password")))
				user = u;
		if (user == null)
			return new JSONObject().put("success", false).put("message", "Correo o contraseña incorrectos");
		return new JSONObject().put("success", true).put("auth_token", token(user));
	}

	// Step 1 checks the id, plate and VIN against the registry; step 2 checks them again with the
	// e-mail and creates the user with the car, a password sent by mail, and a token.
	private JSONObject register(Map<String, Object> p) throws JSONException {
		String idType = text(p, "id_type"), idValue = text(p, "id_value"), email = text(p, "email");
		String plate = plate(text(p, "plate_number")), vin = text(p, "vin").toUpperCase();
		JSONObject car = car("vin", vin);
		JSONArray errors = new JSONArray();
		if (owner(idType, idValue, null) != null)
			errors.put("user_exists");
		if (car("plate_number", plate) == null || car != null && !car.getString("plate_number").equals(plate))
			errors.put("error_plate_number");
		if (!VIN.matcher(vin).matches() || car == null)
			errors.put("error_vin");
		else if (!car.getString("owner_id_type").equals(idType) || !car.getString("owner_id_value").equals(idValue))
			errors.put("error_vin_reserved");
		if (num(p, "step") == 2 && owner(null, null, email) != null)
			errors.put("email_occupied");
		if (errors.length() > 0)
			return new JSONObject().put("result", false).put("errors", errors);
		if (num(p, "step") != 2)
			return new JSONObject().put("result", true).put("id_type", idType).put("id_value", idValue).put("plate_number", plate).put("vin", vin);

		String password = new BigInteger(40, random).toString(36);
		JSONObject vehicle = new JSONObject().put("id", ++lastId).put("vin", vin).put("revisions", plan(car));
		for (String k : new String[] {"policy_number", "policyholder_number", "first_alert_date", "second_alert_date", "third_alert_date"})
			vehicle.put(k, "");
		JSONObject user = new JSONObject().put("email", email).put("password", password).put("id_type", idType).put("id_value", idValue)
				.put("first_name", text(p, "first_name")).put("last_name", text(p, "last_name"))
				.put("emergency", new JSONObject().put("name", "").put("email", "").put("phone", ""))
				.put("axxa_allowed", false).put("favorites", new JSONArray()).put("vehicles", new JSONArray().put(vehicle));
		list("users").put(user);
		mail(email, "Bienvenido", "Tu contraseña es " + password);
		return new JSONObject().put("result", true).put("auth_token", token(user));
	}

	private JSONObject registerFriend(Map<String, Object> p, JSONObject by) throws JSONException {
		JSONObject request = new JSONObject();
		for (String k : new String[] {"id_type", "id_value", "first_name", "last_name", "email"}) {
			if (text(p, k).isEmpty())
				return new JSONObject().put("success", false).put("message", "Faltan datos de tu amigo");
			request.put(k, text(p, k));
		}
		if (owner(text(p, "id_type"), text(p, "id_value"), null) != null || owner(null, null, text(p, "email")) != null)
			return new JSONObject().put("success", false).put("message", "Tu amigo ya está inscrito");
		list("friend_requests").put(request.put("by", by != null ? by.getString("email") : ""));
		mail(text(p, "email"), "Invitación", text(p, "first_name") + ", te invitan al programa de beneficios");
		return new JSONObject().put("success", true);
	}

	// Both photos of the id document are required and kept; the plate must be registered to
	// someone else.
	private JSONObject ownerChange(Map<String, Object> p) throws JSONException {
		JSONObject car = car("plate_number", plate(text(p, "plate_number")));
		String message = null;
		if (!(p.get("front") instanceof byte[]) || !(p.get("back") instanceof byte[]) || ((byte[]) p.get("front")).length == 0 || ((byte[]) p.get("back")).length == 0)
			message = "Faltan las fotos del documento";
		else if (car == null)
			message = "La placa no está registrada";
		else if (car.getString("owner_id_type").equals(text(p, "id_type")) && car.getString("owner_id_value").equals(text(p, "id_value")))
			message = "El vehículo ya está registrado a tu nombre";
		if (message != null)
			return new JSONObject().put("success", false).put("message", message);

		JSONObject request = new JSONObject().put("id", ++lastId).put("vin", car.getString("vin"));
		for (String k : new String[] {"id_type", "id_value", "plate_number", "first_name", "last_name", "email"})
			request.put(k, text(p, k));
		for (String side : new String[] {"front", "back"}) {
			files.put(lastId + "-" + side, (byte[]) p.get(side));
			request.put(side, lastId + "-" + side);
		}
		list("owner_changes").put(request);
		return new JSONObject().put("success", true);
	}

	private JSONObject profile(JSONObject user, String base) throws JSONException {
		JSONObject out = new JSONObject(user, new String[] {"first_name", "last_name", "id_type", "id_value", "email", "emergency", "axxa_allowed"})
				.put("insurance_companies", list("insurers"))
				.put("axxa_support_phone", state.getJSONObject("axxa").getString("support_phone"))
				.put("axxa_sales_phone", state.getJSONObject("axxa").getString("sales_phone"));
		JSONArray vehicles = new JSONArray();
		for (JSONObject vehicle : each(user.getJSONArray("vehicles"))) {
			JSONObject v = new JSONObject(car("vin", vehicle.getString("vin")), CAR);
			for (String k : OWNED)
				v.put(k, vehicle.get(k));
			vehicles.put(url(v, "picture", base));
		}
		return out.put("vehicles", vehicles);
	}

	private JSONObject updateEmergencyInsurance(Map<String, Object> p, JSONObject user) throws JSONException {
		JSONObject vehicle = find(user.getJSONArray("vehicles"), num(p, "vehicle_id"));
		if (vehicle == null)
			return response(false, "El vehículo no es tuyo");
		for (String k : new String[] {"first_alert_date", "second_alert_date", "third_alert_date"})
			if (day(text(p, k)) == null)
				return response(false, "Fecha no válida: " + text(p, k));
		user.put("emergency", new JSONObject().put("name", text(p, "name")).put("email", text(p, "email")).put("phone", text(p, "phone")));
		for (String k : new String[] {"first_alert_date", "second_alert_date", "third_alert_date", "policy_number", "policyholder_number"})
			vehicle.put(k, text(p, k));
		return response(true, "");
	}

	private JSONObject sendEmergency(Map<String, Object> p, JSONObject user) throws JSONException {
		JSONObject contact = user.getJSONObject("emergency");
		if (contact.getString("email").isEmpty() && contact.getString("phone").isEmpty())
			return response(false, "No tienes contacto de emergencia");
		mail(contact.getString("email"), "Emergencia", user.getString("first_name") + " " + user.getString("last_name")
				+ " necesita ayuda. Ubicación: " + text(p, "gps_location") + ". Teléfono de contacto: " + contact.getString("phone"));
		return response(true, "");
	}

	// Benefits of the city, of the given categories ("" for all, else ids joined by commas), and
	// with flag 1 only those chosen for the dashboard.
	private JSONArray benefits(Map<String, Object> p, JSONObject user, String base) throws JSONException {
		List<String> categories = new ArrayList<>();
		for (String id : text(p, "categories").split(","))
			if (!id.trim().isEmpty())
				categories.add(id.trim());
		JSONArray out = new JSONArray();
		for (JSONObject b : each(list("benefits")))
			if (b.getInt("city_id") == num(p, "city_id") && (categories.isEmpty() || categories.contains(String.valueOf(b.getInt("category_id"))))
					&& (num(p, "flag") != 1 || b.getBoolean("dashboard")))
				out.put(benefit(b, user, base));
		return out;
	}

	private JSONObject benefit(JSONObject b, JSONObject user, String base) throws JSONException {
		JSONObject out = new JSONObject(b.toString());
		boolean favorite = false;
		for (int i = 0; user != null && i < user.getJSONArray("favorites").length(); i++)
			favorite |= user.getJSONArray("favorites").getInt(i) == b.getInt("id");
		out.put("category", find("categories", b.getInt("category_id")).getString("name")).put("is_favorite", favorite);
		return url(url(out, "icon", base), "image", base);
	}

	// Each category with the count of its benefits in the city (every city for 0).
	private JSONArray categories(int city, String base) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : each(list("categories"))) {
			int count = 0;
			for (JSONObject b : each(list("benefits")))
				if (b.getInt("category_id") == c.getInt("id") && (city == 0 || b.getInt("city_id") == city))
					count++;
			out.put(url(new JSONObject(c.toString()).put("count", count), "icon", base));
		}
		return out;
	}

	private JSONArray workshops(int city, JSONObject user) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject w : each(list("workshops")))
			if (w.getInt("city_id") == city) {
				JSONObject ratings = w.getJSONObject("ratings");
				JSONObject o = new JSONObject(w.toString());
				o.remove("ratings");
				out.put(o.put("my_rating", user != null && ratings.has(user.getString("email")) ? ratings.get(user.getString("email")).toString() : ""));
			}
		return out;
	}

	private JSONObject favorite(int id, JSONObject user, boolean add) throws JSONException {
		JSONArray favorites = user.getJSONArray("favorites");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < favorites.length(); i++)
			if (favorites.getInt(i) != id)
				kept.put(favorites.getInt(i));
		if (add && find("benefits", id) != null)
			kept.put(id);
		user.put("favorites", kept);
		return new JSONObject().put("success", !add || find("benefits", id) != null);
	}

	private JSONObject submitRating(Map<String, Object> p, JSONObject user) throws JSONException {
		JSONObject workshop = find("workshops", num(p, "workshop_id"));
		double rating;
		try {
			rating = Double.parseDouble(text(p, "rating"));
		} catch (NumberFormatException e) {
			rating = -1;
		}
		if (workshop == null || rating < 0 || rating > 5)
			return response(false, "Calificación no válida");
		workshop.getJSONObject("ratings").put(user.getString("email"), rating);
		return response(true, "").put("my_rating", String.valueOf(rating));
	}

	// A workshop and a vehicle of the user's, a day and time not past, and a slot still free.
	private JSONObject confirmAppointment(Map<String, Object> p, JSONObject user) throws JSONException {
		JSONObject workshop = find("workshops", num(p, "workshop_id"));
		LocalDate day = day(text(p, "date"));
		LocalTime time;
		try {
			time = LocalTime.parse(text(p, "time"), TIME);
		} catch (RuntimeException e) {
			time = null;
		}
		String message = null;
		if (workshop == null)
			message = "El taller no existe";
		else if (find(user.getJSONArray("vehicles"), num(p, "vehicle_id")) == null)
			message = "El vehículo no es tuyo";
		else if (day == null || time == null)
			message = "Fecha u hora no válida";
		else if (LocalDateTime.of(day, time).isBefore(LocalDateTime.now()))
			message = "La fecha ya pasó, elige otra";
		else
			for (JSONObject a : each(list("appointments")))
				if (a.getInt("workshop_id") == workshop.getInt("id") && a.getString("date").equals(day.format(DAY)) && a.getString("time").equals(time.format(TIME)))
					message = "Ese horario ya está ocupado en " + workshop.getString("name") + ", elige otro";
		if (message != null)
			return response(false, message);
		list("appointments").put(new JSONObject().put("id", ++lastId).put("email", user.getString("email")).put("workshop_id", workshop.getInt("id"))
				.put("vehicle_id", num(p, "vehicle_id")).put("date", day.format(DAY)).put("time", time.format(TIME)));
		return response(true, "Cita confirmada el " + day.format(DAY) + " a las " + time.format(TIME) + " en " + workshop.getString("name"));
	}

	// The revision of the user's vehicle takes the date (not in the future) and reads populated.
	private JSONObject submitRevision(Map<String, Object> p, JSONObject user) throws JSONException {
		JSONObject vehicle = find(user.getJSONArray("vehicles"), num(p, "vehicle_id"));
		JSONObject revision = vehicle == null ? null : find(vehicle.getJSONArray("revisions"), num(p, "revision_id"));
		LocalDate day = day(text(p, "date"));
		if (revision == null)
			return response(false, "La revisión no existe");
		if (revision.getBoolean("populated"))
			return response(false, "La revisión ya tiene fecha");
		if (day == null || day.isAfter(LocalDate.now()))
			return response(false, "Fecha no válida");
		revision.put("date", day.format(DAY)).put("populated", true);
		return response(true, "");
	}

	// The warranty plan's revisions, undated, for a car that has warranty.
	private JSONArray plan(JSONObject car) throws JSONException {
		JSONArray revisions = new JSONArray();
		for (JSONObject r : car != null && car.optBoolean("warranty") ? each(list("revision_plan")) : new ArrayList<JSONObject>())
			revisions.put(new JSONObject(r.toString()).put("id", ++lastId).put("date", "").put("populated", false));
		return revisions;
	}

	private String token(JSONObject user) {
		String token = new BigInteger(128, random).toString(16);
		tokens.put(token, user);
		return token;
	}

	private void mail(String to, String subject, String text) throws JSONException {
		list("outbox").put(new JSONObject().put("to", to).put("subject", subject).put("text", text));
	}

	// The user with that id, or with that e-mail.
	private JSONObject owner(String idType, String idValue, String email) throws JSONException {
		for (JSONObject u : each(list("users")))
			if (email != null ? u.getString("email").equalsIgnoreCase(email) : u.getString("id_type").equals(idType) && u.getString("id_value").equals(idValue))
				return u;
		return null;
	}

	private JSONObject car(String key, String value) throws JSONException {
		for (JSONObject car : each(list("registry")))
			if (car.getString(key).equals(value))
				return car;
		return null;
	}

	private JSONArray list(String name) throws JSONException {
		return state.getJSONArray(name);
	}

	private JSONObject find(String list, int id) throws JSONException {
		return find(list(list), id);
	}

	private static JSONObject find(JSONArray list, int id) throws JSONException {
		for (JSONObject o : each(list))
			if (o.getInt("id") == id)
				return o;
		return null;
	}

	private static List<JSONObject> each(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.getJSONObject(i));
		return out;
	}

	private static int maxId(Object o) throws JSONException {
		int max = 0;
		if (o instanceof JSONObject)
			for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext(); ) {
				String key = keys.next();
				max = Math.max(max, key.equals("id") ? ((JSONObject) o).optInt(key) : maxId(((JSONObject) o).get(key)));
			}
		else if (o instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				max = Math.max(max, maxId(((JSONArray) o).get(i)));
		return max;
	}

	// Seed URLs name the server by path: they get the host the request came to.
	private static JSONObject url(JSONObject o, String key, String base) throws JSONException {
		if (o.optString(key).startsWith("/"))
			o.put(key, base + o.getString(key).substring(1));
		return o;
	}

	private static JSONObject data(JSONArray list) throws JSONException {
		return new JSONObject().put("data", list);
	}

	private static JSONObject response(boolean success, String message) throws JSONException {
		return new JSONObject().put("response", new JSONObject().put("success", success).put("message", message));
	}

	private static LocalDate day(String text) {
		try {
			return LocalDate.parse(text, DAY);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String plate(String text) {
		return text.toUpperCase().replaceAll("[\\s-]", "");
	}

	private static String text(Map<String, Object> p, String key) {
		Object value = p.get(key);
		return value instanceof String ? ((String) value).trim() : "";
	}

	private static int num(Map<String, Object> p, String key) {
		try {
			return Integer.parseInt(text(p, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
