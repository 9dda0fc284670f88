package com.lantatra.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.jesusla.ane.Closure;
import com.jesusla.ane.Context;
import com.jesusla.ane.Extension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Mobile ANE class used to extend the activity context with custom functionality
 */
public class SGNMobile extends Context {
  
  /**
   * This is set by each constructor call, so it holds the most recently constructed instance.
   */
  public static SGNMobile activeInstance;

  private final AsyncHttpClient client = new AsyncHttpClient();

  private String appID;
  private String appVersion;
  private String deviceId;
  private Boolean manualNotifRegistration;
  private long sessionStartTime;
  private long sessionEndTime;
  private VolumeObserver volumeObserver;
  private Float lastSystemVolume;
  private Float maxVolume;
  private AlertDialog nativePopup;
  
  private boolean _isActive = true;

  // Verification URL.
  private static final String MTX_URL = "http://transactions.example/android_microtransactions/record_transaction.php";
  
  /**
   * Constructor: Registers native actions for use by ActionScript code
   * that can be invoked with a dynamic proxy.
   */
  public SGNMobile() {
    super();
    activeInstance = this;

    registerFunction("getDeviceInfo");
    registerFunction("log");
    registerFunction("verifyTransaction");
    registerFunction("scheduleLocalNotification");
    registerFunction("presentLocalNotificationNow");
    registerFunction("cancelAllLocalNotifications");
    registerFunction("cancelLocalNotification");
    registerFunction("applicationIconBadgeNumber", "getApplicationIconBadgeNumber");
    registerFunction("setApplicationIconBadgeNumber");
    registerFunction("scheduledLocalNotifications", "getScheduledLocalNotifications");
    registerFunction("setScheduledLocalNotifications");
    registerFunction("screenSize", "getScreenSize");
    registerFunction("isTablet");
    registerFunction("_onActivate");
    registerFunction("_onDeactivate");
    registerFunction("showNativePopup");
    registerFunction("dismissNativePopup");
    registerFunction("registerForNotifications");
    registerFunction("setPasteboardValue");
    registerFunction("getPasteboardValue");
    registerFunction("launchSettingsApp");
    registerFunction("setANEDebug");
    registerFunction("writeBytes");
  }

  /**
   * Property used for pausing AS Processing when the app is backgrounded
   */
  public boolean isActive() {
    return _isActive;
  }

  /**
   * Initializes context related data.
   */
  @Override
  protected void initContext() {
    appID = getUtils().getAppID();
    appVersion = getUtils().getInstallVersion();
    deviceId = getUtils().getLegacyDeviceId();
    sessionEndTime = 1;
    sessionStartTime = 1;
    // This needs appVersion from the line above, which is stored as the install version on the
    // first session.
    updateUsageStatistics();
    
    manualNotifRegistration = getUtils().getBooleanProperty("ManualNotifRegistration");
    if (!manualNotifRegistration) {
      registerForRemoteNotifications();
    }
    handleRemoteNotification();
    handleLocalNotification();
    raterHandleLaunch();
    
    ContextUtils.AdvertisingIdListener listener = new ContextUtils.AdvertisingIdListener() {
      @Override
      public void onFinished() {
        dispatchStatusEventAsync("", "DEVICE_INFO_READY");
      }
    };
    
    // This must run before registering the observer, because onVolumeChanged divides by maxVolume.
    initVolumeStats();
    // DEVICE_INFO_READY is dispatched with an empty code once the advertising id preload reports
    // it has finished.
    getUtils().preloadAdvertisingId(listener);
  }
  
  private void initVolumeStats() {    
    AudioManager aManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
    maxVolume = (float) aManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    lastSystemVolume = (float) aManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    volumeObserver = new VolumeObserver(new Handler());
    registerVolumeObserver();
  }
  
  private void registerVolumeObserver() {
    // The observer watches every system setting, so it fires for unrelated changes.
    // onVolumeChanged filters them by comparing with lastSystemVolume.
    getActivity().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
  }
  
  private void unregisterVolumeObserver() {
    getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
  }
  
  public void onVolumeChanged() {
    AudioManager audio = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
    Float systemVolume = (float) audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
    if (!systemVolume.equals(lastSystemVolume)) {
      lastSystemVolume = systemVolume;
      // The volume is reported as a 0..1 fraction, for example 5 of 7 gives "0.71428573".
      Float flashVolume = systemVolume / maxVolume;
      dispatchStatusEventAsync(flashVolume.toString(), "VOLUME_CHANGED");
    }
  }

