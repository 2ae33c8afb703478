/*
 * Collects notification settings in mutable fields, then builds and posts a notification from them
 * when dispatch is called. The constructor and setters only store values. setTriggeredAction turns
 * an activity action into a PendingIntent that a tap on the notification fires. dispatch reads the
 * fields, picks the platform builder on Jelly Bean and later or the support builder before it, and
 * posts the result under the caller's id.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class DalmeriaNotification {

	private boolean mAutoCancel = true;
	private Uri mSound;
	private int mIcon;
	private String mFlash;
	private String mTitle;
	private String mMessage;
	private PendingIntent mOnClickIntent = null;
	
	public DalmeriaNotification(Context context, int icon, String flash, String title, String message) {
		mIcon = icon;
		mFlash = flash;
		mTitle = title;
		mMessage = message;
	}
	
	public void setAutoCancel(boolean autoCancel) {
		mAutoCancel = autoCancel;
	}
	
	public void setSound(Uri sound) {
		mSound = sound;
	}
	
	public void setIcon(int icon) {
		mIcon = icon;
	}
	
	public void setFlash(String flash) {
		mFlash = flash;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setTriggeredAction(Context context, Class<? extends DalmeriaActivity> activity, String actionName, Object... arguments) {
		// The array's toString() carries its identity hash, so each call makes a distinct action
		// string; PendingIntents with different actions are not merged.
		Intent clickIntent = DalmeriaActivity.actionIntent(context, activity, actionName, arguments)
				.setAction(activity.getCanonicalName() + actionName + arguments.toString());
		// Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent keeps its
		// identity but takes this intent's extras.
		mOnClickIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@SuppressLint("NewApi")
	public void dispatch(Context context, int notificationId) {

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		
		// Only this branch uses BigTextStyle and setPriority, which need Jelly Bean.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setAutoCancel(mAutoCancel);
			builder.setSmallIcon(mIcon);
			builder.setContentTitle(mTitle);
			builder.setContentInfo(mMessage);
			builder.getNotification().tickerText = mFlash;
			builder.setTicker(mFlash);
			// The default sound is stored back into mSound, so later dispatches reuse it.
			if(mSound == null) mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.getNotification().sound = mSound;
			builder.setSound(mSound);
			builder.setPriority(Notification.PRIORITY_MAX);
			if(mOnClickIntent != null) builder.setContentIntent(mOnClickIntent);
			
			// The big text style shows the full message when the notification is expanded.
			notification = new Notification.BigTextStyle(builder)
	        	.bigText(mMessage)
	        	.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(mAutoCancel);
			builder.setSmallIcon(mIcon);
			builder.setContentTitle(mTitle);
			builder.setContentInfo(mMessage);
			builder.getNotification().tickerText = mFlash;
			builder.setTicker(mFlash);
			if(mSound == null) mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.getNotification().sound = mSound;
			builder.setSound(mSound);
			if(mOnClickIntent != null) builder.setContentIntent(mOnClickIntent);
			
			notification = builder.build();	
		}
		// Posting with an id already shown replaces that notification.
		mNotificationManager.notify(notificationId, notification);
	}
}
