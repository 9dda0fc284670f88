/*
 * Stand-in for Amazon Device Messaging's ADM (com.amazon.device.messaging), a push service that
 * can't be had here. Registering issues a fresh id and delivers it, as the service would, in a
 * registration intent to the app's receiver; ADMMessageHandlerBase stores it.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
  public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
  public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";

  private final Context context;

  public ADM(Context context) {
    this.context = context;
  }

  /** The stored registration id, or null when the app is not registered. */
  public String getRegistrationId() {
    return getPreferences(context).getString("registrationId", null);
  }

  /**
   * ADM gets the id from Amazon's servers; this stub makes up a random UUID.
   */
  public void startRegister() {
    context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
        .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
  }

  static void setRegistrationId(Context context, String registrationId) {
    getPreferences(context).edit().putString("registrationId", registrationId).commit();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
  }
}
