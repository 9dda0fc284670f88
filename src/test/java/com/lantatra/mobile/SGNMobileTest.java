/*
 * Tests SGNMobile's smaller functions through callFunction on a started AppEntry: device info,
 * tablet detection, logging, native popups, the pasteboard, settings and file writes, and the
 * parts driven by the activity lifecycle. Status events arrive in events as "LEVEL code", so
 * expected strings are built in that shape. Volume changes are simulated by setting the stream
 * volume and notifying the settings URI that VolumeObserver watches.
 */
package com.lantatra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.jesusla.ane.Closure;
import com.lantatra.AppTestCase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SGNMobileTest extends AppTestCase {
  /**
   * Gives writeBytes a fresh directory for each test, deleted afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void deviceInfoAndDeviceInfoReady() throws Exception {
    start();
    // Set after start, so getDeviceInfo must read the id when it is called.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    Map<?, ?> info = (Map<?, ?>) mobile().callFunction("getDeviceInfo");
    assertEquals("android", info.get("os"));
    assertEquals("a1b2", info.get("androidId"));
    // SHA-1 of the serial (no IMEI here) and the Android id.
    assertEquals("49929c6bedc0fee42f3d8a59322bcff9d66f100b", info.get("deviceId"));
    // Values that vary by device are only checked for presence.
    assertTrue(info.keySet().containsAll(Arrays.asList("osVersion", "deviceModel", "macAddress", "imei", "idfa", "idfaIsEnabled")));
    assertFalse((Boolean) mobile().callFunction("isTablet"));
    // The ready event has an empty code, hence the trailing space.
    awaitEvent("DEVICE_INFO_READY ");
  }

  @Test
  @Config(qualifiers = "w800dp-h1280dp-mdpi")
  public void aTenInchScreenIsATablet() {
    start();
    assertEquals(Math.hypot(5, 8), (Float) mobile().callFunction("screenSize"), 0.01);
    assertTrue((Boolean) mobile().callFunction("isTablet"));
  }

  @Test
  public void logAndDebugSwitch() {
    start();
    // A percent sign in the message must come out unchanged.
    mobile().callFunction("log", "hello 100%");
    mobile().callFunction("setANEDebug", true);
    // sendOpenURL logs only while ANE debug is on: a is logged, b is not.
    SGNMobile.sendOpenURL("sgn://a");
    mobile().callFunction("setANEDebug", false);
    SGNMobile.sendOpenURL("sgn://b");
    List<String> lines = logs("ANE");
    assertTrue(lines.contains("hello 100%"));
    assertTrue(lines.contains("sendOpenURL(sgn://a)"));
    assertFalse(lines.contains("sendOpenURL(sgn://b)"));
  }

  @Test
  public void nativePopupGivesThePressedButtonsIndex() {
    start();
    final List<Object> pressed = new ArrayList<Object>();
    Closure callback = new Closure() {
      @Override
      public void invoke(Object... args) {
        pressed.add(args[0]);
      }
    };
    String[] buttons = {"Yes", "No", "Later"};
    mobile().callFunction("showNativePopup", "Title", "Message", buttons, callback);
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
    // A second popup replaces the first, which then is no longer showing.
    mobile().callFunction("showNativePopup", "Title", "Again", buttons, callback);
    AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(first.isShowing());
    // Neutral is the third button, index 2; positive is the first, index 0, so the callback
    // receives 2 and then 0.
    second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    mobile().callFunction("showNativePopup", "Title", "Message", buttons, callback);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Arrays.asList(2, 0), pressed);

    // A null callback: pressing the button must not throw.
    mobile().callFunction("showNativePopup", "Title", "Message", new String[] {"OK"}, null);
    AlertDialog noCallback = ShadowAlertDialog.getLatestAlertDialog();
    noCallback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    mobile().callFunction("showNativePopup", "Title", "Message", buttons, callback);
    // dismissNativePopup closes the popup that is showing.
    mobile().callFunction("dismissNativePopup");
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void pasteboardRoundTrip() {
    start();
    Bundle bundle = new Bundle();
    bundle.putString("name", "x");
    // Keys of the form a[0], a[1] are expected to read back as a list under a.
    bundle.putString("a[0]", "p");
    bundle.putString("a[1]", "q");
    mobile().callFunction("setPasteboardValue", "general", bundle);
    Map<?, ?> value = (Map<?, ?>) mobile().callFunction("getPasteboardValue", "general");
    assertEquals("x", value.get("name"));
    assertEquals(Arrays.asList("p", "q"), value.get("a"));

    ((ClipboardManager) app.getSystemService(ClipboardManager.class)).setText("not json");
    assertNull(mobile().callFunction("getPasteboardValue", "general"));
  }

  @Test
  public void settingsAppAndWriteBytes() throws Exception {
    start();
    mobile().callFunction("launchSettingsApp");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    byte[] bytes = {1, 2, 3};
    File file = new File(folder.getRoot(), "a/b/c.bin");
    // The missing parent directories a/b are created and the call returns true.
    assertTrue((Boolean) mobile().callFunction("writeBytes", ByteBuffer.wrap(bytes), file.getPath()));
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    // A path under a regular file can't be created, so writeBytes returns false instead of
    // throwing.
    String underAFile = new File(file, "d.bin").getPath();
    assertFalse((Boolean) mobile().callFunction("writeBytes", ByteBuffer.wrap(bytes), underAFile));
  }

  @Test
  public void lifecycleVolumeOpenUrlUsageStatisticsAndDispose() {
    start();
    AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
    // The event value is the volume divided by this maximum, as a float, e.g. 3 / max.
    float max = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    changeSystemVolume(audio, 3);
    assertTrue(events.contains("VOLUME_CHANGED " + (3 / max)));
    // While paused, no volume event is sent; resuming brings events back.
    controller.pause();
    changeSystemVolume(audio, 4);
    assertFalse(events.contains("VOLUME_CHANGED " + (4 / max)));
    controller.resume();
    changeSystemVolume(audio, 5);
    assertTrue(events.contains("VOLUME_CHANGED " + (5 / max)));

    // Only the sgn1001 scheme raises OPEN_URL; the http view intent is ignored.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgn1001://open")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")));
    idle();
    assertTrue(events.contains("OPEN_URL sgn1001://open"));
    assertFalse(events.contains("OPEN_URL http://example.com"));

    // Usage statistics live in the activity's preferences: the install date and version are set on
    // the first start, and each start adds one to the session count while the install date stays.
    SharedPreferences prefs = app.getPreferences(Activity.MODE_PRIVATE);
    long installDate = prefs.getLong("SGNInstallDate", 0);
    assertTrue(installDate > 0);
    assertEquals(1, prefs.getInt("SGNSessionCount", 0));
    assertEquals("1.0", prefs.getString("SGNInstallVersion", null));
    start();
    prefs = app.getPreferences(Activity.MODE_PRIVATE);
    assertEquals(2, prefs.getInt("SGNSessionCount", 0));
    assertEquals(installDate, prefs.getLong("SGNInstallDate", 0));
    // AppEntry disposes all four contexts, Android4Support among them.
    controller.pause().stop().destroy();
  }

  /**
   * Robolectric does not notify the settings URI when the volume changes, so the helper does it;
   * idle then delivers the change to the observer.
   */
  private void changeSystemVolume(AudioManager audio, int volume) {
    audio.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0);
    app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_system"), null);
    idle();
  }
}
