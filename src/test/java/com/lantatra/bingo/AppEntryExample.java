/*
 * Runs the app once under Robolectric and prints, rather than asserts, what the extensions return
 * and send, as a readable walk through the calls ActionScript makes. A listener added before the
 * activity starts prints each status event and flash call and raises a flag once DEVICE_INFO_READY
 * arrives. The test then calls SGNMobile, GoogleServices and Ratings functions, and finally pumps
 * the main looper until that flag is set or the wait runs out.
 */
package com.lantatra.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jesusla.ane.Context;
import com.lantatra.googleservices.GoogleServices;
import com.lantatra.mobile.SGNMobile;
import com.lantatra.ratings.Ratings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: AIR's part done by AppEntry, then a few calls as ActionScript makes them. */
@RunWith(RobolectricTestRunner.class)
public class AppEntryExample {
  /**
   * Written by the listener and read by the wait loop; volatile so the loop sees a write made on
   * another thread.
   */
  private volatile boolean deviceInfoReady;

  @Test
  public void run() throws InterruptedException {
    Context.listeners.add(new Context.Listener() {
      @Override
      public void onStatusEvent(Context context, String code, String level) {
        System.out.println("status event " + level + " [" + code + "]");
        // The ready event carries its name in the level argument, so the level, not the code, is
        // compared.
        deviceInfoReady |= "DEVICE_INFO_READY".equals(level);
      }

      @Override
      public void onFlashCall(Context context, String method, Object[] args) {
        System.out.println("flash call " + method + Arrays.deepToString(args));
      }
    });
    AppEntry app = Robolectric.buildActivity(AppEntry.class).setup().get();
    SGNMobile mobile = app.getContext(SGNMobile.class);

    System.out.println("getDeviceInfo: " + mobile.callFunction("getDeviceInfo"));
    Map<String, Object> notification = new HashMap<String, Object>();
    notification.put("fireDate", new Date(System.currentTimeMillis() + 60000));
    notification.put("alertTitle", "Daily bonus");
    notification.put("alertBody", "Your free cards are waiting");
    mobile.callFunction("scheduleLocalNotification", notification);
    System.out.println("scheduledLocalNotifications: " + mobile.callFunction("scheduledLocalNotifications"));
    System.out.println("isSignedIn: " + app.getContext(GoogleServices.class).callFunction("isSignedIn"));
    System.out.println("isAppiraterEnabled: " + app.getContext(Ratings.class).callFunction("isAppiraterEnabled"));

    // Up to 100 rounds of 50 ms, about five seconds; each round drains the main looper so queued
    // work can deliver the event. The test passes either way.
    for (int i = 0; i < 100 && !deviceInfoReady; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
