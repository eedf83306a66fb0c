/*
 * Fakes an Android device for Robolectric tests and reads back what the app under test shows.
 * install() puts packages with launcher activities into the shadow package manager. recent() turns
 * those packages into recent tasks, so it must follow install(). startService() builds
 * EngineService and registers its binder for later bind calls. Tests then read the notification
 * that was posted: slots() inflates it, clicks each of the five holders and records which package
 * each click launched. Every read first drains the main looper with idle(), so queued receivers
 * and handler messages have already run.
 */
package com.dortador.fastfive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test side, standing in for the Android device: installs apps, makes them the recent tasks,
 * delivers broadcasts, creates the service as the system would and reads the posted
 * notification as a user would tap it.
 */
final class Device {

	/**
	 * Order matters: slots() reports the holders in this order, so the first id is the leftmost
	 * entry of a string such as "a b c - -".
	 */
	static final int[] SLOTS = { R.id.holder_shortcut1, R.id.holder_shortcut2,
			R.id.holder_shortcut3, R.id.holder_shortcut4, R.id.holder_shortcut5 };

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs apps with a launcher activity each, labelled with their package names. */
	static void install(boolean system, String... pkgs) {
		for (String pkg : pkgs) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.nonLocalizedLabel = pkg;
			info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
			shadowOf(app().getPackageManager()).installPackage(info);
			// The activity plus its MAIN/LAUNCHER filter is what lets getLaunchIntentForPackage
			// resolve the package; without the filter, recent() would store a null baseIntent.
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/** Makes the given packages the recent tasks, the first the most recent. */
	static void recent(String... pkgs) {
		List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
		for (String pkg : pkgs) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			// The package must already have been installed by install(), or this launch intent
			// comes back null.
			task.baseIntent = app().getPackageManager().getLaunchIntentForPackage(pkg);
			tasks.add(task);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setRecentTasks(tasks);
	}

	static void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(app()).edit();
		// Only Boolean and String values are handled; any other type fails the cast to String.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		// commit() writes synchronously, so the value is in place before the service next reads
		// it.
		editor.commit();
	}

	static void idle() {
		// Runs everything queued on the main looper, such as broadcast receivers and messages the
		// service's timer posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Idling here lets the receivers run before the caller checks the outcome.
		idle();
	}

	static ServiceController<EngineService> startService() {
		return startService(new Intent(app(), EngineService.class));
	}

	/** Creates and starts the service, and hands its binder to whoever binds it. */
	static ServiceController<EngineService> startService(Intent intent) {
		// startCommand(0, 1) passes flags 0 and start id 1, as the system would for a first start.
		ServiceController<EngineService> service = Robolectric
				.buildService(EngineService.class, intent).create().startCommand(0, 1);
		// Without this registration, bindService calls from elsewhere in the app, such as the
		// settings screen, would not reach this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), EngineService.class), service.get().onBind(intent));
		return service;
	}

	static Notification posted() {
		// Returns null until something is posted under this id, which slots() relies on.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(55);
	}

	/** The shown notification, as the status bar inflates it. */
	static View shown() {
		return posted().contentView.apply(app(), new FrameLayout(app()));
	}

	/** The package that each of the five slots launches when tapped; "-" for none. */
	static String slots() {
		// The empty string means nothing was posted, as distinct from "- - - - -", which means
		// posted with every slot empty.
		if (posted() == null)
			return "";
		View view = shown();
		StringBuilder slots = new StringBuilder();
		for (int id : SLOTS) {
			// launched() consumes the started intent, so the next slot's read is not polluted by
			// this click.
			view.findViewById(id).performClick();
			String pkg = launched();
			// For example, clicks that launch a, b and then nothing three times give "a b - - -".
			slots.append(slots.length() > 0 ? " " : "").append(pkg == null ? "-" : pkg);
		}
		return slots.toString();
	}

	/** The package of the app that was launched last, or null for none. */
	static String launched() {
		idle();
		// getNextStartedActivity removes the intent from Robolectric's queue, so each start is
		// read only once.
		Intent started = shadowOf(app()).getNextStartedActivity();
		return started == null ? null : started.getComponent().getPackageName();
	}

	/** Waits up to five seconds for the service's timer to bring the condition about. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round. When it is false, the loop idles, checks the
		// deadline and then really sleeps 20 ms, so the timer thread gets time to post. On timeout
		// the failure message carries the current slots.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
			idle();
			if (System.currentTimeMillis() > end)
				fail("timed out; slots: " + slots());
		}
	}

	static void awaitSlots(String expected) throws InterruptedException {
		await(() -> expected.equals(slots()));
	}

	/** The titles of the apps that the settings screen lists for exclusion. */
	static String listed(PreferenceScreenActivity screen) {
		// Titles are joined by single spaces in the group's order, so "Fast5 mid zed" means the
		// app's own entry comes first.
		PreferenceGroup excluded = (PreferenceGroup) screen.findPreference("excludedTasks");
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < excluded.getPreferenceCount(); i++)
			titles.append(i > 0 ? " " : "").append(excluded.getPreference(i).getTitle());
		return titles.toString();
	}
}
