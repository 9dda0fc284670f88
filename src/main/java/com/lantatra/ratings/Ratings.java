/*
 * Shows a rate-this-app prompt once usage thresholds are met, keeping launch counts,
 * significant-event counts, timestamps and opt-out flags in a SharedPreferences file named after
 * the package plus ".appirater". initContext must run first because it sets mContext; it bumps the
 * launch count and records the first-launch time, or shows the dialog at once in test mode.
 * userDidSignificantEvent counts events only while enabled and compares counters and elapsed days
 * with string properties. The dialog's three buttons set a rated flag, a declined flag or a
 * reminder time; either flag stops all later counting, and each choice is reported as an
 * asynchronous status event.
 */
package com.lantatra.ratings;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jesusla.ane.Context;
import com.jesusla.ane.Extension;

@SuppressLint("UseValueOf")
public class Ratings extends Context {

	/**
	 * Null until initContext runs, so every other method depends on initContext having been called
	 * first.
	 */
	private android.content.Context mContext;
	private final String DEFAULT_RATE_TEXT = "If you enjoy using %APP_NAME%, please take a moment to rate it. Thanks for your support!";

	/**
	 * Off by default, so userDidSignificantEvent and resetSignificantEvents do nothing until
	 * setAppiraterEnabled(true); initContext and rateApp ignore this flag.
	 */
	private boolean enabled = false;

	/**
	 * Registers these five method names with the base Context.
	 */
	public Ratings() {
		super();
		registerFunction("userDidSignificantEvent");
		registerFunction("resetSignificantEvents");
		registerFunction("rateApp");
		registerFunction("isAppiraterEnabled");
		registerFunction("setAppiraterEnabled");
	}

	/**
	 * Preference keys shared by initContext, the counting methods and the dialog button handlers.
	 */
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
	private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
	private static final String PREF_DONT_SHOW = "dontshow";
	private static final String PREF_SIG_EVENT = "sig_event";
	private static final String PREF_RATE_CLICKED = "rateclicked";
	private static final String PREF_APP_VERSION_CODE = "versioncode";

	@SuppressLint("UseValueOf")
	@Override
	protected void initContext() {
		this.mContext = this.getActivity();

		// When true the dialog appears on every start, bypassing the stored opt-out flags and the
		// counters.
		Boolean testMode = getBooleanProperty("RTTestMode");

		SharedPreferences prefs = this.mContext.getSharedPreferences(
				this.mContext.getPackageName() + ".appirater", MODE_PRIVATE);
		// Proceeds in test mode, or when the user has neither declined nor tapped rate.
		if (testMode
				|| !(prefs.getBoolean(PREF_DONT_SHOW, false) || prefs
						.getBoolean(PREF_RATE_CLICKED, false))) {
			SharedPreferences.Editor editor = prefs.edit();
			if (testMode) {
				Extension.debug("ANE Ratings TEST MODE");
				this.showRateDialog(this.mContext);
			} else {
				// Increment the launch counter on each invocation.
				long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);

				long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED,
						0);

				// Stays -1 if the package lookup throws, in which case the stored version is not
				// updated and the launch count is not reset.
				int currentVersionCode = -1;

				try {
					currentVersionCode = this.mContext.getPackageManager()
							.getPackageInfo(this.mContext.getPackageName(), 0).versionCode;

					int previousVersionCode = prefs.getInt(
							PREF_APP_VERSION_CODE, 0);

					// Reset the launch counter if it is a new version
					if (previousVersionCode != currentVersionCode) {
						// For example, a stored version of 3 and a current version of 4 reset the
						// count here, and the increment below makes it 1.
						launch_count = 0;
					}

					editor.putInt(PREF_APP_VERSION_CODE, currentVersionCode);
				} catch (Exception e) {
					Extension.debug("ANE Ratings Exception: %s", e.getMessage());
				}

				launch_count++;
				editor.putLong(PREF_LAUNCH_COUNT, launch_count);

				// The first launch date is only recorded once
				if (date_firstLaunch == 0) {
					// Zero marks "never recorded", so this timestamp is written only on the first
					// counted launch.
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);

					Extension.debug(
							"ANE Ratings - setting date firstLaunch: %s",
							Long.toString(date_firstLaunch));
				}

