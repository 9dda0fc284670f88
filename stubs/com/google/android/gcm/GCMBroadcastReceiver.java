/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), a push
 * service that can't be had here: hands each GCM intent on to the app's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
  }

  protected String getGCMIntentServiceClassName(Context context) {
    return context.getPackageName() + ".GCMIntentService";
  }
}
