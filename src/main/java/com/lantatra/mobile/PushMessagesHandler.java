/*
 * Handles push messaging. register saves the registration ID and reports success to the running
 * extension. processMessage turns an incoming push's extras into a launch intent. If the app's
 * process is running and its SGNMobile instance is active, it passes the intent straight to that
 * instance. Otherwise it posts a status-bar notification that fires the intent when tapped. Both
 * paths send push tracking for the push ID.
 */
package com.lantatra.mobile;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jesusla.ane.Extension;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagesHandler {
  
  /**
   * commit writes to preferences synchronously before the success callback runs.
   * SGNMobile.activeInstance must be non-null here.
   */
  public static void register(Context ctx, String regID) {
    Extension.debug("onRegistered %s", regID);
    SharedPreferences pref = ctx.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit();
    edit.putString("id", regID);
    edit.commit();
    SGNMobile.activeInstance.asyncFlashCall(null, null, "onRegisterNotifications", "ON_SUCCESS");
  }

  public static void processMessage(Context ctx, Intent intent) {
    Extension.debug("onMessage %s [%s]", intent, intent.getExtras());

    // The intent must carry extras, or the reads below throw NullPointerException.
    Bundle extras = intent.getExtras();

    ContextUtils utils = ContextUtils.get(ctx);

    String notificationTitle = extras.getString("title");
    if (notificationTitle == null)
      notificationTitle = utils.getApplicationName();

    String notificationText = extras.getString("subtitle");

    // An empty or missing subtitle returns before any tracking is sent or anything is shown.
    if (notificationText == null || notificationText.length() == 0) {
      Extension.warn("Ignoring empty notification");
      return;
    }

    String url = extras.getString("url");

    String notificationId = extras.getString("pushid");

    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    int icon = utils.getDrawable("GCMNotificationIcon", "ic_gcm_notification");

    android.app.Notification notification = new android.app.Notification(icon, notificationText, System.currentTimeMillis());
    notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
    notification.defaults |= android.app.Notification.DEFAULT_SOUND;

    Intent notificationIntent;

    // With a URL, OpenPushActivity receives the intent, opens the URL and sends open tracking.
    // Without one, the app's own launch intent is used.
    if (url == null)
      notificationIntent = utils.getLaunchIntent();
    else
      notificationIntent = new Intent(ctx, OpenPushActivity.class);

    notificationIntent.putExtra("pushId", notificationId);
    notificationIntent.putExtra("url", url);
    notificationIntent.putExtra("extendedTitle", notificationTitle);
    notificationIntent.putExtra("extendedText", notificationText);
    
    JSONObject json = new JSONObject();
    try {
      // If a put throws, the loop stops, and only the keys copied up to that point reach
      // extraData.
      for (String key : extras.keySet()) {
        Object val = extras.get(key);
        json.put(key, val);
      }
    } catch (JSONException e) {
      Extension.warn("Filed json creation from push notification data");
    }

    String extraData = json.toString();
    notificationIntent.putExtra("extraData", extraData);

    // check whether this app's process is among the running ones
    boolean isRunning = false;
    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    // isRunning only shows that the process exists, so the check below also requires an active
    // instance.
    for (int i = 0; i < procInfos.size(); i++) {
      if (procInfos.get(i).processName.equals(ctx.getApplicationContext().getPackageName())) {
        isRunning = true;
      }
    }

    if (isRunning && SGNMobile.activeInstance != null && SGNMobile.activeInstance.isActive()) {
      ServerNotification.get().sendPushTracking(ctx, notificationId);
      SGNMobile.activeInstance.processRemoteNotification(notificationIntent);
    } else {
      notificationIntent.putExtra("openApp", true);
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The payload's hash serves as both the request code and the notification ID. A repeated
      // payload replaces the earlier notification, while FLAG_CANCEL_CURRENT makes sure the new
      // extras replace the stale PendingIntent.
      PendingIntent pendingIntent = PendingIntent.getActivity(ctx, extraData.hashCode(), notificationIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);

      notification.setLatestEventInfo(ctx, notificationTitle, notificationText, pendingIntent);

      notification.ledOnMS = 200;
      notification.ledOffMS = 200;

      ServerNotification.get().sendPushTracking(ctx, notificationId);
      notificationManager.notify(extraData.hashCode(), notification);
    }
  }
}
