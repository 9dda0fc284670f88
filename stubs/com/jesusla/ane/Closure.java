/*
 * Stand-in for the ANE framework's Closure (com.jesusla.ane), which no registry serves: an
 * ActionScript function handed to Java. The host makes one by implementing invoke;
 * asyncInvoke runs it later on the main thread, as AIR does.
 */
package com.jesusla.ane;

public abstract class Closure {

  public abstract void invoke(Object... args);

  public void asyncInvoke(final Object... args) {
    Context.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        invoke(args);
      }
    });
  }
}
