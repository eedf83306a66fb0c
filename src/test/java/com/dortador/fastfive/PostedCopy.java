/*
 * Shadows NotificationManager so that the stored notification is a clone rather than the caller's
 * object. Changes the caller makes after posting therefore never reach what tests read.
 */
package com.dortador.fastfive;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Test side, standing in for the system's notification service: it keeps a copy of each
 * notification taken as it is posted, as Android parcels it, because TaskHolder clears its
 * content view right after posting.
 */
@Implements(NotificationManager.class)
public class PostedCopy extends ShadowNotificationManager {

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		Notification copy = notification.clone();
		// clone() leaves out the legacy status-bar icon
		copy.icon = notification.icon;
		// Stored under the caller's tag and id, so Device.posted() finds it by id.
		super.notify(tag, id, copy);
	}
}
