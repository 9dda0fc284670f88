/*
 * Stand-in for the ANE framework's Extension class (com.jesusla.ane), which no registry serves:
 * the log and debug switch that the contexts call. Messages are formatted only when arguments are
 * given, since a message may hold '%'. fail logs and throws.
 */
package com.jesusla.ane;

import android.util.Log;

public class Extension {
  public static final String TAG = "ANE";

  private static boolean debug = false;

  public static void setDebug(boolean value) {
    debug = value;
  }

  public static void debug(String message, Object... args) {
    if (debug) {
      Log.d(TAG, format(message, args));
    }
  }

  public static void warn(String message, Object... args) {
    Log.w(TAG, format(message, args));
  }

  public static void warn(Throwable e, String message, Object... args) {
    Log.w(TAG, format(message, args), e);
  }

  public static Object fail(String message, Object... args) {
    return fail(null, message, args);
  }

  public static Object fail(Throwable e, String message, Object... args) {
    String text = format(message, args);
    Log.e(TAG, text, e);
    throw new IllegalStateException(text, e);
  }

  private static String format(String message, Object... args) {
    return args.length == 0 ? message : String.format(message, args);
  }
}
