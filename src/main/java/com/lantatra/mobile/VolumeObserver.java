package com.lantatra.mobile;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the system settings, where the volumes are kept, and tells the active SGNMobile of each
 * change.
 */
public class VolumeObserver extends ContentObserver {

  public VolumeObserver(Handler handler) {
    super(handler);
  }

  @Override
  public void onChange(boolean selfChange) {
    // With no active instance the change is dropped, not kept for later.
    if (SGNMobile.activeInstance != null) {
      SGNMobile.activeInstance.onVolumeChanged();
    }
  }
}
