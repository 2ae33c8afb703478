/*
 * Handles push intents. Any new registration id is saved to default shared preferences, and the
 * subclass is told when it differs from the stored one. A "message" extra is parsed as a JSON
 * Record and passed to handleMessage while a wake lock is held. register checks Google Play
 * services first and sends the four failure codes to onGooglePlayServicesError; otherwise it asks
 * GCM for an id on a background task. If that request throws, it polls the stored id instead. The
 * one preference key ties onReceive, register and getRegistrationId together, and subclasses
 * supply the sender id and all handlers.
 */
package com.dalmeria.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A simple abstract <code>BroadcastReceiver</code> which should extended and put the to manifest file
 *
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver {
	public final static String GOOGLE_PLAY_SERVICES_DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.google.android.gms";
	/**
	 * After a failed GCM request the stored id is polled up to 5 times, 1000 ms apart, which is
	 * about five seconds in all.
	 */
	protected static final int REGID_FAIL_TRIES = 5;
	protected static final int REGID_FAIL_PAUSE = 1000;
	private static final String SHARED_KEY_REGISTRATION_ID = "gcm_registration_key";

	protected static Object mInstance;
	/**
	 * Static, so every receiver instance shares it; acquireLock keeps at most one lock held at a
	 * time.
	 */
	private static PowerManager.WakeLock wakeLock;

	public final void onReceive(final Context context, Intent intent) { 
		Global.init(context);

		Global.debug("Received action into broadcast receiver: " + intent.getAction(), 6);

		String message = intent.getExtras().getString("message");
		Log.d("", "New message: " + message);

		Polyglot.updateConfiguration(context);
		String regId = intent.getExtras().getString("registration_id");
		if (regId != null && !regId.equals("")) {
			// The empty default makes a first-ever id count as changed; that empty value is then
			// turned into null, so the handler gets a null old id on first registration.
			String oldRegId = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, "");

			// The new id is committed before handleNewRegistrationId runs, so getRegistrationId
			// already returns it inside the handler.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, regId).commit();

			Global.debug("GCM registration id: " + regId, 6);

			if (!oldRegId.equals(regId)) {
				Global.debug("GCM registration id has changed", 4);
				if (oldRegId.equals(""))
					oldRegId = null;

				handleNewRegistrationId(context, oldRegId, regId);
			}
		}

		if (message != null) {
			Global.debug("PUSH: " + message, 4);

			// The lock covers only handleMessage; any exception from parsing or handling is
			// caught, so releaseLock below still runs.
			acquireLock(context);
			try {
				handleMessage(context, new Record(new JSONObject(message)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			releaseLock();
		}
	}

	private void acquireLock(Context context) {
		// Releasing any lock left from an earlier message stops locks from stacking up in the
		// static field.
		if (wakeLock != null) {
			releaseLock();
		}

		PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The flags turn the screen on when acquired and keep it lit for a short time after
		// release.
		wakeLock = pMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");
		wakeLock.acquire();
	}


	private void releaseLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	protected void notify(Context context, int id, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify(id, notification);
	}

	public static String getRegistrationId(Context context) {
		// Returns null when no id was ever stored, unlike onReceive, which defaults to an empty
		// string.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_REGISTRATION_ID, null);

	}

	public void register(final Context context, final TaskListener<String> taskListener) {
		Global.debug("Requesting registration id from the GCM", 6);

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		// Only these four codes are reported as errors; any other result, success included, goes
		// on to request an id.
		switch(resultCode) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			onGooglePlayServicesError(context, resultCode);
			break;

		default:
			new AsyncTask<Void, Integer, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					int tries = REGID_FAIL_TRIES;
					
					try {
						// The GCM register call blocks, which is why it runs in doInBackground
						// rather than on the calling thread.
						return setRegistrationId(GoogleCloudMessaging.getInstance(context).register(defineSenderId(context)));
						
					} catch (IOException e) {
						// Registration may still arrive through the receiver; poll for it a few times
						while (tries-- > 0) {
							// This reads the same key onReceive writes, so an id delivered by
							// broadcast during the wait is picked up here.
							String regId = getRegistrationId(context);
							if (regId != null && !regId.equals("")) {
								return setRegistrationId(regId);
							}

							try {
								Thread.sleep(REGID_FAIL_PAUSE);

							} catch (InterruptedException e1) {}
						}
	
						// Reached only when every poll found nothing; the null result makes
						// onPostExecute report error -1.
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void onPostExecute(String regId) {
					if (regId != null) {
						if (taskListener != null) 
							taskListener.onSuccess(regId);
					} else {
						if (taskListener != null) 
							taskListener.onError(-1);
					} 
				}

				// The old id is always passed as null, so the handler runs even when the id
				// matches the one already stored.
				private String setRegistrationId(String regId) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_KEY_REGISTRATION_ID, regId).commit();
					handleNewRegistrationId(context, null, regId);
					return regId;
				}

			}.execute();
		}
	}

	abstract protected String defineSenderId(Context context);

	abstract protected void handleMessage(Context context, Record record);

	abstract protected void handleNewRegistrationId(Context context, String oldRegId,  String newRegId);

	abstract protected void onGooglePlayServicesError(Context context, int resultCode);
}
