/*
 * Drives the GoogleServices context through sign-in, score submission, leaderboard display and
 * sign-out, with and without a Google account on the device. Each call starts a MainActivity;
 * launch() builds that activity from the started intent as Android would and checks that it
 * finishes. Closures record which sign-in callback ran, and scores are read back through
 * Games.Leaderboards.getScore.
 */
package com.lantatra.googleservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.jesusla.ane.Closure;
import com.lantatra.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GoogleServicesTest extends AppTestCase {
  /**
   * Names of the closures that ran, in call order.
   */
  private final List<String> called = new ArrayList<String>();

  private GoogleServices services() {
    return app.getContext(GoogleServices.class);
  }

  private Closure closure(final String name) {
    return new Closure() {
      @Override
      public void invoke(Object... args) {
        called.add(name);
      }
    };
  }

  /** Launches the activity that the call started, as Android would: no start once finishing. */
  private MainActivity launch(String function, Object... args) {
    services().callFunction(function, args);
    Intent intent = shadowOf(app).getNextStartedActivity();
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).create();
    if (!activity.get().isFinishing()) {
      activity.start();
    }
    idle();
    // Every call through this helper is expected to leave its activity finishing, whatever the
    // outcome.
    assertTrue(activity.get().isFinishing());
    return activity.get();
  }

  /** The leaderboard screen that the activity started for result, or null. */
  private static IntentForResult leaderboardShown(MainActivity activity) {
    IntentForResult started;
    // Drains the queue, skipping activities started for other request codes; a second call on the
    // same activity sees only later starts.
    while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (started.requestCode == MainActivity.REQUEST_LEADERBOARD) {
        return started;
      }
    }
    return null;
  }

  @Test
  public void withAGoogleAccount() {
    start();
    shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    // The account alone does not sign in: a score sent before signIn is not recorded.
    launch("submitScore", "board-a", 10L);
    assertNull(Games.Leaderboards.getScore("board-a"));
    launch("signIn", closure("success"), closure("failure"));
    assertEquals(List.of("success"), called);
    assertTrue((Boolean) services().callFunction("isSignedIn"));

    launch("submitScore", "board-a", 1234L);
    // A score of 0 is expected to leave board-b with no score at all.
    launch("submitScore", "board-b", 0L);
    assertEquals(Long.valueOf(1234), Games.Leaderboards.getScore("board-a"));
    assertNull(Games.Leaderboards.getScore("board-b"));
    // The leaderboard screen is opened for result, with the board's id in EXTRA_LEADERBOARD_ID.
    IntentForResult shown = leaderboardShown(launch("showLeaderboard", "board-a"));
    assertEquals("board-a", shown.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));

    launch("signOut");
    assertFalse((Boolean) services().callFunction("isSignedIn"));
    // Once signed out, showLeaderboard starts no leaderboard screen.
    assertNull(leaderboardShown(launch("showLeaderboard", "board-a")));
  }

  @Test
  public void withoutAnAccountSignInFails() {
    start();
    // No Google account was added, so only the failure closure runs.
    launch("signIn", closure("success"), closure("failure"));
    assertEquals(List.of("failure"), called);
    assertFalse((Boolean) services().callFunction("isSignedIn"));
  }
}
