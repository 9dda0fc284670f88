/*
 * Points the GCM library's receiver at this package's GCMIntentService by its fully qualified
 * name.
 */
package com.lantatra.mobile;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.lantatra.mobile.GCMIntentService";
	}
}
