/*
 * Checks local notifications end to end through SGNMobile: scheduling alarms with AlarmManager,
 * reading them back, cancelling them, and what happens when an alarm fires. fire() sends the first
 * alarm's PendingIntent as AlarmManager would, then drains the main looper. A fired alarm is
 * expected to reach ActionScript as an onNotification flash call while the app is active, and to
 * post a system notification whose tap reopens AppEntry while it is paused. With the AMAZON
 * provider, alarms go to AlarmReceiverAmazon instead.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import com.lantatra.AppTestCase;
import com.lantatra.bingo.AppEntry;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalNotificationTest extends AppTestCase {

  /**
   * Builds the parameter map that scheduleLocalNotification takes; a null title leaves alertTitle
   * out, so the default title can be tested.
   */
  private static Map<String, Object> notification(long fireDate, String title, String body) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("fireDate", new Date(fireDate));
    if (title != null) {
      params.put("alertTitle", title);
    }
    params.put("alertBody", body);
    return params;
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  /** Fires the first alarm as AlarmManager would. */
  private void fire() throws Exception {
    // Only the first alarm is sent; tests that need another one send it by index themselves.
    alarms().get(0).operation.send();
    idle();
  }

  @Test
  public void scheduleReadBackCancelAndCancelAll() {
    start();
    long first = System.currentTimeMillis() + 60000;
    Map<String, Object> one = notification(first, "Bonus", "Cards are waiting");
    // userInfo travels with the notification: the map read back must equal this one, userInfo
    // included.
    one.put("userInfo", "day1");
    mobile().callFunction("scheduleLocalNotification", one);
    mobile().callFunction("scheduleLocalNotification", notification(first + 60000, null, "Later"));

    // Each scheduled notification gets its own RTC_WAKEUP alarm set exactly at its fireDate in
    // milliseconds.
    assertEquals(2, alarms().size());
    assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
    assertEquals(first, alarms().get(0).triggerAtTime);
    List<?> scheduled = (List<?>) mobile().callFunction("scheduledLocalNotifications");
    assertEquals(2, scheduled.size());
    assertTrue(scheduled.contains(one));

    // Cancelling takes the same map that was scheduled and removes only that alarm; the later one,
    // at first + 60000, stays.
    mobile().callFunction("cancelLocalNotification", one);
    assertEquals(1, alarms().size());
    assertEquals(first + 60000, alarms().get(0).triggerAtTime);
    assertEquals(1, ((List<?>) mobile().callFunction("scheduledLocalNotifications")).size());

    // Cancel-all empties both the alarms and the list that scheduledLocalNotifications returns.
    mobile().callFunction("cancelAllLocalNotifications");
    assertEquals(0, alarms().size());
    assertEquals(0, ((List<?>) mobile().callFunction("scheduledLocalNotifications")).size());
  }

  @Test
  public void alarmReachesTheActiveApp() throws Exception {
    start();
    // A fireDate of 0 lies in the past: the notification gets an alarm, which fire() sends below,
    // but does not join the scheduled list.
    mobile().callFunction("presentLocalNotificationNow", notification(0, "Bonus", "Cards"));
    assertEquals(0, ((List<?>) mobile().callFunction("scheduledLocalNotifications")).size());

    fire();
    // The last flash call is onNotification with type LOCAL_NOTIFICATION and a map whose data
    // field holds the notification as JSON text.
    Object[] call = flashCalls.get(flashCalls.size() - 1);
    assertEquals("onNotification", call[0]);
    assertEquals("LOCAL_NOTIFICATION", call[1]);
    Map<String, Object> data = (Map<String, Object>) JSON.parse((String) ((Map<?, ?>) call[2]).get("data"));
    assertEquals("Bonus", data.get("alertTitle"));
    assertEquals("Cards", data.get("alertBody"));
    // While the app is active nothing is posted to the notification bar.
    assertEquals(0, posted().size());
  }

  @Test
  public void alarmOfAnInactiveAppPostsANotificationWhoseTapOpensTheApp() throws Exception {
    start();
    // Paused, the app counts as inactive, so a fired alarm is expected to post a notification
    // instead of calling ActionScript.
    controller.pause();
    // Clears any alarm scheduled during start, so the alarm indices below belong to this test.
    mobile().callFunction("cancelAllLocalNotifications");
    mobile().callFunction("presentLocalNotificationNow", notification(0, null, "Cards"));
    fire();
    // With no alertTitle, the posted title falls back to Bingo.
    assertEquals("Bingo", posted().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    Thread.sleep(2); // a new fire time, so a new alarm
    mobile().callFunction("presentLocalNotificationNow", notification(0, "Bonus", "More"));
    // Index 1 because the first alarm is still listed after it fired.
    alarms().get(1).operation.send();
    idle();

    // The second alarm replaces the first notification rather than adding one: a single
    // notification, with the newest title and text and a count of 2.
    assertEquals(1, posted().size());
    android.app.Notification shown = posted().get(0);
    assertEquals("Bonus", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals("More", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
    assertEquals(2, shown.number);

    // The content intent targets AppEntry; delivering it as a new intent and resuming hands the
    // pending notification to ActionScript with openApp true.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(AppEntry.class.getName(), tap.getComponent().getClassName());
    flashCalls.clear();
    controller.newIntent(tap).resume();
    idle();
    assertEquals(1, flashCalls.size());
    assertEquals("LOCAL_NOTIFICATION", flashCalls.get(0)[1]);
    assertEquals(true, ((Map<?, ?>) flashCalls.get(0)[2]).get("openApp"));
    // Handed over once: the next activation finds nothing.
    controller.pause().resume();
    idle();
    assertEquals(1, flashCalls.size());
  }

  @Test
  public void amazonAlarmsGoToAlarmReceiverAmazonAndPostUnderTheDataHash() throws Exception {
    // Set before start, so the AMAZON provider is in effect from the first call.
    setProperty("SKProvider", "AMAZON");
    start();
    controller.pause();
    mobile().callFunction("presentLocalNotificationNow", notification(0, "Bonus", "Cards"));
    Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
    assertEquals(AlarmReceiverAmazon.class.getName(), alarm.getComponent().getClassName());
    fire();

    // Under AMAZON the posted notification's id is the hash code of the alarm's extraData string.
    android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(alarm.getStringExtra("extraData").hashCode());
    assertEquals("Cards", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

    long later = System.currentTimeMillis() + 60000;
    mobile().callFunction("scheduleLocalNotification", notification(later, "B", "C"));
    mobile().callFunction("cancelAllLocalNotifications");
    // Cancel-all must also reach alarms routed to AlarmReceiverAmazon: none is left at the later
    // fire time.
    for (ScheduledAlarm left : alarms()) {
      assertTrue(left.triggerAtTime != later);
    }
  }
}
