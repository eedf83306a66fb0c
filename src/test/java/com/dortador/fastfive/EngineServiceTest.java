/*
 * Tests EngineService end to end under Robolectric through the Device helpers. Each test installs
 * apps, sets recent tasks and settings, starts the service and then waits for the notification's
 * slot string. The service field is shared with @After, so every started service is destroyed.
 * Tests that destroy the service themselves set the field to null. Tests that assert nothing
 * changed sleep in real time, because the service polls from its own timer thread.
 */
package com.dortador.fastfive;

import static com.dortador.fastfive.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

	private ServiceController<EngineService> service;

	@After
	public void stop() {
		// Null when the test never started a service or already destroyed it.
		if (service != null)
			service.destroy();
	}

	@Test
	public void bootStartsTheStickyService() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric records the start request made by the boot receiver without running the
		// service.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(EngineService.class.getName(), started.getComponent().getClassName());
		// Calls onStartCommand on a fresh instance to check that it asks the system to restart it
		// after being killed.
		assertEquals(Service.START_STICKY, new EngineService().onStartCommand(started, 0, 1));
	}

	@Test
	public void recentAppsFillTheSlotsAndANewOneReplacesTheOldest() throws Exception {
		install(false, "a", "b", "c", "d", "e", "f");
		// c's icon is no bitmap, as adaptive icons are
		shadowOf(app().getPackageManager()).addDrawableResolution("c", 0, new ColorDrawable(Color.RED));
		recent("a", "b", "c");
		service = startService();
		awaitSlots("a b c - -");
		// Three new apps push in ahead, and with only five slots c, the oldest, drops out: "f e d
		// a b".
		recent("f", "e", "d", "a", "b", "c");
		awaitSlots("f e d a b");
	}

	@Test
	public void startUpPostsTheNotificationAtOnce() {
		service = startService();
		assertEquals("Fast5 has started up", posted().tickerText);
		// The notification exists at once, with all five slots empty.
		assertEquals("- - - - -", slots());
	}

	@Test
	public void systemAppsAreLeftOutUnlessAllowedAndAndroidNeverShows() throws Exception {
		install(false, "android", "a");
		install(true, "sys");
		// "android" is installed as a non-system app, yet it is expected never to appear; "sys"
		// carries FLAG_SYSTEM.
		recent("android", "sys", "a");
		service = startService();
		awaitSlots("a - - - -");
		setting("systemTasksAllowed", true);
		// MSG_REBUILD, sent through the service's messenger, makes it reread the settings; "sys"
		// then shows and "android" still does not.
		service.get().messenger.send(Message.obtain(null, EngineService.MSG_REBUILD));
		awaitSlots("sys a - - -");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLookFollowsTheSettings() throws Exception {
		install(false, "a", "b", "c");
		setting("iconEnabled", false);
		setting("separatorsEnabled", true);
		setting("stripeColor", "#FF0000");
		setting("bgColor", "#0000FF");
		recent("a", "b");
		service = startService();
		awaitSlots("a b - - -");
		assertEquals(R.drawable.transparent, posted().icon);
		// With two apps, only the first stripe is red; the background is blue.
		assertEquals("R - - - B", colours());
		setting("iconEnabled", true);
		recent("c", "a", "b");
		// c is added after the apps already shown rather than at the front, even though it is now
		// the most recent task.
		awaitSlots("a b c - -");
		assertEquals(R.drawable.icon, posted().icon);
		assertEquals("R R - - B", colours());
	}

	/** The four stripes' colours, then the background's: R, B or - for none. */
	private static String colours() {
		View view = shown();
		StringBuilder colours = new StringBuilder();
		for (int id : new int[] { R.id.holder_stripe1, R.id.holder_stripe2, R.id.holder_stripe3,
				R.id.holder_stripe4, R.id.holder_bg }) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
			// An ImageView with no drawable counts as pixel 0, which prints as "-". A drawable
			// that is not a BitmapDrawable fails the cast.
			int pixel = image == null ? 0 : image.getBitmap().getPixel(0, 0);
			colours.append(colours.length() > 0 ? " " : "").append(pixel == Color.RED ? "R"
					: pixel == Color.BLUE ? "B" : "-");
		}
		return colours.toString();
	}

	@Test
	public void fastUpdatePollsEveryQuarterSecond() {
		setting("fastUpdate", true);
		service = startService();
		// Checks the logged poll interval rather than timing the polls.
		assertTrue(ShadowLog.getLogsForTag("Engine service").stream()
				.anyMatch(log -> log.msg.equals("time: 250")));
	}

	@Test
	public void nothingIsPickedUpWhileTheScreenIsOff() throws Exception {
		install(false, "a", "b");
		setting("fastUpdate", true);
		recent("a");
		service = startService();
		awaitSlots("a - - - -");
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		recent("b", "a");
		// A real sleep gives the fast timer several chances to poll; the slots must still be
		// unchanged.
		Thread.sleep(1000);
		assertEquals("a - - - -", slots());
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		awaitSlots("a b - - -");
	}

	@Test
	public void aRemovedPackageLeavesTheNotification() throws Exception {
		install(false, "a", "b", "c");
		// two tasks of a
		recent("a", "b", "a", "c");
		service = startService();
		// The duplicate task of a fills only one slot.
		awaitSlots("a b c - -");
		// The package is removed before the broadcast, so the service finds it gone.
		shadowOf(app().getPackageManager()).removePackage("b");
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:b")));
		// No await is needed: the broadcast's idle already applied the change.
		assertEquals("a c - - -", slots());
		// polls, as the timer's thread runs them, while package changes update on the main thread
		AtomicBoolean changed = new AtomicBoolean();
		CompletableFuture<Void> polls = CompletableFuture.runAsync(() -> {
			while (!changed.get())
				service.get().update(false);
		});
		// The 2000 change broadcasts race the off-thread polls, and afterwards the slots must be
		// exactly "a c" again.
		for (int n = 0; n < 2000; n++)
			broadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:a")));
		changed.set(true);
		// get() rethrows any exception from the polling thread, which fails the test.
		polls.get();
		assertEquals("a c - - -", slots());
	}

	@Test
	public void aDestroyedServiceStopsPolling() throws Exception {
		install(false, "a", "b");
		setting("fastUpdate", true);
		recent("a");
		service = startService();
		awaitSlots("a - - - -");
		service.destroy();
		// Set to null so @After does not destroy the service a second time.
		service = null;
		recent("b", "a");
		Thread.sleep(1000);
		assertEquals("a - - - -", slots());
	}

	@Test
	public void beforeApi15ATouchOnTheNotificationLaunchesTheAppUnderIt() throws Exception {
		install(false, "a", "b", "c", "d");
		recent("a", "b", "c", "d");
		int sdk = Build.VERSION.SDK_INT;
		// Forces the pre-15 code path; the finally block restores the level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 14);
		try {
			service = startService();
			// a touch in the fourth fifth of the notification's bounds
			await(() -> "d".equals(tap(350)));
			// Each slot is 500 / 5 = 100 wide, so x 350 is index 3, the fourth slot, d. x 600 lies
			// beyond the bounds, so nothing launches.
			assertNull(tap(600));
			// d, still stored, no longer has a launcher activity
			shadowOf(app().getPackageManager()).clearIntentFilterForActivity(new ComponentName("d", "d.Main"));
			assertNull(tap(350));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** Touches the overlay at x, then taps the notification at (0, 0, 500, 100). */
	private String tap(int x) {
		// The service's touch overlay is taken to be the first view added to the window manager.
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Service.WINDOW_SERVICE));
		wm.getViews().get(0).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
		Intent select = new Intent();
		// These source bounds mimic what the system attaches when the notification is tapped.
		select.setSourceBounds(new Rect(0, 0, 500, 100));
		try {
			posted().contentIntent.send(app(), 0, select);
		} catch (PendingIntent.CanceledException e) {
			// A canceled PendingIntent fails the test rather than reading as "nothing launched".
			throw new AssertionError(e);
		}
		return launched();
	}
}
