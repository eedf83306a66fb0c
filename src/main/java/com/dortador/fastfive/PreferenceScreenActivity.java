/*
 * A settings screen that binds to EngineService through a Messenger and fills the excluded-tasks
 * screen with one checkbox per installed app, sorted by label. Binding starts in onCreate, and
 * onServiceConnected registers thisMessenger as a client. The app list is rebuilt in onStart and
 * after every shared-preference change, honouring the system-tasks checkbox. On destroy the
 * activity asks the service to rebuild, then unregisters and unbinds.
 */
package com.dortador.fastfive;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PreferenceScreenActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "Preference screen activity";

	private static final boolean D = false;
	public static final String SYSTEM_TASKS_ALLOWED = "systemTasksAllowed",
			EXCLUDED_TASKS = "excludedTasks", SEPARATORS_ENABLED = "separatorsEnabled",
			HOME_PRESS_ENABLED = "homePressEnabled", ICON_ENABLED = "iconEnabled",
			FASTER_UPDATE = "fastUpdate", SERVICE_ENABLED = "serviceEnabled",
			BACKGROUND_COLOR = "bgColor", SEPARATOR_COLOR = "stripeColor";

	/**
	 * Stays null until onServiceConnected runs and becomes null again after onServiceDisconnected,
	 * so every send checks it first.
	 */
	Messenger serviceMessenger = null;

	Boolean isBounded = false;

	/**
	 * The same instance goes as replyTo in the register, rebuild and unregister messages.
	 */
	final Messenger thisMessenger = new Messenger(new IncomingHandler());

	// Bind the service to the activity, will create it
	void doBindService() {
		bindService(new Intent(this, EngineService.class), connection,
				Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, before any connection arrives, so doUnbindService
		// still unbinds even if onServiceConnected never ran.
		isBounded = true;
	}

	void doUnbindService() {
		if (isBounded) { // Unbinds the service from this activity
			if (serviceMessenger != null) {
				try {
					// unregister this client
					Message msg = Message.obtain(null, EngineService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = thisMessenger;
					// Unregistration is sent before unbindService, while the channel is still
					// open.
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(connection);
			isBounded = false;
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			serviceMessenger = new Messenger(service);
			// register this client
			Message msg = Message.obtain(null, EngineService.MSG_REGISTER_CLIENT);
			msg.replyTo = thisMessenger;
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	};

	public void askToRebuild()
	{
		// When not yet connected the request is dropped silently, with no retry.
		if(isBounded && serviceMessenger != null)
		{
			try {
				// ask the service to rebuild
				Message msg = Message.obtain(null, EngineService.MSG_REBUILD);
				msg.replyTo = thisMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doBindService();

		this.setTitle(R.string.settings_title);

		addPreferencesFromResource(R.xml.preferences);

		// get a reference to the prefs so we can manage preference change event
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cast assumes the preferences XML defines a CheckBoxPreference with this key;
		// otherwise this fails at run time.
		CheckBoxPreference cbpref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(SYSTEM_TASKS_ALLOWED);

		if (cbpref.isChecked())
			loadPackages(true);
		else
			loadPackages(false);
	}

	private void loadPackages(Boolean isSystemTasksAllowed) {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appFullList = pm
				.getInstalledApplications(0);
		Map<String, String> appList = new LinkedHashMap<String, String>();

		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(EXCLUDED_TASKS);

		for (ApplicationInfo app : appFullList) {
			// An app is skipped only if it is a system app, was not updated, and system tasks are
			// disallowed. For example, a system app with FLAG_UPDATED_SYSTEM_APP set is always
			// listed.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					&& (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
					&& !isSystemTasksAllowed)
				continue;
			// Keyed by package name, so two apps with the same label both stay in the list.
			appList.put(app.packageName, app.loadLabel(pm).toString());
		}

		// sort the map based on values
		appList = sortByComparator(appList);
		// Clearing first keeps repeated reloads from stacking duplicate checkboxes.
		preferenceScreen.removeAll();
		for (String key : appList.keySet()) {
			CheckBoxPreference cbpref = new CheckBoxPreference(this);

			cbpref.setTitle(appList.get(key));
			// The package name is the key, so the checkbox state is persisted in shared
			// preferences under that name.
			cbpref.setKey(key);
			preferenceScreen.addPreference(cbpref);
		}
	}

	/**
	 * Sorts entries by value using natural String order, which is case-sensitive: "Zebra" sorts
	 * before "apple". Collections.sort is stable, so equal labels keep their input order.
	 */
	private static Map sortByComparator(Map unsortMap) {

		List list = new LinkedList(unsortMap.entrySet());

		// sort list based on comparator
		Collections.sort(list, new Comparator() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue())
						.compareTo(((Map.Entry) (o2)).getValue());
			}
		});

		// put sorted list into map again
		// LinkedHashMap make sure order in which keys were inserted
		Map sortedMap = new LinkedHashMap();
		// A LinkedHashMap keeps the sorted insertion order for the caller's keySet iteration.
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // askToRebuild must run before doUnbindService, because unbinding sets isBounded to false
		 // and the rebuild request would then be skipped.
		 getPreferenceScreen().getSharedPreferences()
				 .unregisterOnSharedPreferenceChangeListener(this);
		 askToRebuild();
		 doUnbindService();
	 }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Runs for any changed key, including toggling an app's excluded checkbox, so every change
		// reloads the whole list.
		CheckBoxPreference cbpref = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(SYSTEM_TASKS_ALLOWED);

		if (cbpref.isChecked())
			loadPackages(true);
		else
			loadPackages(false);
	}

	/**
	 * Handles replies sent to thisMessenger. MSG_REBUILD is only logged, and other codes go to the
	 * default handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EngineService.MSG_REBUILD:
					Log.i(TAG, "received from service");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