  /**
   * Method called from relevant LifeCycleUtils implementation.
   * Since we provide our own and the LifeCycle hooks are private, we need
   * to explicitly expose this as a public API.
   *
   * see {@link BaseContext#_onActivate()}
   */
  public void _onActivate() {
    _isActive = true;
    raterHandleForeground();
    handleRemoteNotification();
    handleLocalNotification();
    registerVolumeObserver();
  }

  /**
   * Method called from relevant LifeCycleUtils implementation.
   * Since we provide our own and the LifeCycle hooks are private, we need
   * to explicitly expose this as a public API.
   *
   * see {@link BaseContext#_onDeactivate()}
   */
  public void _onDeactivate() {
    // The observer is unregistered while inactive and registered again in _onActivate.
    unregisterVolumeObserver();
    _isActive = false;
  }

  /**
   * Returns an instance of ContextUtils, which can be emulated using a static mock 
   * so we can run unit tests against that class.
   */
  public ContextUtils getUtils() {
    return ContextUtils.get(getActivity());
  }

  /**
   * Gets basic device info
   *
   * @return An anonymous object with some basic device info.
   */
  public Map<String, Object> getDeviceInfo() {
    Map<String, Object> info = new HashMap<String, Object>();
    info.put("os", "android");
    info.put("osVersion", "android" + Build.VERSION.RELEASE);
    info.put("androidId", getUtils().getLegacyDeviceId());
    info.put("deviceId", getUtils().getDeviceId());
    info.put("deviceFamily", "android");
    info.put("deviceModel", Build.MODEL);
    info.put("macAddress", this.getMacAddress());
    info.put("imei", getUtils().getIMEI());
    info.put("idfa", getUtils().getAdvertisingId());
    info.put("idfaIsEnabled", getUtils().isAdvertisingIdEnabled());
    // "deviceToken" is left out of the map entirely when no token is stored.
    String gcmId = getUtils().getDeviceToken();
    if (gcmId != null) {
      info.put("deviceToken", gcmId);
    }
    return info;
  }

  /**
   * Obtains the mac address from WifiInfo
   *
   * @return Mac Address String
   */
  private String getMacAddress() {
    WifiManager manager = (WifiManager) getActivity().getSystemService(Activity.WIFI_SERVICE);
    final android.net.wifi.WifiInfo info = manager.getConnectionInfo();
    return info.getMacAddress();
  }

  /**
   * Utility method that calls Log.i() method to emit a string.
   *
   * @param message String that will be emitted
   */
  public void log(String message) {
    android.util.Log.i("ANE", message);
  }

  /**
   * Gets the transaction info and start the validation process.
   *
   * @param transaction Receipt info from a successful transaction.
   * @param callback Closure object that is invoked immediately with true.
   * @return boolean Always true.
   */
  public boolean verifyTransaction(Map<String, String> transaction, final Closure callback) {
    // By default, we assume the transaction was successful
    callback.asyncInvoke(true);

    String marketId = transaction.get("vendor");
    String productId = transaction.get("productIdentifier");

    // Segun el marketId vamos a elegir como se accede a los campos de la transaccion.
    String transactionId = null;
    String responseCode = null;

    if ("GOOGLE".equalsIgnoreCase(marketId)) {
      transactionId = transaction.get("_signedData");
      responseCode = transaction.get("_signature");
    }
    else if ("AMAZON".equalsIgnoreCase(marketId)) {
      responseCode = transaction.get("_purchaseToken");
      // Amazon purchases carry a single token, which is sent as both the transaction id and the
      // response.
      transactionId = responseCode;
    }

    // All three fields are required. Any other vendor leaves transactionId null and only logs a
    // warning.
    if (transactionId != null && responseCode != null && productId != null) {

      // Build the request params
      RequestParams params = new RequestParams(
        "iphone_id", deviceId,
        "app_id", appID,
        "quantity", 1,
        "app_store_id", productId,
        "store_transaction_id", transactionId,
        "response", responseCode,
        "market_id", marketId.substring(0, 2)
      );

      Extension.debug("Verification URL: %s %s", MTX_URL, params);
      // Make the Http request
      client.get(MTX_URL, params, new AsyncHttpResponseHandler() {

        @Override
        protected void handleSuccessMessage(int statusCode, String responseBody) {
          Extension.debug("Verification: %s", responseBody);

          try {
            JSONObject val = new JSONObject(responseBody);
          } catch (JSONException e) {
            // Non-JSON responses are ignored
          }
        }

        @Override
        protected void handleFailureMessage(Throwable e, String responseBody) {
        }
      });
    }
    else {
      Extension.warn("Malformed transaction %s", transaction);
    }

    return true;
  }
  
