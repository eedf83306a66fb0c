/*
 * Tests the settings screen while a service is running. The first test checks which apps it lists
 * for exclusion and in what order. The second checks that leaving the screen rebuilds the
 * notification. Each test must start the service, because @After destroys it unconditionally.
 */
package com.dortador.fastfive;

import static com.dortador.fastfive.Device.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.text.SpannedString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreenActivityTest {

	private ServiceController<EngineService> service;

	@After
	public void stop() {
		service.destroy();
	}

	@Test
	public void theScreenListsAppsByLabelAndSystemAppsOnlyWhenAllowed() {
		install(false, "zed", "mid");
		install(true, "core");
		// a styled label
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("mid").applicationInfo
				.nonLocalizedLabel = new SpannedString("mid");
		service = startService();
		PreferenceScreenActivity screen = Robolectric.buildActivity(PreferenceScreenActivity.class)
				.setup().get();
		assertEquals(app().getString(R.string.settings_title), screen.getTitle());
		assertEquals("Fast5 mid zed", listed(screen));
		((CheckBoxPreference) screen.findPreference("systemTasksAllowed")).setChecked(true);
		// Checking the box updates the list at once, adding the system app "core" in label order.
		assertEquals("Fast5 core mid zed", listed(screen));
	}

	@Test
	public void leavingTheSettingsRebuildsTheNotification() throws Exception {
		install(false, "a", "b", "c");
		recent("a", "b", "c");
		service = startService();
		awaitSlots("a b c - -");
		ActivityController<PreferenceScreenActivity> screen = Robolectric
				.buildActivity(PreferenceScreenActivity.class).setup();
		((CheckBoxPreference) screen.get().findPreference("b")).setChecked(true);
		// Tearing the activity down is what triggers the rebuild; idle() then runs it.
		screen.pause().stop().destroy();
		idle();
		assertEquals("a c - - -", slots());
	}
}
