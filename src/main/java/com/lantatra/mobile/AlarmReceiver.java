/*
 * Turns an alarm broadcast into a local notification built from the JSON in its "extraData" extra.
 * createNotification must run first, because it stores the builder that setNotificationMessage
 * posts. When a process named after the package is running and SGNMobile's active instance reports
 * active, the launch intent goes to processLocalNotification instead of the status bar. Otherwise
 * the posted notification opens the app.
 */
package com.lantatra.mobile;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * Receives Alarms by intent and emit the local notifications.  
 *
 */
public class AlarmReceiver extends BroadcastReceiver{
	/**
	 * Static across receiver instances, so the badge number keeps rising with each built
	 * notification until resetNumberOfNotifications sets it back to zero; after three alarms the
	 * third shows 3.
	 */
	private static int numberOfNotifications = 0;
	/**
	 * Filled by createNotification and read by setNotificationMessage on the same instance.
	 */
	private NotificationCompat.Builder builder;
	/**
	 * Used as both the PendingIntent request code and the notify ID, so each new notification
	 * replaces the previous one and FLAG_UPDATE_CURRENT swaps in the new extras.
	 */
	private final int FORCED_NOTIFICATION_ID = 1;
	
	public static void resetNumberOfNotifications() {
		numberOfNotifications = 0;
	}

	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
		scheduleNotification(context, intent);
	}
	
	protected void scheduleNotification(Context context, Intent intent) { 
		Notification notif            = new Notification(intent.getStringExtra("extraData"));
        // Falls back to the application label when the payload has no alert title.
        String notificationTitle      = notif.getAlertTitle() != null ? notif.getAlertTitle(): ContextUtils.get(context).getApplicationName();
        String notificationText       = notif.getAlertBody();
        // The icon name comes from the GCMNotificationIcon metadata and defaults to
        // ic_gcm_notification.
        int    iconId                 = ContextUtils.get(context).getDrawable("GCMNotificationIcon", "ic_gcm_notification");
        
        createNotification(context, iconId, notificationTitle, notificationText);
        
        Intent notificationIntent     = ContextUtils.get(context).getLaunchIntent()      ;
        notificationIntent.putExtra("extendedTitle", notificationTitle);
        notificationIntent.putExtra("extendedText", notificationText);
        notificationIntent.putExtra("extraData", notif.toJSONString());
        
        boolean isRunning = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        // Scans every running process, so a match on the package name marks the app as running.
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals(context.getApplicationContext().getPackageName()))
            {
                isRunning = true;
            }
        }
        if(isRunning && SGNMobile.activeInstance!=null && SGNMobile.activeInstance.isActive())
        { 
	        SGNMobile.activeInstance.processLocalNotification(notificationIntent);
        }else{
	        notificationIntent.putExtra("openApp", true);

	        // The base setNotificationMessage ignores this hash, while AlarmReceiverAmazon uses it
	        // as the notification ID.
	        int hashCode = intent.getStringExtra("extraData").hashCode();
	        setNotificationMessage(context, notificationIntent, notificationTitle, notificationText, hashCode);    	
        }
        
    }
	 
	protected void setNotificationMessage(Context context,  Intent notificationIntent,  String notificationTitle, String notificationText, int hashCode ) { 
		PendingIntent contentIntent = PendingIntent.getActivity(context, FORCED_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
		builder.setContentIntent(contentIntent);
		android.app.Notification notification = builder.build();
		notification.ledOnMS = 200;
		notification.ledOffMS = 200;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(FORCED_NOTIFICATION_ID, notification );
	}

	protected void createNotification(Context context, int iconId, String notificationTitle,String notificationText)
	{
		// Every default flag is set; vibration is removed when the permission is denied, because
		// the notification would otherwise fail to post.
		int defaults = android.app.Notification.DEFAULT_ALL;
        PackageManager pm = context.getPackageManager();
        if(pm.checkPermission(android.Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) defaults &= ~android.app.Notification.DEFAULT_VIBRATE;
        
		// Auto-cancel removes the notification when tapped; setNumber pre-increments, so the first
		// notification shows 1.
		builder = new NotificationCompat.Builder(context)
			.setSmallIcon(iconId)
			.setContentTitle(notificationTitle)
			.setContentText(notificationText)
			.setAutoCancel(true)
			.setDefaults(defaults)
			.setNumber(++numberOfNotifications);
		
		NotificationCompat.BigTextStyle myStyle = new NotificationCompat.BigTextStyle();
        myStyle.bigText(notificationText);
        builder.setStyle(myStyle);
    }
	
}
