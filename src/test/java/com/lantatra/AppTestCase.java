package com.lantatra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jesusla.ane.Context;
import com.jesusla.ane.Extension;
import com.lantatra.bingo.AppEntry;
import com.lantatra.mobile.ContextUtils;
import com.lantatra.mobile.InstallTracker;
import com.lantatra.mobile.SGNMobile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host: starts AppEntry as Android would, records what ActionScript receives, and does
 * the system's part (meta-data, started services) where Robolectric leaves it undone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  /** Status events as "LEVEL code", flash calls as {method, args...}. */
  protected final List<String> events = new ArrayList<String>();
  protected final List<Object[]> flashCalls = new ArrayList<Object[]>();
  protected ActivityController<AppEntry> controller;
  protected AppEntry app;

  @Before
  public void resetHost() throws Exception {
    // Statics outlive one test: start each from a clean process state.
    setStatic(ContextUtils.class, "instance", null);
    // InstallTracker keeps its preferences in SP; clearing it makes the next read load them again,
    // as a new process would.
    setStatic(InstallTracker.class, "SP", null);
    Extension.setDebug(false);
    // The listener list is static, so a listener from an earlier test would keep recording into
    // that test's lists.
    Context.listeners.clear();
    Context.listeners.add(new Context.Listener() {
      @Override
      public void onStatusEvent(Context context, String code, String level) {
        events.add(level + " " + code);
      }

      @Override
      public void onFlashCall(Context context, String method, Object[] args) {
        // Puts the method name in front of the arguments: ("onNotification",
        // ["LOCAL_NOTIFICATION", map]) is stored as {"onNotification", "LOCAL_NOTIFICATION", map}.
        Object[] call = new Object[args.length + 1];
        call[0] = method;
        System.arraycopy(args, 0, call, 1, args.length);
        flashCalls.add(call);
      }
    });
  }

  protected AppEntry start() {
    // setup creates, starts and resumes the activity; idle then runs whatever that posted to the
    // main looper.
    controller = Robolectric.buildActivity(AppEntry.class).setup();
    app = controller.get();
    idle();
    return app;
  }

  protected SGNMobile mobile() {
    return app.getContext(SGNMobile.class);
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for a status event that a background thread sends. */
  protected void awaitEvent(String event) throws InterruptedException {
    // Waits about 5 s at most (100 × 50 ms), idling the main looper each round so work posted from
    // the background thread runs.
    for (int i = 0; i < 100 && !events.contains(event); i++) {
      Thread.sleep(50);
      idle();
    }
    assertTrue(event, events.contains(event));
  }

  /** Sets a manifest meta-data property, as another build of the app would. */
  protected static void setProperty(String name, Object value) throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    Bundle metaData = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    // Booleans keep their type; any other value is stored as its string form.
    if (value instanceof Boolean) {
      metaData.putBoolean(name, (Boolean) value);
    } else {
      metaData.putString(name, String.valueOf(value));
    }
  }

  /** Runs the services that were started, as Android would, until none is left. */
  protected void runStartedServices() throws Exception {
    idle();
    Intent intent;
    // A service that starts another is handled by the same loop, which ends only once no started
    // service is left.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
      // onHandleIntent is protected, so it is reached by reflection and runs on this thread. Every
      // started service must therefore be an IntentService.
      Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      handle.invoke(service, intent);
      idle();
    }
  }

  protected static List<String> logs(String tag) {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }

  /** The extension's log lines that start with the prefix. */
  protected static List<String> logged(String prefix) {
    List<String> lines = new ArrayList<String>();
    for (String line : logs(Extension.TAG)) {
      if (line.startsWith(prefix)) {
        lines.add(line);
      }
    }
    return lines;
  }

  protected List<android.app.Notification> posted() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
    // getDeclaredField also finds private fields. The null target works because the field is
    // static.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
