/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (com.amazon.device.messaging), a
 * push service that can't be had here: dispatches the registration and message intents that ADM
 * sends to the callbacks that the app overrides (the stand-in sends no error or unregistration).
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

  protected ADMMessageHandlerBase(String className) {
    super(className);
  }

  protected abstract void onRegistered(String registrationId);

  protected abstract void onUnregistered(String registrationId);

  protected abstract void onRegistrationError(String errorId);

  protected abstract void onMessage(Intent intent);

  @Override
  protected final void onHandleIntent(Intent intent) {
    if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
      String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
      ADM.setRegistrationId(this, registrationId);
      onRegistered(registrationId);
    } else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
      onMessage(intent);
    }
  }
}
