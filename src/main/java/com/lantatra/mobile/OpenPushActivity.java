package com.lantatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class OpenPushActivity extends Activity {
  /**
   * This runs on every start, so pushId and url are blanked once used to avoid acting on one tap twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String pushId = extras.getString("pushId");
      if (pushId != null && !pushId.equals("")) {
        getIntent().putExtra("pushId", "");// clean the pushId extra so tracking does not get fired twice for the
                                           // same notification

        ServerNotification.get().sendPushOpenTracking(this, pushId);
      }
      String url = extras.getString("url");
      if (url != null && !url.equals("")) {
        getIntent().putExtra("url", "");// so that coming back to this activity does not reopen the URL
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With no fixed component, the system picks any browsable handler for the URL.
        viewIntent.setComponent(null);
        startActivity(viewIntent);
      }
    }
  }
}
