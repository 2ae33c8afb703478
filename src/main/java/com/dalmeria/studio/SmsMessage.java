/*
 * Sends one text message through the default SmsManager and reports its sent and delivered results
 * to optional listeners. The setters chain and must be called before sendSMS, because sendSMS
 * builds a PendingIntent and registers a one-shot receiver only for a listener that is already
 * set. Each receiver answers once, then unregisters itself and leaves mRegisteredReceivers.
 * unregisterReceivers releases any receivers still waiting, for example when the owning component
 * is torn down.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class SmsMessage {

	/**
	 * onError receives the broadcast result code for any result other than Activity.RESULT_OK.
	 */
	public interface SmsEventListener {
		public void onSuccess();
		public void onError(int error);
	}
	
	private final Context mContext;
	private final String mMessage;
	private final String mPhoneNumber;
	
	private SmsEventListener mSendListener;
	private SmsEventListener mDeliveryListener;
	
	private ArrayList<BroadcastReceiver> mRegisteredReceivers;
	
	// Numbers each send, so its results reach only its own receivers
	private static int sSendCount = 0;
	
	public SmsMessage(Context context, String phoneNumber, String message) {
		
		this.mRegisteredReceivers = new ArrayList<BroadcastReceiver>();
		
		this.mContext = context;
		this.mMessage = message;
		this.mPhoneNumber = phoneNumber;
	}
	
	public SmsMessage setSendReceiver(SmsEventListener sendListener) {
		this.mSendListener = sendListener;
		return this;
	}
	
	public SmsMessage setDeliveryReceiver(SmsEventListener deliveryListener) {
		this.mDeliveryListener = deliveryListener;
		return this;
	}
	
	public void sendSMS() {

		Global.debug("Sending SMS message to " + this.mPhoneNumber + ":\n" + this.mMessage, 4);
		
		// Distinct actions also keep PendingIntent.getBroadcast from returning one shared intent
		// for two sends, even though the request code is always 0. The first send uses
		// "SMS_SENT.0" and "SMS_DELIVERED.0", and the next uses ".1".
		String actionSuffix = "." + (sSendCount++);
		PendingIntent sendingIntent = null;
		// Without a send listener the intent stays null and no sent result is reported.
		if (this.mSendListener != null) {
			sendingIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent("SMS_SENT" + actionSuffix), 0);
			this.mContext.registerReceiver(
				this.addReceiver(
					new BroadcastReceiver() {
					    public void onReceive(Context context, Intent _intent)
					    {
					    	switch (getResultCode())
					        {
					            case Activity.RESULT_OK:
					        	
					            	SmsMessage.this.mSendListener.onSuccess();
					                break;
					                
								default:
					            	
					            	SmsMessage.this.mSendListener.onError(getResultCode());
					                break;
					        }
					    	
					    	// A result arrives once per send, so the receiver unregisters itself
					    	// and leaves the list that unregisterReceivers walks.
					    	SmsMessage.this.mContext.unregisterReceiver(this);
					    	SmsMessage.this.mRegisteredReceivers.remove(this);
					    }
					}
				),
				
				new IntentFilter("SMS_SENT" + actionSuffix)
			);
		}
		
		PendingIntent deliveryIntent = null;
		if (this.mDeliveryListener != null) {
			deliveryIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent("SMS_DELIVERED" + actionSuffix), 0);
			this.mContext.registerReceiver(
				this.addReceiver(
					new BroadcastReceiver() {
					    public void onReceive(Context context, Intent intent) {
					    	
					    	// Delivery reports follow the same rule: RESULT_OK calls onSuccess,
					    	// and any other code goes to onError unchanged.
					    	switch (this.getResultCode())
					        {
					            case Activity.RESULT_OK:
					            	
					            	SmsMessage.this.mDeliveryListener.onSuccess();
					                break;
					                
					            default:
					            	
					            	SmsMessage.this.mDeliveryListener.onError(this.getResultCode());
					                break;
					        }
					    	
					    	SmsMessage.this.mContext.unregisterReceiver(this);
					    	SmsMessage.this.mRegisteredReceivers.remove(this);
					    }
					}
				),
				new IntentFilter("SMS_DELIVERED" + actionSuffix)
			);
		}
		
		SmsManager sms = SmsManager.getDefault();
    	// Receivers are registered before this call so an early result is not missed; either
    	// intent may be null.
    	sms.sendTextMessage(this.mPhoneNumber, null, this.mMessage, sendingIntent, deliveryIntent);
    	Log.i("SmsMessage", "SMS Message sent to " + this.mPhoneNumber);
	}
	
	/**
	 * Keeps each receiver until its result arrives, so unregisterReceivers can remove those whose
	 * result never arrived.
	 */
	private BroadcastReceiver addReceiver(BroadcastReceiver receiver) {
		this.mRegisteredReceivers.add(receiver);
		return receiver;
	}
	
	/**
	 * The list holds only receivers still waiting for a result; call this before the context is
	 * destroyed.
	 */
	public void unregisterReceivers() {
		for (BroadcastReceiver receiver: this.mRegisteredReceivers) {
			if (receiver != null) {
				this.mContext.unregisterReceiver(receiver);
			}
		}
	}
	
	
}
