/*
 * Exercises push registration and delivery through SGNMobile on the GCM and ADM paths. push()
 * broadcasts a receive intent with a fixed title and push id, then runs the services it started,
 * since Robolectric does not run them by itself; registration likewise completes only once
 * runStartedServices() runs. Results reach ActionScript as onRegisterNotifications and
 * REMOTE_NOTIFICATION flash calls and, for a paused app, as posted notifications.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.jesusla.ane.Extension;
import com.lantatra.AppTestCase;
import com.lantatra.bingo.AppEntry;

import java.util.Map;

import org.junit.Test;

public class RemoteNotificationTest extends AppTestCase {

  /**
   * The subtitle becomes the notification text; an empty subtitle checks that empty notifications
   * are dropped, and a null url leaves that extra unset.
   */
  private void push(String action, String subtitle, String url) throws Exception {
    app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("title", "News")
        .putExtra("subtitle", subtitle).putExtra("pushid", "p1").putExtra("url", url));
    runStartedServices();
  }

  @Test
  public void startRegistersWithGcmAndRegisterForNotificationsThenSucceeds() throws Exception {
    start();
    try {
      // No registration service has run yet, so there is no id and the call is expected to throw
      // IllegalStateException.
      mobile().callFunction("registerForNotifications", (Object) null);
      fail("no id yet and manual registration off");
    } catch (IllegalStateException expected) {
      assertTrue(expected.getMessage().startsWith("Wrong configuration"));
    }
    runStartedServices();
    // Once the service has run, the GCMInfo preferences hold the id, and getDeviceInfo returns the
    // same value as deviceToken.
    String id = app.getSharedPreferences("GCMInfo", 0).getString("id", null);
    assertNotNull(id);
    assertEquals(id, ((Map<?, ?>) mobile().callFunction("getDeviceInfo")).get("deviceToken"));
    mobile().callFunction("registerForNotifications", (Object) null);
    idle();
    // Two successes, one from the registration at start and one from the explicit call, each with
    // no further arguments.
    assertEquals(2, flashCalls.size());
    for (Object[] call : flashCalls) {
      assertArrayEquals(new Object[] {"onRegisterNotifications", "ON_SUCCESS"}, call);
    }
    // Registered once: the next start does not register again.
    start();
    runStartedServices();
    assertEquals(id, GCMRegistrar.getRegistrationId(app));
  }

  @Test
  public void manualRegistrationWaitsForRegisterForNotifications() throws Exception {
    // Set before start: with manual registration nothing registers, and nothing reaches
    // ActionScript, until registerForNotifications is called.
    setProperty("ManualNotifRegistration", true);
    start();
    runStartedServices();
    assertEquals(0, flashCalls.size());
    mobile().callFunction("registerForNotifications", (Object) null);
    runStartedServices();
    assertEquals("ON_SUCCESS", flashCalls.get(0)[1]);
  }

  @Test
  public void amazonRegistersAndDeliversThroughAdm() throws Exception {
    // With SKProvider set to AMAZON, ADM takes the place of GCM and the device token equals ADM's
    // registration id.
    setProperty("SKProvider", "AMAZON");
    start();
    runStartedServices();
    assertEquals("ON_SUCCESS", flashCalls.get(0)[1]);
    assertEquals(new ADM(app).getRegistrationId(), ContextUtils.get(app).getDeviceToken());
    push(ADM.ACTION_RECEIVE, "Hello", null);
    // Index 1 because index 0 is the registration success.
    assertEquals("REMOTE_NOTIFICATION", flashCalls.get(1)[1]);
  }

  @Test
  public void pushReachesTheActiveAppWithReceiptTracking() throws Exception {
    start();
    runStartedServices();
    // Turns on the extension's debug logging, which the logged() checks below read.
    Extension.setDebug(true);
    push(GCMRegistrar.ACTION_RECEIVE, "Hello", null);
    Object[] call = flashCalls.get(1);
    assertEquals("REMOTE_NOTIFICATION", call[1]);
    Map<?, ?> data = (Map<?, ?>) JSON.parse((String) ((Map<?, ?>) call[2]).get("data"));
    assertEquals("Hello", data.get("subtitle"));
    assertEquals("p1", data.get("pushid"));
    // An active app logs exactly one receipt GET and one asynchronous open GET for the push.
    assertEquals(1, logged("GET URL: http://push.android.tracking.example/trackpush.php?").size());
    assertEquals(1, logged("Async GET URL: http://push.android.tracking.example/trackopenpush.php").size());
    assertEquals(0, posted().size());
  }

  @Test
  public void pushToAnInactiveAppPostsANotificationThatOpensTheAppOrTheUrl() throws Exception {
    start();
    runStartedServices();
    controller.pause();
    Extension.setDebug(true);
    // An empty subtitle posts nothing and only logs that it was ignored.
    push(GCMRegistrar.ACTION_RECEIVE, "", null);
    assertEquals(0, posted().size());
    assertTrue(logs(Extension.TAG).contains("Ignoring empty notification"));

    push(GCMRegistrar.ACTION_RECEIVE, "Hello", null);
    android.app.Notification shown = posted().get(0);
    assertEquals("News", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    assertEquals("Hello", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    assertEquals(1, logged("GET URL: http://push.android.tracking.example/trackpush.php?").size());
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(AppEntry.class.getName(), tap.getComponent().getClassName());
    // Tapping delivers the push to ActionScript with openApp true.
    controller.newIntent(tap).resume();
    idle();
    Object[] call = flashCalls.get(flashCalls.size() - 1);
    assertEquals("REMOTE_NOTIFICATION", call[1]);
    assertEquals(true, ((Map<?, ?>) call[2]).get("openApp"));

    controller.pause();
    // Clears the earlier notification, so posted().get(0) is the new one.
    app.getSystemService(NotificationManager.class).cancelAll();
    // With a url, the tap opens OpenPushActivity carrying the push id instead of AppEntry.
    push(GCMRegistrar.ACTION_RECEIVE, "Read more", "http://news.example/1");
    tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
    assertEquals(OpenPushActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("p1", tap.getStringExtra("pushId"));
  }
}
