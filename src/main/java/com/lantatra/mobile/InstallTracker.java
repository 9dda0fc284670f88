package com.lantatra.mobile;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.jesusla.ane.Extension;

import java.util.Set;

/**
 * This receiver gets fired by Market when the app is downloaded.  
 * 
 * The referrer is stored in app prefs so that when the app is first started, it is available.
 *
 */
public class InstallTracker extends BroadcastReceiver {

	/**
	 * Opened by onReceive, or by getReferrer when the app starts in a later process.
	 */
	private static SharedPreferences SP;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SP = context.getSharedPreferences("sgn_referrer", Context.MODE_PRIVATE);
		
		final String referrer = intent.getStringExtra("referrer");
		
		// If the Market referrer is null, do nothing, as there's nothing to set
		if (referrer != null) {
		    final SharedPreferences.Editor editor = InstallTracker.SP.edit();
			editor.putString("referrer", referrer);
			editor.commit();			       

			// Forward this intent to the other broadcast receivers that may be listening
			// for Market intents, as listed in the receiver's "meta-data" tags
			// in AndroidManifest.xml.
			try {
				String fwdClassString = "";
				final PackageManager packageManager = context.getPackageManager();
				if (packageManager != null){
					final ComponentName componentName = new ComponentName(context, InstallTracker.class);
					final ActivityInfo activityInfo = packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
					
					if (activityInfo != null && activityInfo.metaData != null) {
						final Set<String> keys = activityInfo.metaData.keySet();
						if (keys != null) {
							// Each meta-data value is treated as the class name of a receiver and
							// called directly with the same intent; a failing entry is logged and
							// the loop moves on.
							for (final String key : keys) {
								try {
									fwdClassString = activityInfo.metaData.getString(key);
									final Class<?> receiverClass = Class.forName(fwdClassString);
									final BroadcastReceiver receiver = (BroadcastReceiver)receiverClass.newInstance();
									receiver.onReceive(context, intent);
									Extension.debug("Successfully forwarded install notification to " + fwdClassString);
								} catch (Exception exception) {
									Extension.debug("Could not forward Market's INSTALL_REFERRER intent to " + fwdClassString);
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				Extension.debug("Unhandled exception while forwarding install intents.  Possibly lost some install information." + exception);
			}
		}
	}
	
    /**
     * Returns "unknown" when no referrer has been stored.
     */
    public static String getReferrer(Context context) {
    	String referrer = null;
	    try {
	    	referrer = "unknown";
	    	if (InstallTracker.SP == null) {
	    		InstallTracker.SP = context.getSharedPreferences("sgn_referrer", Context.MODE_PRIVATE);
	    	}
	    	referrer = InstallTracker.SP.getString("referrer", referrer); 
	    } catch (ClassCastException ex) { }
		return referrer;
	}

}
