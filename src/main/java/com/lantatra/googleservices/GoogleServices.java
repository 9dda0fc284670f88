/*
 * Exposes Google Play Games actions to the extension by launching MainActivity with a "method"
 * extra that names the action, plus its arguments. Sign-in callbacks are kept in a map under
 * string keys that travel in the intent. MainActivity later fires one of them through call and
 * drops the other through removeCallback. The signed-in flag persists in the host activity's
 * private preferences and is reached through the most recently constructed instance, which
 * MainActivity also reads via getCurrentInstance.
 */
package com.lantatra.googleservices;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jesusla.ane.Closure;
import com.jesusla.ane.Context;
import com.jesusla.ane.Extension;

import java.util.HashMap;
import java.util.Map;

public class GoogleServices extends Context {

	
	/**
	 * Set on each constructor run, so it refers to the last instance created; MainActivity
	 * dereferences it directly.
	 */
	private static GoogleServices currentInstance;
    private final String IS_SIGNEDIN = "AneGoogleServicesIsSignedIn";
    /**
     * Pending sign-in closures keyed by the timestamp strings placed in the launch intent; entries
     * leave only through call or removeCallback.
     */
    private Map<String, Closure> callbacks = new HashMap<String, Closure>();

    public GoogleServices() {
		super();
		
        registerFunction("signIn");
        registerFunction("signOut");
        registerFunction("submitScore");
        registerFunction("showLeaderboard");
        registerFunction("isSignedIn");
        currentInstance = this;
        
	}

	public static GoogleServices getCurrentInstance() {
		return currentInstance;
	}

	@Override
	protected void initContext() {

	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public void signIn(Closure callbackSucceeded, Closure callbackFailed) {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("method", "signin");
        if (callbackFailed != null) {
            // Keys come from the clock: at time 1000 the failed callback is stored as "1000" and
            // the succeeded one as "1001", so the two stay distinct within one call.
            String callbackHashFailed = Long.toString(System.currentTimeMillis());
            callbacks.put(callbackHashFailed, callbackFailed);
            intent.putExtra("callback_hash_failed", callbackHashFailed);
            Extension.debug("Adding Failed callback with ID %s", callbackHashFailed);
        }
        if (callbackSucceeded != null) {
            String callbackHashSucceeded = Long.toString(System.currentTimeMillis()+1);
            callbacks.put(callbackHashSucceeded, callbackSucceeded);
            intent.putExtra("callback_hash_succeeded", callbackHashSucceeded);
            Extension.debug("Adding Succeded callback with ID %s", callbackHashSucceeded);
        }
        getActivity().startActivity(intent);
	}

	public void signOut() {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("method", "signout");
        getActivity().startActivity(intent);
	}

	
	public void submitScore(String leaderboardId, long score) {
		
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("method", "submitScore");
        intent.putExtra("leaderboardId", leaderboardId);
        intent.putExtra("score", score);
        getActivity().startActivity(intent);
	}

	public void showLeaderboard(String leaderboardId) {
		
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("method", "showLeaderboard");
        intent.putExtra("leaderboardId", leaderboardId);
        getActivity().startActivity(intent);
	}
	public void removeCallback(String callbackHash) {
		
        Extension.debug("Removing callback with ID %s", callbackHash);
        callbacks.remove(callbackHash);
	}
	
	public void call(String callbackHash) {
		
        Extension.debug("Removing callback with ID %s", callbackHash);
        // remove both fetches and discards the entry, so a closure fires at most once; an unknown
        // or null key finds nothing and nothing is invoked.
        Closure callback = callbacks.remove(callbackHash);
        if (callback != null)
        	callback.asyncInvoke();
	}

	public boolean isSignedIn() {
		// Reads through currentInstance rather than this, so every instance sees the flag written
		// by setIsSignedIn; a missing key means false.
		return currentInstance.getActivity().getPreferences(Activity.MODE_PRIVATE).getBoolean(IS_SIGNEDIN, false);
	}

	public void setIsSignedIn(boolean value) {
        SharedPreferences prefs = currentInstance.getActivity().getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_SIGNEDIN, value);
        editor.commit();

    }
}