				editor.commit();
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public void userDidSignificantEvent() {
		SharedPreferences prefs = this.mContext.getSharedPreferences(
				this.mContext.getPackageName() + ".appirater", MODE_PRIVATE);
		if (this.enabled
				&& !(prefs.getBoolean(PREF_DONT_SHOW, false) || prefs
						.getBoolean(PREF_RATE_CLICKED, false))) {
			SharedPreferences.Editor editor = prefs.edit();

			// Increment the significant event on each invocation.
			long sig_events = prefs.getLong(PREF_SIG_EVENT, 0);
			sig_events++;
			editor.putLong(PREF_SIG_EVENT, sig_events);

			// Get current launch_count, date firstLaunch and reminder
			// pressed...
			long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
			long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
			long date_reminder_pressed = prefs.getLong(
					PREF_DATE_REMINDER_PRESSED, 0);

			// Get settings...
			int launchesUntilPrompt = Integer
					.parseInt(getProperty("RTUsesUntilPrompt"));
			int daysUntilPrompt = Integer
					.parseInt(getProperty("RTDaysUntilPrompt"));
			int sigEventsUntilPrompt = Integer
					.parseInt(getProperty("RTSigEventsUntilPrompt"));
			int daysBeforePrompt = Integer
					.parseInt(getProperty("RTTimeBeforeReminding"));

			// For example, with RTSigEventsUntilPrompt 5 and RTUsesUntilPrompt 3, the fifth event
			// passes this check only once at least three launches are recorded.
			if (sig_events >= sigEventsUntilPrompt
					&& launch_count >= launchesUntilPrompt) {
				// Converts days to milliseconds; 3 days gives 259,200,000.
				long millisecondsToWait = daysUntilPrompt * 24 * 60 * 60 * 1000L;

				if (System.currentTimeMillis() >= (date_firstLaunch + millisecondsToWait)) {
					// Zero means the user has never pressed "Remind me later", so only the
					// first-launch delay applies.
					if (date_reminder_pressed == 0) {
						showRateDialog(this.mContext);
					} else {
						// Check whether the reminder period is over
						long remindMillisecondsToWait = daysBeforePrompt * 24
								* 60 * 60 * 1000L;

						if (System.currentTimeMillis() >= (date_reminder_pressed + remindMillisecondsToWait)) {
							showRateDialog(this.mContext);
						}
					}
				}
			}
			// Saves the incremented event count whether or not the dialog was shown; the buttons
			// commit their own keys separately.
			editor.commit();
		}
	}

	public void resetSignificantEvents() {
		SharedPreferences prefs = this.mContext.getSharedPreferences(
				this.mContext.getPackageName() + ".appirater", MODE_PRIVATE);
		if (this.enabled
				&& !(prefs.getBoolean(PREF_DONT_SHOW, false) || prefs
						.getBoolean(PREF_RATE_CLICKED, false))) {
			SharedPreferences.Editor editor = prefs.edit();

			// Reset the significant event counter.
			editor.putLong(PREF_SIG_EVENT, 0);
			editor.commit();
		}
	}

	/**
	 * Shows the dialog unconditionally, ignoring the enabled flag, the counters and the opt-out
	 * flags.
	 */
	public void rateApp() {
		SharedPreferences prefs = this.mContext.getSharedPreferences(
				this.mContext.getPackageName() + ".appirater", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		showRateDialog(this.mContext);
		editor.commit();
	}

	public boolean isAppiraterEnabled() {
		return this.enabled;
	}

	public void setAppiraterEnabled(boolean f) {
		this.enabled = f;
	}

	@SuppressLint("NewApi")
	private String getApplicationName() {
		// Resolves the label resource id from the application info, so the app label has to be a
		// string resource for getString to find it.
		int stringId = this.mContext.getApplicationInfo().labelRes;
		return this.mContext.getString(stringId);
	}

	/**
	 * The parameter shadows the field and is final so the button listeners can reach it.
	 */
	private void showRateDialog(final android.content.Context mContext) {
		Extension.debug("ANE Ratings - Show rate Dialog");
		final Dialog dialog = new Dialog(mContext);
		String appName = getApplicationName();
		final String marketURL = getProperty("RTMarketURL");
		// RTRateText replaces the default text when set; every %APP_NAME% in either one is then
		// replaced with the app label.
		String rateText = (getProperty("RTRateText") == null ? DEFAULT_RATE_TEXT
				: getProperty("RTRateText"));
		rateText = rateText.replaceAll("%APP_NAME%", appName);

		dialog.setTitle("Rate " + appName);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText(rateText);
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText("Rate " + appName);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = mContext.getSharedPreferences(
						mContext.getPackageName() + ".appirater", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Once set, this flag stops initContext, userDidSignificantEvent and
				// resetSignificantEvents from doing anything.
				editor.putBoolean(PREF_RATE_CLICKED, true);
				editor.commit();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(marketURL)));
				dialog.dismiss();
				dispatchStatusEventAsync("kEventDidOptToRate", "RATE_STATUS");
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = mContext.getSharedPreferences(
						mContext.getPackageName() + ".appirater", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Starts the RTTimeBeforeReminding delay that userDidSignificantEvent checks
				// before showing the dialog again.
				editor.putLong(PREF_DATE_REMINDER_PRESSED,
						System.currentTimeMillis());
				editor.commit();
				dialog.dismiss();
				dispatchStatusEventAsync("kEventDidOptToRemindLater",
						"RATE_STATUS");
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("No, thanks");
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = mContext.getSharedPreferences(
						mContext.getPackageName() + ".appirater", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Declining also stops counting and automatic prompts, as the rated flag does.
				editor.putBoolean(PREF_DONT_SHOW, true);
				editor.commit();
				dialog.dismiss();
				dispatchStatusEventAsync("kEventDidDeclineToRate", "RATE_STATUS");
			}
		});
		ll.addView(b3);

		// Back and outside touches cannot close the dialog, so one of the three buttons must be
		// chosen, and each of them records its outcome.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(ll);
		dialog.show();
	}

}
