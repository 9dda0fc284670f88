/*
 * Posts the alarm notification through the platform Notification constructor and
 * setLatestEventInfo instead of the compat builder, keeping the base class's flow.
 */
package com.lantatra.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiverAmazon extends AlarmReceiver {
	private android.app.Notification notification;
	
	@Override
	protected void setNotificationMessage(Context context,  Intent notificationIntent,  String notificationTitle, String notificationText, int hashCode ) { 
		// The extraData hash serves as both request code and ID, so notifications with different
		// payloads stay side by side while an identical payload replaces its earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, hashCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		notification.setLatestEventInfo(context, notificationTitle, notificationText,contentIntent);
		notification.ledOnMS = 200;
		notification.ledOffMS = 200;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(hashCode, notification );
	}
	
	@Override
	protected void createNotification(Context context, int iconId, String notificationTitle,String notificationText)
	{
		// Sets only auto-cancel and the default sound; the shared counter is not advanced here.
		notification = new android.app.Notification(iconId, notificationText, System.currentTimeMillis());
		notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= android.app.Notification.DEFAULT_SOUND;
		
	}
}
