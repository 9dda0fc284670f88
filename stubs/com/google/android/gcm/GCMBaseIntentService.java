/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), a push
 * service that can't be had here: dispatches the registration, error and message intents that
 * GCMRegistrar sends to the callbacks that the app overrides (it sends no unregistration).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

  protected GCMBaseIntentService() {
    super("GCMIntentService");
  }

  protected abstract String[] getSenderIds(Context context);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onError(Context context, String errorId);

  protected abstract void onMessage(Context context, Intent intent);

  @Override
  protected final void onHandleIntent(Intent intent) {
    if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
      String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
      if (registrationId != null) {
        GCMRegistrar.setRegistrationId(this, registrationId);
        onRegistered(this, registrationId);
      } else {
        // Every error reaches onError at once; the GCM library first retries SERVICE_NOT_AVAILABLE
        // with backoff.
        onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
      }
    } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
      onMessage(this, intent);
    }
  }
}
