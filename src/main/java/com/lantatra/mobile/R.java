package com.lantatra.mobile;

public final class R {

  public final static class drawable {
    public static int ic_gcm_notification = 2130837504;
  }
  public final static class attr { }
}
