/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which cannot be had here. register()
 * makes the registration id on the device: a digest of the sender ids, the application's package
 * and the device's ANDROID_ID, so it differs per sender, application and device and stays the same
 * across calls. No push message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if(senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}

		StringBuilder source = new StringBuilder();
		for(String senderId : senderIds) {
			source.append(senderId).append('\n');
		}
		source.append(mContext.getPackageName()).append('\n');
		source.append(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

		try {
			StringBuilder id = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"))) {
				id.append(String.format("%02x", b));
			}
			return id.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
