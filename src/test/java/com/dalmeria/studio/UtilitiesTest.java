/*
 * Tests utilities the app's screens use, with Robolectric standing in for the device. It covers
 * push registration and messages through a PushBroadcastReceiver subclass, SMS send and delivery
 * reports, and the options of the development screen (network override, synchronization reset,
 * database listing, log sending, key hash). It also covers locale and config lookups, the cache
 * and the Global helpers. Listeners and receivers append to mSeen, so each test compares the whole
 * sequence of events at once. Every test starts from Host.device at the fixed position, and
 * restore undoes the network override and the locales that some tests change.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;
import com.pellaria.chrysler.Host;
import com.pellaria.chrysler.R;
import com.pellaria.chrysler.account.AccountDataModel;
import com.pellaria.chrysler.benefits.BenefitsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Push and text messages (Robolectric is the device), the development screen
 * as a developer opens it, and the utilities the other tests rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * RECEIVE broadcasts carry push messages and REGISTRATION broadcasts carry new registration
	 * ids; the receiver below is registered for both.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE", REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * Events in arrival order, written by the inner Receiver and by the sms listeners.
	 */
	private final List<String> mSeen = new ArrayList<>();
	/**
	 * Captured when the test instance is created, so restore can put back the JVM default locale.
	 */
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void device() throws Exception {
		Host.device(Host.LAT, Host.LNG);
	}

	@After
	public void restore() {
		Global.setDebugNetworkConnection(null);
		Polyglot.setDefaultLocale(null);
		Polyglot.setLocale(Host.context(), null);
		Locale.setDefault(mLocale);
	}

	@Test
	public void pushRegistersAndTurnsMessagesIntoNotifications() {
		Context context = Host.context();
		IntentFilter filter = new IntentFilter(RECEIVE);
		filter.addAction(REGISTRATION);
		Receiver receiver = new Receiver();
		// The receiver is registered on the same context that the later sendBroadcast calls use,
		// so those intents reach this instance.
		context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		final String[] id = {null};
		// The id arrives asynchronously; an error would add an entry to mSeen and make the list
		// comparison below fail.
		receiver.register(context, new TaskListener<String>() {
			public void onSuccess(String result) { id[0] = result; }
			public void onError(int errorCode) { mSeen.add("error " + errorCode); }
		});
		LoadersTest.settleUntil(() -> id[0] != null);
		// The first id is 64 lower-case hex characters.
		assertTrue(id[0].matches("[0-9a-f]{64}"));

		// Ids the service hands to the receiver later: stored, and reported when they change.
		for (String next : new String[] {"reg-2", "reg-2", "reg-3"}) {
			// "reg-2" is sent twice but appears once in the expected list, so
			// handleNewRegistrationId is only called when the id changes.
			context.sendBroadcast(new Intent(REGISTRATION).putExtra("registration_id", next));
		}
		// The JSON text becomes the Record that handleMessage reads for title, message and
		// benefit_id.
		context.sendBroadcast(new Intent(RECEIVE).putExtra("message", "{\"title\":\"Nuevo beneficio\",\"message\":\"20% en llantas\",\"benefit_id\":7}"));
		// A message that is not JSON produces no second "lock held" entry and no second
		// notification.
		context.sendBroadcast(new Intent(RECEIVE).putExtra("message", "no es json"));
		Host.settle(0);
		// The expected list is the first id replacing null, the two changes, and one message
		// handled while the wake lock was held.
		assertEquals(Arrays.asList("null > " + id[0], id[0] + " > reg-2", "reg-2 > reg-3", "lock held true"), mSeen);
		assertEquals("reg-3", PushBroadcastReceiver.getRegistrationId(context));
		// The wake lock held during handleMessage is released afterwards.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		// The notification id is the benefit id from the message, 7.
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals("Nuevo beneficio", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("20% en llantas", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Tapping the notification opens BenefitsActivity with the "Details" action and the
		// benefit id as its first argument.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BenefitsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Details", open.getStringExtra("_action"));
		assertEquals(7, open.getIntExtra("_argument-0", 0));
	}

	@Test
	public void smsReportsItsSendingAndDeliveryOnce() throws Exception {
		Context context = Host.context();
		// The setters return the message itself, so the listeners and sendSMS can be chained.
		new SmsMessage(context, "3001234567", "Estoy en 4.6533,-74.0836").setSendReceiver(sms("sent")).setDeliveryReceiver(sms("delivered")).sendSMS();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("3001234567", sent.getDestinationAddress());
		assertEquals("Estoy en 4.6533,-74.0836", sent.getText());
		// Robolectric sends no results by itself, so the test fires the stored PendingIntents with
		// the result codes a radio would report.
		sent.getSentIntent().send(context, Activity.RESULT_OK, null);
		// A canceled delivery reaches onError, which receives 0 here.
		sent.getDeliveryIntent().send(context, Activity.RESULT_CANCELED, null);
		Host.settle(0);
		// Firing the sent intent a second time adds nothing, so each report reaches its listener
		// only once.
		sent.getSentIntent().send(context, Activity.RESULT_OK, null);
		Host.settle(0);
		assertEquals(Arrays.asList("sent", "delivered error 0"), mSeen);
	}

	/** Two messages at once: each result reaches its own message; the owner then removes what still waits. */
	@Test
	public void smsResultsReachOnlyTheirOwnMessage() throws Exception {
		Context context = Host.context();
		SmsMessage first = new SmsMessage(context, "3001234567", "Uno").setSendReceiver(sms("first sent")).setDeliveryReceiver(sms("first delivered"));
		first.sendSMS();
		// This message's params are kept now, because the second send replaces what
		// getLastSentTextMessageParams returns.
		ShadowSmsManager.TextSmsParams one = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		new SmsMessage(context, "3007654321", "Dos").setSendReceiver(sms("second sent")).sendSMS();
		// The second message's OK result reaches only its own listener.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(context, Activity.RESULT_OK, null);
		Host.settle(0);
		// The first message's canceled result reaches only the first listener.
		one.getSentIntent().send(context, Activity.RESULT_CANCELED, null);
		Host.settle(0);
		// After unregisterReceivers, the first message's delivery result is no longer reported.
		first.unregisterReceivers();
		one.getDeliveryIntent().send(context, Activity.RESULT_OK, null);
		Host.settle(0);
		assertEquals(Arrays.asList("second sent", "first sent error 0"), mSeen);
	}

	@Test
	public void networkOverrideAndSynchronizationReset() {
		// "None" finishes the screen and makes the app see no network; "Auto" then goes back to
		// the real state, which Robolectric reports as connected.
		assertTrue(tap("None").isFinishing());
		assertFalse(Global.hasNetworkConnection(Host.context()));
		tap("Auto");
		assertTrue(Global.hasNetworkConnection(Host.context()));

		// A stored last-update value must be replaced by DEFAULT_TIME after the reset option.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString(Synchronization.SHARED_KEY_LAST_UPDATE, "20260301101500").commit();
		assertTrue(tap("Reset Synchronization timer").isFinishing());
		assertEquals(Synchronization.DEFAULT_TIME, Synchronization.getLastSyncTime(Host.context()));
	}

	@Test
	public void dbAdminListsTheAppsDatabaseRows() throws Exception {
		// Saving a row first gives the listing something to show.
		new AccountDataModel(Host.context()).save(new Record("user_id", "52987654", "plate_number", "KLM314"));
		// Host.next returns the activity that the tap started.
		Activity dbAdmin = Host.next(tap("DbAdmin"));
		assertEquals(DBAdmin.class, dbAdmin.getClass());
		String screen = Host.screen(dbAdmin);
		// The screen text shows a database and table heading, and then each row indented by two
		// spaces with its column names and values.
		assertTrue(screen, screen.contains("\n  app.db / user_data_model\n"));
		assertTrue(screen, screen.matches("(?s).*\n  [^\n]*user_id: 52987654 [^\n]*plate_number: KLM314.*"));
	}

	@Test
	public void logsGoToTheCollectorFromTheLastClear() throws Exception {
		Log.i("test", "before the clear");
		// The line logged before the clear must be missing from the log that is sent.
		tap("Clear log");
		assertEquals("Log cleared successfully", ShadowToast.getTextOfLatestToast());
		// Tapping "Auto" after the clear writes a known line into the log.
		tap("Auto");
		Activity screen = tap("Send log to Examplesoft");
		// The send option first opens a dialog that asks for a comment; find locates its text
		// field.
		AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(comment.getWindow().getDecorView(), EditText.class)).setText("Se cierra al abrir el mapa");
		// The index at which the stub server will store the next log.
		int sent = stub.Server.logs.size();
		// The device's clock reads about 14:00, so the log's time must say 14, not 02.
		TimeZone zone = TimeZone.getDefault();
		// The zone offset is 14 hours minus the milliseconds since UTC midnight, so local time is
		// about 14:00 now; at 09:30 UTC, for example, the offset is +4.5 h, and at 20:00 UTC it is
		// −6 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (14 * 3600000L - System.currentTimeMillis() % 86400000L), "PM"));
		try {
			comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			LoadersTest.settleUntil(() -> screen.isFinishing());
		} finally {
			// The zone is restored in finally, so a failing send does not leave later tests in the
			// shifted zone.
			TimeZone.setDefault(zone);
		}
		assertEquals("Logs have been successfully sent to Examplesoft", ShadowToast.getTextOfLatestToast());

		JSONObject log = stub.Server.logs.get(sent);
		assertEquals("com.pellaria.chrysler", log.getString("package"));
		assertEquals("Se cierra al abrir el mapa", log.getString("comment"));
		// Minutes 00 to 09 are allowed, so the check passes even if the send takes a few minutes.
		assertTrue(log.getString("time"), log.getString("time").matches("\\d{4}-\\d\\d-\\d\\d 14:0\\d:\\d\\d"));
		assertTrue(log.getString("log"), log.getString("log").contains("Network connection reverted to real values."));
		assertFalse(log.getString("log").contains("before the clear"));
	}

	@Test
	public void keyHashOfTheSigningCertificate() {
		// Installs a signing certificate in the package info that the "Print key hash" option
		// reads.
		shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo("com.pellaria.chrysler").signatures =
				new Signature[] {new Signature("6632206465766963652063657274")};
		tap("Print key hash");
		// The option shows the hash as Base64 text with a trailing newline.
		assertEquals("3TObqUTe8FtG5eu4TXbgfLgjaoI=\n", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void polyglotAndConfigAsTheAppReadsThem() {
		Context context = Host.context();
		// An explicit locale is returned and is also applied to the resources' configuration.
		Polyglot.setLocale(context, "en");
		assertEquals("en", Polyglot.getLocale(context));
		assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
		Polyglot.setDefaultLocale("es");
		// With no explicit locale, the default given to setDefaultLocale applies.
		Polyglot.setLocale(context, null);
		assertEquals("es", Polyglot.getLocale(context));
		assertEquals("es", context.getResources().getConfiguration().locale.getLanguage());

		// PleaseWait reads its timeout this way, login its session length.
		assertEquals(30, Config.getInt(R.integer._network_timeout, context));
		assertEquals(7L, Config.getLong(R.integer.session_duration, context));
		// A text resource reads as false when taken as a boolean.
		assertFalse(Config.getBool(R.string.api_base_url, context));
		try {
			Config.getInt(R.string.api_base_url, context);
			// This line is reached only if getInt returns, which fails the test.
			throw new AssertionError("a text is no number");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void cacheEntriesExpireAfterTheirTimeToLive() {
		// Cache keeps wall-clock time, which the looper does not move: TTL 0 ends with this millisecond.
		Cache.put("test.now", "Bogotá", 0L);
		// A TTL of 3600 lasts longer than this test.
		Cache.put("test.hour", "Cali", 3600L);
		// A null TTL never expires.
		Cache.put("test.always", 7, null);
		// Spins until the wall clock moves past the millisecond of the puts, so the entry with TTL
		// 0 has expired.
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; Thread.yield()) {
		}
		assertNull(Cache.get("test.now"));
		assertEquals("Cali", Cache.get("test.hour"));
		assertEquals(7, Cache.get("test.always"));
		// del also removes an entry that has no expiry.
		Cache.del("test.always");
		assertNull(Cache.get("test.always"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void globalHelpersTheAppRestsOn() throws Exception {
		Activity activity = Host.open(DevelopmentActivity.class, "Index");
		// Distances as putDistance reads them ("lat,lng" from the device): a degree of latitude.
		assertEquals(111171, Global.getDistance(activity, (Host.LAT + 1) + ", " + Host.LNG), 50);
		// An empty position gives no distance.
		assertNull(Global.getDistance(activity, ""));
		// Density 2: 100 px are 50 dp, and 50 dp are 100 px.
		assertEquals(50, Global.getDpFromPx(100));
		assertEquals(100, Global.getPxFromDp(50));
		// A device without telephony (no device id, as here) still has its steady id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Two calls return the same id.
		assertEquals(Global.getUUID(activity), Global.getUUID(activity));
		// Token signing and image file names: lower-case hex with its leading zeros.
		assertEquals("0000000018e6137ac2caab16074784a6", Global.md5("jk8ssl"));
		assertEquals("http://www.example.com/a", Global.validURL(" www.example.com/a\n"));
		assertEquals("https://x.example/b?c=1", Global.validURL("https://x.example/b?c=1"));
		// The text "null" becomes an empty URL.
		assertEquals("", Global.validURL("null"));
		// match returns the whole match followed by each group, and null when nothing matches.
		assertEquals(Arrays.asList("601-555", "601", "555"), Global.match("(\\d+)-(\\d+)", "tel 601-555 ext", 0));
		assertNull(Global.match("\\.jpe?g\\b", "logo.png", 0));
		// join skips empty and null parts, so only two parts are joined.
		assertEquals("Calle 93, Bogotá", Global.join(", ", new String[] {"Calle 93", "", null, "Bogotá"}));
		Global.startTimer("test");
		// endTimer returns the elapsed time once; a second call for the same name gives -1.
		assertTrue(Global.endTimer("test") >= 0);
		assertEquals(-1, Global.endTimer("test"));
		// Without a known position there is no distance (not one from 0,0).
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		assertNull(Global.getDistance(activity, Host.LAT + ", " + Host.LNG));
	}

	/** A caller's receiver: a push names a benefit, its notification opens the details. */
	public class Receiver extends PushBroadcastReceiver {
		protected String defineSenderId(Context context) { return "812345678901"; }
		/**
		 * Records every id change as "old > new".
		 */
		protected void handleNewRegistrationId(Context context, String oldId, String newId) { mSeen.add(oldId + " > " + newId); }
		protected void onGooglePlayServicesError(Context context, int resultCode) { mSeen.add("services " + resultCode); }

		protected void handleMessage(Context context, Record push) {
			// Records whether the wake lock is held while the message is handled.
			mSeen.add("lock held " + ShadowPowerManager.getLatestWakeLock().isHeld());
			DalmeriaNotification notification = new DalmeriaNotification(context, R.drawable.ic_launcher, push.get("title"), push.get("title"), push.get("message"));
			// The benefit id is both the argument of the "Details" action and the notification id,
			// so a later push for the same benefit uses the same id.
			notification.setTriggeredAction(context, BenefitsActivity.class, "Details", push.getInt("benefit_id"));
			notification.dispatch(context, push.getInt("benefit_id"));
		}
	}

	private SmsMessage.SmsEventListener sms(final String name) {
		// Each listener adds its name on success, or its name and the error code on failure.
		return new SmsMessage.SmsEventListener() {
			public void onSuccess() { mSeen.add(name); }
			public void onError(int error) { mSeen.add(name + " error " + error); }
		};
	}

	/** Opens the development screen and taps its option with this label. */
	private static Activity tap(String label) {
		// Each call opens a new development screen and returns it, so callers can check
		// isFinishing or find the activity started next.
		DevelopmentActivity screen = Host.open(DevelopmentActivity.class, "Index");
		Host.tapText(screen.mBaseLayout, label);
		return screen;
	}

	/** The first view of this class, or the first button with this text. */
	public static View find(View view, Object what) {
		// A Class argument matches views of that type; any other value is compared with a Button's
		// text.
		if (what instanceof Class ? ((Class<?>) what).isInstance(view) : view instanceof Button && ((Button) view).getText().toString().equals(what)) {
			return view;
		}
		// Searches depth first and returns the first match; a view that is not a ViewGroup skips
		// the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