  /**
   * Schedules a local notification.
   * 
   * @param params: Anonymous Object with the notification parameters, including fireDate.
   */
  public void scheduleLocalNotification(Map<String, Object> params) {
    Notification notif = new Notification(params);
    // Clean old notifications
    clearOldLocalNotifications();

    // Schedule the new notification
    Calendar cal = Calendar.getInstance();
    // fireDate must be a java.util.Date. Another type throws ClassCastException, and a missing
    // date throws NullPointerException at setTime.
    Date fire = (Date) params.get("fireDate");
    cal.setTime(fire);
    
    PendingIntent sender = getPendingIntent(notif);
    // The notification is saved under its hash code. clearOldLocalNotifications reads these keys
    // back as fire times.
    saveLocalNotification(notif);

    // Schedule the alarm!
    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device. A time already past fires as soon as
    // the alarm is set.
    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
  }
  
  /**
   * Shows a notification immediately.
   * 
   * @param params: Anonymous Object with the notification parameters.
   */
  public void presentLocalNotificationNow(Map<String, Object> params) {
    // Set fire date to current date and call schedule local notifications    
    params.put("fireDate", new Date());
    scheduleLocalNotification(params);

    // Clean old notifications
    clearOldLocalNotifications();
  }
  
  /**
   * Cancels all local notifications already scheduled.
   */
  public void cancelAllLocalNotifications() {
    // The receiver's counter is reset together with the alarms it counted.
    AlarmReceiver.resetNumberOfNotifications();
    SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    
    // Cancel the scheduled notifications
    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);
    Map<String, ?> keys = prefs.getAll();
    // Removals go to the editor and apply only at commit(), so this iteration sees the full set of
    // entries.
    Iterator<? extends Entry<String, ?>> it = keys.entrySet().iterator();
    while (it.hasNext()) {
      Entry<String, ?> entry = it.next();
      // The PendingIntent is rebuilt from the stored JSON so that it matches the one passed to
      // AlarmManager.set, which is what alarmManager.cancel needs.
      PendingIntent sender = getPendingIntent(new Notification((String) entry.getValue()));
      alarmManager.cancel(sender);
      
      // Clean the preferences
      Extension.debug("Cancelling all local notifications, current with key %s", entry.getKey());
      editor.remove(entry.getKey());
    }
    editor.commit();
  }
  
  /**
   * Cancels a local notification already scheduled.
   * 
   * @param params: Anonymous Object with the notification parameters, including fireDate.
   */
  public void cancelLocalNotification(Map<String, Object> params) {
    Notification notif = new Notification(params);
    PendingIntent sender = getPendingIntent(notif);

    // Cancel the scheduled notification
    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Activity.ALARM_SERVICE);
    alarmManager.cancel(sender);
    
    SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", Activity.MODE_PRIVATE);
    // This removes the stored entry only when it was keyed by the fire time in milliseconds.
    String key = Long.valueOf(notif.getFireDate().getTime()).toString();
    if (prefs.contains(key)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(key);
      editor.commit();
    }
  }
  
  /**
   * Gets the value of the application icon badge number.
   * 
   * Not implemented, always returns 0.
   */
  public int getApplicationIconBadgeNumber() {
    return 0;
  }
  
  /**
   * Sets the value of the application icon badge number.
   * 
   * @param value Integer value
   */
  public void setApplicationIconBadgeNumber(int value) {
    // Not implemented.
  }
  
  /**
   * Gets all local notifications scheduled and not fired.
   * 
   * @return An array of anonymous objects with the class Notification properties.
   */
  public List<?> getScheduledLocalNotifications() {
    List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", Activity.MODE_PRIVATE);
    Map<String, ?> keys = prefs.getAll();
    Iterator<? extends Entry<String, ?>> it = keys.entrySet().iterator();
    while (it.hasNext()) {
      Entry<String, ?> entry = it.next();
      Notification notif = new Notification((String) entry.getValue());
      notifications.add(notif.getOriginalMap());
    }
    
    return notifications;
  }
  
  /**
   * Sets all local notifications scheduled and not fired.
   * 
   * @param notifications Array of Notification objects. 
   *
   * Not implemented.
   */
  public void setScheduledLocalNotifications(Object[] notifications) {
  }
  
  /**
   * Gets the diagonal screen size.
   * 
   * @return Diagonal screen size (float).
   */
  public float getScreenSize() {
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // These hold squared inches, and the int over float gives float division. For example,
    // 1080x1920 px at 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.24.
    double widthInches = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
    double heightInches = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
    double diagonalInches = Math.sqrt(widthInches + heightInches);    
    return (float) diagonalInches;
  }
  
  /**
   * Gets if device is a tablet. Based on screen size.
   * 
   * @return Boolean value indicating whether the device is a tablet.
   */
  public boolean isTablet() {
    // The threshold is inclusive, so a 6.0-inch diagonal counts as a tablet.
    return getScreenSize() >= 6.0F;
  }  
  
  /**
   * Rater foreground hook. Currently does nothing.
   */
  private void raterHandleForeground() {
  }  

  /**
   * Rater launch hook. Currently does nothing.
   */
  private void raterHandleLaunch() {
  }
  
  /**
   * Reads the current intent for any fired local notification and fires a status event with the notification data.
   */
  private void handleLocalNotification() {
    Intent intent = getActivity().getIntent();
    processLocalNotification(intent);
    
    // Clean old notifications
    clearOldLocalNotifications();    
  }
  
  /**
   * Checks the current intent for any fired remote notification and fires a status event with the notification data.
   */
  private void handleRemoteNotification() {
    // Runs before handleLocalNotification in both initContext and _onActivate. It removes
    // "extraData" from a push intent, so the local pass does not parse that payload as a
    // Notification.
    Intent intent = getActivity().getIntent();    
    processRemoteNotification(intent);
  }
  
  /**
   * Checks the given intent for any fired remote notification and fires a status event with the notification data.
   */
  public void processRemoteNotification(Intent intent) {
    String pushID = intent.getStringExtra("pushId");
    if (pushID != null) {
      // Send open notification tracking to our server.
      ServerNotification.get().sendPushOpenTracking(getActivity(), pushID);
      
      // We send the string as intent are always given by the system as objects, no arrays
      String bundleData = intent.getStringExtra("extraData");
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("data", bundleData);
      if (intent.hasExtra("openApp")) {
        map.put("openApp", true);
      }
      
      asyncFlashCall(null, null, "onNotification", "REMOTE_NOTIFICATION", map);
       
      // Extras are removed after dispatch so that the next _onActivate does not report the same
      // push again. "openApp" is left on the intent.
      intent.removeExtra("pushId");
      intent.removeExtra("extraData");        
    }
  }

  /**
   * Checks the given intent for any fired local notification and fires a status event with the notification data.
   */
  public void processLocalNotification(Intent intent) {
    if (intent.hasExtra("extraData")) {
      // We send the string as Intent are always given by the system as objects, no arrays
      String bundleData = intent.getStringExtra("extraData");
      Notification notif = new Notification(bundleData);
      Map<String, Object> map = new HashMap<String, Object>();
      // We dont want to parse this string
      map.put("data", notif.stringifyOriginal());
      if (intent.hasExtra("openApp")) {
        map.put("openApp", true);
      }

      asyncFlashCall(null, null, "onNotification", "LOCAL_NOTIFICATION", map);

      // Removing "extraData" keeps the next activation from reporting this local notification
      // again.
      intent.removeExtra("extraData");
    }
  }
  
  private void registerForRemoteNotifications() {
    // Only GOOGLE and AMAZON register, and any other provider value does nothing.
    String providerType = getRequiredProperty("SKProvider");
    Extension.debug("Provider type %s", providerType);

    if ("GOOGLE".equalsIgnoreCase(providerType)) {
      // Make sure the device has the proper dependencies.
      GCMRegistrar.checkDevice(getActivity());
      GCMRegistrar.checkManifest(getActivity());
      final String regId = GCMRegistrar.getRegistrationId(getActivity());
      // A zero-length id means nothing is stored, so registration is requested only once.
      if (regId.length() == 0) {
        // Register the application if not registered yet.
        GCMRegistrar.register(getActivity(), getProperty("GCMSenderID"));
      }

    } else if ("AMAZON".equalsIgnoreCase(providerType)) {
      ADM adm = new ADM(getActivity());
      if (adm.getRegistrationId() == null) {
        adm.startRegister();
      }
    }
  }
  
  /**
   * Updates app statistics in a shared preferences file.
   */
  private void updateUsageStatistics() {
    SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // The count starts at 0, so the first launch sees 1 and records the install date and version
    // once. These are the activity's own preferences, not the notification file.
    int sessionCount = prefs.getInt("SGNSessionCount", 0) + 1;
    if (sessionCount == 1) {
      // This is the first use!
      long installDate = System.currentTimeMillis();
      editor.putLong("SGNInstallDate", installDate);
      editor.putString("SGNInstallVersion", appVersion);
    }
    editor.putInt("SGNSessionCount", sessionCount);
    editor.commit();
  }
  
  /**
   * Method called when the activity gets an open url event
   * @param openURL - App open Url
   */
  public static void sendOpenURL(String openURL){
    // This is static so that platform callbacks can reach the most recently constructed context.
    // It does nothing before any context exists.
    if (activeInstance != null) {            
        Extension.debug("sendOpenURL(" + openURL + ")");  
        // Only URLs starting with the app's scheme prefix are forwarded
        if (openURL.indexOf("sgn") == 0) {
          activeInstance.dispatchStatusEventAsync(openURL, "OPEN_URL");
        }
    }
  }

  /** 
   * Shows or presents a native pop up. If another popup is already visible,
   * dismiss it and then show it again.
   */
  public void showNativePopup(String title, String message, final String[] buttons, final Closure callback) {
    if (nativePopup != null) {
      // Dismiss and recreate
      dismissNativePopup();
    }
    nativePopup = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).create();
    final int[] buttonNumber = { AlertDialog.BUTTON_POSITIVE,
                                 AlertDialog.BUTTON_NEGATIVE,
                                 AlertDialog.BUTTON_NEUTRAL };

    // At most three buttons are shown and any extra labels are ignored. The callback gets the
    // button's index, so 0 is POSITIVE, 1 is NEGATIVE and 2 is NEUTRAL.
    for (int i=0; i<buttons.length; i++) {
      if (i < buttonNumber.length) {
        String button = buttons[i];
        nativePopup.setButton(buttonNumber[i], button, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Extension.debug("which: %d", which);
            if (callback != null) {
              for (int buttonCheck = 0; buttonCheck < buttonNumber.length; buttonCheck++) {
                if (buttonNumber[buttonCheck] == which) {
                  callback.asyncInvoke(buttonCheck);
                }
              }
            } else {
              Extension.debug("Callback is null");
            }
          }
        });
      }
    }

    // The dialog cannot be cancelled by Back or an outside tap. With no buttons it closes only
    // through dismissNativePopup.
    nativePopup.setCancelable(false);
    nativePopup.show();
  }

  /**
   * Destroys and unbinds the current native pop up.
   */
  public void dismissNativePopup() {
    if (nativePopup != null) {
      nativePopup.dismiss();
      nativePopup = null;
    }
  }
  
  /**
   * Registers device for notifications.
   * 
   * @param config  Optional configuration parameters
   */
  public void registerForNotifications(List<Map<String, Object>> config) {
    String gcmId = getUtils().getDeviceToken();
    if (gcmId != null) {
      // Since we use onRegisterForNotifications as a callback and some developers could use it
      // to move the app states from temporal to local, call onRegisterForNotifications if the device is already registered
      Extension.debug("Device already registered");
      asyncFlashCall(null, null, "onRegisterNotifications", "ON_SUCCESS");
    } else {
      if (manualNotifRegistration) {        
        // Manual notifications registration when requested
        registerForRemoteNotifications();
      }
      else {
        // There is no stored token and automatic registration already ran in initContext, so a
        // manual call here is reported as a configuration error.
        Extension.fail("Wrong configuration for manual notifications registration");
      }
    }
  }  

  /**
   * Creates the pending intent for the AlarmReceiver classes, carrying the notification data
   * 
   * @param notif The Notification object
   * @return The pending intent
   */
  private PendingIntent getPendingIntent(Notification notif) {
    // Create an intent for the broadcast receiver, in order to create a pending intent
    String providerType = getRequiredProperty("SKProvider");
    Extension.debug("Provider type %s", providerType);
    Intent intent;
    if ("AMAZON".equalsIgnoreCase(providerType)) {
      intent = new Intent(getActivity(), AlarmReceiverAmazon.class);
    }
    else {
      intent = new Intent(getActivity(), AlarmReceiver.class);
    }

    intent.putExtra("extraData", notif.toJSONString());
    // The request code and the receiver class identify the alarm, and extras are not part of that
    // identity. A later notification with the same getHashCode() replaces the earlier one's
    // extras. Cancelling works only if SKProvider still selects the same receiver class.
    PendingIntent sender = PendingIntent.getBroadcast(getActivity(), notif.getHashCode().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return sender;
  }

  /**
   * Saves local notification in Shared Preferences to have the possibility of clearing them when they are not needed more
   */
  private void saveLocalNotification(Notification notif) {
    SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    Extension.debug("Saving scheduled local notification with hasCode %s - for fire date %s", notif.getHashCode(), notif.getFireDate());
    editor.putString(notif.getHashCode().toString(), notif.toJSONString());
    editor.commit();
  }
  
  /**
   * Clears not needed Shared Preferences. The ones already fired.
   */
  private void clearOldLocalNotifications() {
    SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    final Date currentDate = new Date();
    Map<String, ?> keys = prefs.getAll();
    Iterator<? extends Entry<String, ?>> it = keys.entrySet().iterator();
    while (it.hasNext()) {
      Entry<String, ?> entry = it.next();
      // Every key in "scheduledLocalNotifications" is parsed as a fire time in epoch milliseconds.
      // A key that is not a decimal long throws NumberFormatException out of this method. Entries
      // whose time is at or before now are dropped.
      Long fireDate = Long.valueOf(entry.getKey());
      if (currentDate.getTime() >= fireDate) {
        Extension.debug("Removing old local notification with key %s", entry.getKey());
        editor.remove(entry.getKey());
      }
    }
    editor.commit();
  }

  /**
   * Sets a value in the pasteBoard to the value provided.
   */
  public void setPasteboardValue(String pasteboardName, Bundle value) {
    // The pasteboard name is ignored.
    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      try {
        // The Bundle is flattened by bundleToMap and stored as JSON text, which getPasteboardValue
        // parses back.
        String json = JSON.stringify(bundleToMap(value));
        clipboard.setText(json);
      } catch (Exception e) {
        Extension.debug("error %s", e.toString());
      }
    }
  }

  /**
   * Retrieves pasteBoard value.
   */
  public Map<String, Object> getPasteboardValue(String pasteboardName) {
    Map<String, Object> map = null;
    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
    if (clipboard != null) {
      try {
        CharSequence text = clipboard.getText();
        if (text != null) {
          String data = text.toString();
          // JSON that is not an object fails the cast and is caught. The method returns null on an
          // empty clipboard, unparsable text or any error.
          map = (Map<String, Object>) JSON.parse(data);
        }
      } catch (Exception e) {
        Extension.debug("error %s", e.toString());
      }
    }
    return map;
  }

  /**
   * Opens the settings app.
   */
  public void launchSettingsApp() {
    getActivity().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
  }

  /**
   * Properly parses bundles which handle arrays.
   * Keys of the form "name[...]" are collected into a list under "name".
   */
  private Map<String, Object> bundleToMap(Bundle urlParams) {
    Map<String, Object> result = new HashMap<String, Object>();
    if (urlParams != null) {
      for (String key: urlParams.keySet()) {
        // Keys like "ids[0]" and "ids[1]" become a list under "ids". Values are added in keySet
        // order, not by the bracket index.
        int index = key.indexOf('[');
        if (index != -1) {
          String baseKey = key.substring(0, index);

          if (result.get(baseKey) == null) {
            result.put(baseKey, new ArrayList<Object>());
          }

          ArrayList<Object> values = (ArrayList<Object>) result.get(baseKey);
          values.add(urlParams.get(key));
        } else {
          result.put(key, urlParams.get(key));
        }
      }
    }

    return result;
  }

  public void setANEDebug(Boolean value) {
    Extension.setDebug(value);
  }

  public boolean writeBytes(ByteBuffer data, String path) {
    File file = new File(path);
    file.getParentFile().mkdirs();

    boolean success = false;

    // try-with-resources closes the stream on both success and failure.
    try (FileOutputStream fos = new FileOutputStream(file)) {
      // This reads capacity() bytes from the current position. A buffer with its position past 0
      // or its limit below capacity throws BufferUnderflowException, which is caught and makes the
      // method return false.
      byte[] bytes = new byte[data.capacity()];
      data.get(bytes);
      fos.write(bytes, 0, bytes.length);
      fos.flush();
      success = true;
    } catch (Exception e) {
      if (e != null && e.getMessage() != null) {
        Extension.warn(e.getMessage());
      } else {
        Extension.warn("Can't write file " + path);
      }
    }

    return success;
  }
}
