/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), a push service
 * that can't be had here. Registering issues a fresh id and delivers it, as the service would, in
 * a registration intent to the app's receiver; GCMBaseIntentService stores it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
  public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  public static final String EXTRA_ERROR = "error";

  private GCMRegistrar() {
  }

  public static void checkDevice(Context context) {
    // Only the API level is checked here; GCMRegistrar also throws when Google Services Framework
    // is missing.
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("Device must be at least API Level 8");
    }
  }

  /** Checks that the app has a receiver for the registration intent. */
  public static void checkManifest(Context context) {
    Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
    if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
      throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION);
    }
  }

  /** The stored registration id, or "" when the app is not registered. */
  public static String getRegistrationId(Context context) {
    return getPreferences(context).getString("regId", "");
  }

  public static void register(Context context, String... senderIds) {
    Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
    if (senderIds.length == 0 || senderIds[0] == null) {
      intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
    } else {
      intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
    }
    context.sendBroadcast(intent);
  }

  static void setRegistrationId(Context context, String regId) {
    getPreferences(context).edit().putString("regId", regId).commit();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
  }
}
