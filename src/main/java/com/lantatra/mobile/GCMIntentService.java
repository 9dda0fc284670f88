/*
 * Google Cloud Messaging service that hands registrations and messages to PushMessagesHandler and
 * only logs errors and unregistration.
 */
package com.lantatra.mobile;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.jesusla.ane.Extension;

/**
 * Class that receives GCM messages, should be registered as remote notification provider.
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

	private String[] senderIDs;
	
	@Override
	protected String[] getSenderIds(Context context) {
		// The sender ID is read once from the required GCMSenderID metadata and cached for later
		// calls.
		if (senderIDs==null) {
			String senderID = getUtils().getRequiredProperty("GCMSenderID");
			senderIDs = new String[]{senderID};
		}
		return senderIDs;
	}

	@Override
	protected void onError(Context ctx, String msg) {
		Extension.warn("onError %s", msg);
	}


	@Override
	protected void onMessage(Context ctx, Intent messageIntent) {
		PushMessagesHandler.processMessage(this, messageIntent);
	}


	@Override
	protected void onRegistered(Context ctx, String gcmID) {
		PushMessagesHandler.register(ctx, gcmID);		
	}


	@Override
	protected void onUnregistered(Context ctx, String gcmID) {
		Extension.debug("onUnregistered %s", gcmID);
	}


	private ContextUtils getUtils() {
		// Uses the service as the context, which only matters if ContextUtils has not been created
		// yet.
		return ContextUtils.get(this);
	}

}
