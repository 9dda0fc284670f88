/*
 * Short-lived activity that carries out one Play Games action, chosen by the "method" extra from
 * GoogleServices. Once the base activity's sign-in attempt ends, a "signin" request fires the
 * matching callback and closes. Any other method runs through callMethod.
 */
package com.lantatra.googleservices;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.jesusla.ane.Extension;

public class MainActivity extends BaseGameActivity {
	
	public static int REQUEST_LEADERBOARD = 1002;

	public MainActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String method = getIntent().getStringExtra("method");
		Extension.debug("isSignedIn="+GoogleServices.getCurrentInstance().isSignedIn());
        // Closes at once unless this is a sign-in request or the stored flag already says signed
        // in; equalsIgnoreCase matches the "signin" extra sent by GoogleServices.
        if (!"signIn".equalsIgnoreCase(method) && !GoogleServices.getCurrentInstance().isSignedIn())
        	finish();
	}
	public void showLeaderboard(String leaderboardId) {
		if(!isSignedIn()) {
			finish();
		}else {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), REQUEST_LEADERBOARD);
		}
	}

	void submitScore(String leaderboardId, long score) {
		// Nothing is submitted when not signed in or when the score is zero, which is also what
		// getLongExtra returns when the score extra is missing.
		if(!isSignedIn() || score == 0){
			if(!isSignedIn()) Extension.debug("Is not signed in");
			if(score == 0) Extension.debug("score is zero");
		} else {
			Extension.debug("submit at leaderboardID = " + leaderboardId + " - score = " + score);
			Games.Leaderboards.submitScoreImmediate(getApiClient(), leaderboardId, score);
		}
	}



    @Override
    public void onSignInFailed() {
        Intent intent = getIntent();
        String method = intent.getStringExtra("method");
        if ("signin".equalsIgnoreCase(method)) {
            // Fires the failure closure and discards the success one, so the pair is cleared from
            // the map whatever the outcome.
            GoogleServices.getCurrentInstance().call(intent.getStringExtra("callback_hash_failed"));
            GoogleServices.getCurrentInstance().removeCallback(intent.getStringExtra("callback_hash_succeeded"));

            finish();
        } else
            callMethod();
    }

    @Override
    public void onSignInSucceeded() {
    	
    	// Persists the flag before dispatching, so later launches pass the check in onCreate.
    	GoogleServices.getCurrentInstance().setIsSignedIn(true);
        Intent intent = getIntent();
        String method = intent.getStringExtra("method");
        if ("signin".equalsIgnoreCase(method)) {
        	GoogleServices.getCurrentInstance().call(intent.getStringExtra("callback_hash_succeeded"));
            GoogleServices.getCurrentInstance().removeCallback(intent.getStringExtra("callback_hash_failed"));
            
            finish();
        } else
        	callMethod();
    }

	private void callMethod() {
		Intent intent = getIntent();
        String method = intent.getStringExtra("method");
        // signOut finishes on its own; the other two branches finish after running their action.
        if ("signout".equalsIgnoreCase(method)) {
            signOut();
            
        } else if ("showLeaderboard".equalsIgnoreCase(method)) {
        	showLeaderboard(intent.getStringExtra("leaderboardId"));
        	finish();
        } else if ("submitScore".equalsIgnoreCase(method)) {
        	submitScore(intent.getStringExtra("leaderboardId"), intent.getLongExtra("score", 0));
        	finish();
        }
	}
	@Override
    public void signOut() {
		super.signOut();
		GoogleServices.getCurrentInstance().setIsSignedIn(false);
		finish();
	}
}
