/*
 * Runs the app once on a simulated device and prints what a user would see. The apps named in the
 * "apps" property are installed and made recent tasks. A boot broadcast then starts the service.
 * After its timer has polled, the test prints what each notification slot launches, the settings
 * title and the apps listed for exclusion. Finally it tears everything down.
 */
package com.dortador.fastfive;

import static com.dortador.fastfive.Device.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app under Robolectric, which stands in for the device, as
 * mvn -q test -Dtest=Start -Dapps=com.example.mail,com.example.maps,com.example.chess
 * The named apps are installed and made the recent tasks, the first the most recent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The property is split on commas, with no trimming, so spaces become part of the package
		// names.
		String[] apps = System.getProperty("apps", "com.example.mail,com.example.maps,com.example.chess")
				.split(",");
		install(false, apps);
		recent(apps);
		// the manifest's BootReceiver starts the service at boot
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Starting from the intent the boot receiver sent reproduces how the system itself would
		// start the service.
		ServiceController<EngineService> service = startService(shadowOf(app()).getNextStartedService());
		// let its timer poll the recent tasks
		Thread.sleep(1000);
		// Delivers what the timer posted to the main thread before the slots are read.
		idle();
		String[] slots = slots().split(" ");
		for (int i = 0; i < slots.length; i++)
			System.out.println("slot " + (i + 1) + " launches: " + (slots[i].equals("-") ? "nothing" : slots[i]));
		ActivityController<PreferenceScreenActivity> screen = Robolectric
				.buildActivity(PreferenceScreenActivity.class).setup();
		System.out.println("launcher screen: " + screen.get().getTitle());
		System.out.println("apps listed for exclusion: " + listed(screen.get()));
		screen.pause().stop().destroy();
		service.destroy();
	}
}
