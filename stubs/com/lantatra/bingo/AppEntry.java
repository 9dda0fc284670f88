/*
 * Stand-in for AIR's part: the app's launch activity that AIR would generate (ContextUtils looks
 * it up as "<package>.AppEntry"). It makes the four contexts, hands each this activity and starts
 * it, calls _onActivate / _onDeactivate on resume and pause as the AIR app's handlers do, takes a
 * new intent as its own and passes its data URI to SGNMobile.sendOpenURL, disposes the contexts on
 * destroy, and logs what ActionScript would receive.
 */
package com.lantatra.bingo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jesusla.ane.Context;
import com.lantatra.android4support.Android4Support;
import com.lantatra.googleservices.GoogleServices;
import com.lantatra.mobile.SGNMobile;
import com.lantatra.ratings.Ratings;

import java.util.Arrays;
import java.util.List;

public class AppEntry extends Activity implements Context.Listener {
  public static final String TAG = "ActionScript";

  private List<Context> contexts;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context.listeners.add(this);
    contexts = Arrays.asList(new SGNMobile(), new GoogleServices(), new Ratings(), new Android4Support());
    for (Context context : contexts) {
      context.start(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    getContext(SGNMobile.class).callFunction("_onActivate");
  }

  @Override
  protected void onPause() {
    getContext(SGNMobile.class).callFunction("_onDeactivate");
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent.getData() != null) {
      SGNMobile.sendOpenURL(intent.getData().toString());
    }
  }

  @Override
  protected void onDestroy() {
    for (Context context : contexts) {
      context.dispose();
    }
    Context.listeners.remove(this);
    super.onDestroy();
  }

  public <T extends Context> T getContext(Class<T> type) {
    for (Context context : contexts) {
      if (type.isInstance(context)) {
        return type.cast(context);
      }
    }
    return null;
  }

  @Override
  public void onStatusEvent(Context context, String code, String level) {
    Log.i(TAG, context.getClass().getSimpleName() + " status event " + level + " [" + code + "]");
  }

  @Override
  public void onFlashCall(Context context, String method, Object[] args) {
    Log.i(TAG, context.getClass().getSimpleName() + " calls " + method + Arrays.deepToString(args));
  }
}
