/*
 * Tests the rating prompt through the Ratings context. Each test calls start, drives Ratings with
 * callFunction, and checks two things: the counters and dates kept in the appirater preferences
 * file, and the dialog Robolectric recorded last. Tests write launch counts and dates into those
 * preferences directly to move past each threshold. Button clicks go through press, which finds a
 * button by its label and then calls idle. Outcomes are also checked as RATE_STATUS entries in
 * events.
 */
package com.lantatra.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantatra.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RatingsTest extends AppTestCase {

  private Ratings ratings() {
    return app.getContext(Ratings.class);
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences("com.lantatra.bingo.appirater", 0);
  }

  /** The dialog shown since the last press, or null. */
  private Dialog shown() {
    // Robolectric keeps the latest dialog even after it is dismissed, so only a dialog still
    // showing counts.
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private void press(String button) {
    // The first child of the content view is taken as the row holding the message and buttons;
    // each child is cast to TextView, so any other view there would throw.
    ViewGroup buttons = (ViewGroup) ((ViewGroup) shown().findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      View view = buttons.getChildAt(i);
      if (((TextView) view).getText().toString().equals(button)) {
        view.performClick();
      }
    }
    idle();
  }

  private void significantEvents(int count) {
    for (int i = 0; i < count; i++) {
      ratings().callFunction("userDidSignificantEvent");
    }
  }

  @Test
  public void launchesAreCountedPerVersion() {
    start();
    long firstLaunch = prefs().getLong("date_firstlaunch", 0);
    assertTrue(firstLaunch > 0);
    start();
    assertEquals(2, prefs().getLong("launch_count", 0));
    // Changing the stored version code makes the next start a new version: the launch count
    // restarts at 1, but the first-launch date is kept.
    prefs().edit().putInt("versioncode", 0).commit();
    start();
    assertEquals(1, prefs().getLong("launch_count", 0));
    assertEquals(firstLaunch, prefs().getLong("date_firstlaunch", 0));
  }

  @Test
  public void testModeShowsTheDialogAtStartAndCountsNothing() throws Exception {
    setProperty("RTTestMode", true);
    start();
    assertEquals("If you enjoy using Bingo, please take a moment to rate it. Thanks for your support!",
        ((TextView) ((ViewGroup) ((ViewGroup) shown().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString());
    assertEquals(0, prefs().getLong("launch_count", 0));
  }

  @Test
  public void significantEventsPromptOnceEveryThresholdIsReachedAndRemindLater() {
    start();
    significantEvents(3);
    // Prompting starts disabled, so these three events are not counted.
    assertEquals(0, prefs().getLong("sig_event", 0));
    assertFalse((Boolean) ratings().callFunction("isAppiraterEnabled"));
    ratings().callFunction("setAppiraterEnabled", true);
    assertTrue((Boolean) ratings().callFunction("isAppiraterEnabled"));
    prefs().edit().putLong("launch_count", 3).commit();
    significantEvents(3);
    assertEquals(null, shown()); // only 0 of the 2 days have passed
    // Three days is 3 × 86,400,000 = 259,200,000 ms before the first launch, which is past the
    // two-day wait.
    long threeDaysAgo = prefs().getLong("date_firstlaunch", 0) - 3 * 86400000L;
    prefs().edit().putLong("date_firstlaunch", threeDaysAgo).putLong("launch_count", 2).commit();
    significantEvents(1);
    assertEquals(null, shown()); // 2 of 3 launches
    ratings().callFunction("resetSignificantEvents");
    assertEquals(0, prefs().getLong("sig_event", 0));
    prefs().edit().putLong("launch_count", 3).commit();
    significantEvents(2);
    assertEquals(null, shown());
    significantEvents(1);
    assertEquals("Rate Bingo", shadowOf(shown()).getTitle());

    press("Remind me later");
    assertTrue(events.contains("RATE_STATUS kEventDidOptToRemindLater"));
    significantEvents(1);
    assertEquals(null, shown()); // within a day of the reminder
    // A reminder time of 1 ms lies far in the past, so the next event may prompt again.
    prefs().edit().putLong("date_reminder_pressed", 1).commit();
    significantEvents(1);
    press("No, thanks");
    assertTrue(events.contains("RATE_STATUS kEventDidDeclineToRate"));
    long counted = prefs().getLong("sig_event", 0);
    // After declining, neither another event nor a new start changes sig_event or launch_count.
    significantEvents(1);
    start();
    assertEquals(counted, prefs().getLong("sig_event", 0));
    assertEquals(3, prefs().getLong("launch_count", 0));
  }

  @Test
  public void rateAppShowsTheDialogAndRateOpensTheMarket() {
    start();
    ratings().callFunction("rateApp");
    press("Rate Bingo");
    Intent market = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.lantatra.bingo", market.getDataString());
    assertTrue(events.contains("RATE_STATUS kEventDidOptToRate"));
    assertTrue(prefs().getBoolean("rateclicked", false));
    // After rating, launches are no longer counted, so the count stays at the 1 from the first
    // start.
    start();
    assertEquals(1, prefs().getLong("launch_count", 0));
  }
}
