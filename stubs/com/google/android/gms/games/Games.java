/*
 * Stand-in for Play Games' Games entry point (com.google.android.gms.games), a sign-in service
 * that can't be had here. Its Leaderboards record each submitted score and hand out an intent
 * that names the leaderboard to show.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Games {
  public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
  public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

  public static final Leaderboards Leaderboards = new Leaderboards();

  private Games() {
  }

  public static final class Leaderboards {
    private final Map<String, Long> scores = new HashMap<String, Long>();

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
      return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
      // This overwrites even with a lower score; Play Games keeps the best.
      scores.put(leaderboardId, score);
    }

    /** The last score submitted to the leaderboard, or null. */
    public Long getScore(String leaderboardId) {
      return scores.get(leaderboardId);
    }
  }
}
