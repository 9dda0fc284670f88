/*
 * Process-wide helper that reads manifest metadata, builds device and advertising identifiers, and
 * resolves resources and the launch intent for the rest of the package. Advertising data is filled
 * in on a background thread by preloadAdvertisingId. Its getters return the defaults until that
 * work reports completion.
 */
package com.lantatra.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jesusla.ane.Extension;
import com.lantatra.tools.Encrypt;

import java.lang.reflect.Method;

/**
 * This class holds context-related utilities, intended to ease 
 * object access and simplify other classes.
 * The instance is created once and accessed through "ContextUtils.get()".
 *
 */
public class ContextUtils {

	private static ContextUtils instance;

	public static ContextUtils get(Context context) {
		// Later calls return the first instance, whatever context they pass.
		if (instance==null) {
			instance = new ContextUtils(context);
		} 
		return instance;
	}

	/**
	 * These defaults stay until the background lookup succeeds: an empty ID, and tracking treated
	 * as limited, so isAdvertisingIdEnabled reports false.
	 */
	private String advertisingId = "";
	private boolean advertisingIdDisabled = true;
	private final Context  context;
	private final Bundle   properties;
	private Class<?> mainActivityClass;


	/**
	 * Internal constructor.
	 * @param context
	 */
	private ContextUtils(Context context) {
		this.context    = context;
		this.properties = readProperties();
		// The main activity is expected to be the package name plus ".AppEntry"; getLaunchIntent
		// targets it.
		String name = context.getPackageName()+".AppEntry";
		try {
			mainActivityClass = Class.forName(name);
		} catch (ClassNotFoundException e) {
			Extension.fail("Unable to retrieve main activity class [%s]", name);
		}
	}


	public Bundle getProperties() {
		return properties;
	}


	public String getProperty(String name) {
		Object prop = properties.get(name);
		// Values of any type become trimmed strings, so numeric metadata 42 is returned as "42".
		return prop==null ? null : String.valueOf(prop).trim();
	}


	public boolean getBooleanProperty(String name) {
		// Bundle.getBoolean returns false for a missing key or a non-boolean value.
		return properties.getBoolean(name);
	}


	public String getRequiredProperty(String name) {
		String rv = getProperty(name);
		// When the property is absent, the result of Extension.fail is returned in its place.
		return rv==null ? (String) Extension.fail("Missing property %s", name) : rv;
	}


	private Bundle readProperties() {
		PackageManager packageManager;
		String packageName;
		Bundle rv;
		packageManager = context.getPackageManager();
		packageName    = context.getPackageName();

		try {
			// GET_META_DATA is needed for metaData to be filled in.
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			rv = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			rv = (Bundle) Extension.fail(e, "Error reading properties");
		}

		return rv;
	}

	public String getLegacyDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	}

	public String getDeviceId() {
		String secureAndroidId = getLegacyDeviceId();
		String pureIdValue     = getIMEI();
		// Prefers the IMEI, then the hardware serial, as the value mixed with ANDROID_ID.
		if (pureIdValue == null) pureIdValue = Build.SERIAL;
		if (pureIdValue != null) {
			try {
				// Hashes the ID followed by ANDROID_ID, so IMEI "X" with ANDROID_ID "Y" hashes
				// "XY"; if hashing throws, the plain ANDROID_ID is returned.
				secureAndroidId = Encrypt.SHA1(pureIdValue + secureAndroidId);
			} catch (Exception e) {
				Extension.warn("Can't encrypt SHA1 value");
			}
		}
		return secureAndroidId;
	}

	public void preloadAdvertisingId(final AdvertisingIdListener listener) {

		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Looked up by reflection, so a missing library surfaces as
					// ClassNotFoundException and lands in the Throwable branch, leaving the
					// defaults.
					Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Method AdvertisingIdClient_getAdvertisingIdInfo = AdvertisingIdClient.getDeclaredMethod("getAdvertisingIdInfo", new Class[]{Context.class});
					// Static method, hence the null receiver.
					Object advertisingIdInfo = AdvertisingIdClient_getAdvertisingIdInfo.invoke(null, context);

					if (advertisingIdInfo!=null ) {
						Class<?> AdvertisingIdInfo = advertisingIdInfo.getClass();
						Method AdvertisingIdInfo_getId = AdvertisingIdInfo.getDeclaredMethod("getId");
						advertisingId = (String) AdvertisingIdInfo_getId.invoke(advertisingIdInfo);

						Method AdvertisingIdInfo_isLimitAdTrackingEnabled = AdvertisingIdInfo.getDeclaredMethod("isLimitAdTrackingEnabled");
						advertisingIdDisabled = (Boolean) AdvertisingIdInfo_isLimitAdTrackingEnabled.invoke(advertisingIdInfo);

						Extension.debug("advertisingId: %s", advertisingId);
						Extension.debug("advertisingIdDisabled: %b", advertisingIdDisabled);
					}
				} catch (IllegalArgumentException e1) {
					Extension.warn("Illegal Argument Exception. Cannot retrive Advertising Id. %s", e1);

				} catch (Throwable e) {	
					Extension.warn("Cannot retrive Advertising Id. %s", e);
				}
				// Runs on the worker thread after success or any caught failure, so callers should
				// read the advertising getters only after this.
				listener.onFinished();
			}
		});
		thr.start();
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public boolean isAdvertisingIdEnabled() {
		return !advertisingIdDisabled;
	}

	public String getInstallVersion() {
		PackageManager manager = context.getPackageManager();
		String         name    = context.getPackageName();
		String         s       = null;
		try {
			PackageInfo info = manager.getPackageInfo(name, 0);
			s                = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Null when the package lookup fails.
		return s;
	}

	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getAppID() {
		return getRequiredProperty("SGNAppID");
	}

	public String getApplicationName() {
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);
	}

	public String getProperty(String name, String dflt) {
		final String rv = getProperty(name);
		return rv==null ? dflt : rv;
	}

	public int getDrawable(String name, String dflt) {
		final String val = getProperty(name, dflt); 
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(val, "drawable", context.getPackageName());	
	}

	public Intent getLaunchIntent() {
		return new Intent(context, mainActivityClass);
	}
	
	public String getDeviceToken() {
        SharedPreferences settings = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        // Null until an "id" has been stored in the GCMInfo preferences.
        return settings.getString("id", null);
	}

	public interface AdvertisingIdListener {
		public abstract void onFinished();
	}


}
