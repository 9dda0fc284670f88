/*
 * Stand-in for the ANE framework's Context (com.jesusla.ane), which no registry serves. AIR
 * creates each context, hands it the app's activity and calls the functions its constructor
 * registered; here the host (AppEntry, or a test) does that with start and callFunction. What
 * ActionScript would receive, status events and flash calls, goes to the listeners later on the
 * main thread. Properties are the application's manifest meta-data.
 */
package com.jesusla.ane;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Context {

  /** Receives what ActionScript would. */
  public interface Listener {
    void onStatusEvent(Context context, String code, String level);

    void onFlashCall(Context context, String method, Object[] args);
  }

  public static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

  private final Map<String, String> functions = new HashMap<String, String>();
  private Activity activity;

  protected abstract void initContext();

  /** Called by the host when the context goes away; nothing is held here to release. */
  public void dispose() {
  }

  protected void registerFunction(String name) {
    registerFunction(name, name);
  }

  protected void registerFunction(String name, String methodName) {
    functions.put(name, methodName);
  }

  /** Host: hands the context its activity, then lets it initialize. */
  public void start(Activity activity) {
    this.activity = activity;
    initContext();
  }

  /** Host: calls the registered function with Java arguments, as ActionScript would. */
  public Object callFunction(String name, Object... args) {
    String methodName = functions.get(name);
    if (methodName == null) {
      throw new IllegalArgumentException("No function registered as " + name);
    }
    for (Method method : getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
        try {
          return method.invoke(this, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
          }
          throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments");
  }

  public Activity getActivity() {
    return activity;
  }

  public void dispatchStatusEventAsync(final String code, final String level) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onStatusEvent(Context.this, code, level);
        }
      }
    });
  }

  /**
   * Calls an ActionScript function of the extension. The receiver and the result callback are
   * null wherever this code calls it, so the stand-in takes no result back.
   */
  public void asyncFlashCall(Object receiver, Closure callback, final String method, final Object... args) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onFlashCall(Context.this, method, args);
        }
      }
    });
  }

  public String getProperty(String name) {
    Object value = getProperties().get(name);
    return value == null ? null : String.valueOf(value).trim();
  }

  public String getRequiredProperty(String name) {
    String value = getProperty(name);
    return value == null ? (String) Extension.fail("Missing property %s", name) : value;
  }

  public Boolean getBooleanProperty(String name) {
    return getProperties().getBoolean(name);
  }

  private Bundle getProperties() {
    try {
      Bundle metaData = activity.getPackageManager()
          .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
      return metaData == null ? Bundle.EMPTY : metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return (Bundle) Extension.fail(e, "Error reading properties");
    }
  }

  static void runOnMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
