package com.dortador.fastfive;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main service that runs in background. It is responsible
 * for creating notification and updating it with the new list.
 * It handles preferences, too.
 * For communication from the activity the service exposes
 * a Messenger backed by a handler.
 * It uses the activity manager's recent tasks list to check
 * which applications were used most recently.
 */
public class EngineService extends Service {

	// log
	private static final String TAG = "Engine service";
	private static final boolean D = false;
	// messaging
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_REBUILD = 3;
	Messenger messenger = new Messenger(new IncomingHandler());
	// needed managers
	private static NotificationManager nm = null;
	private static ActivityManager am = null;
	private static PackageManager pm = null;
	// variables
	private float screenDensity;
	private static TaskHolder th = null;
	private List<String> excludedPackagesList;
	private Boolean areSystemAllowed;
	private Boolean isServiceActive;
	private Boolean isReady;
	// coordinates listener
	CoordinatesListener clistener = null;
	// polls the recent tasks until the service is destroyed
	private Timer timer;
	// action name
	private static final String ACTION_SELECT = "com.dortador.fastfive.action.select";
	// max tasks
	private static final int MAX_RECENT_TASKS = 15;

	// incoming handler
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REBUILD:
				// begin
				isReady = false;
				// The excluded list is rebuilt before update(true) so stored tasks are filtered
				// with the new settings. rebuild then applies the look, and prepare, refresh and
				// free post the result.
				Map<String, ?> prefMap = getPreferenceMap();
				getPackagesList(prefMap);
				update(true);
				th.rebuild(prefMap);
				th.prepare();
				th.refresh();
				th.free();
				// finish
				isReady = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * When binding, return proper Messenger's IBinder.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Clients send MSG_REBUILD through this messenger.
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get screen's density
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Used in prepare to scale icons to 45 dp.
		screenDensity = metrics.density;
		// initialize a notification manager
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// initialize a package manager
		pm = getPackageManager();
		// initialize activity manager
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// initialize other vars
		isServiceActive = true;
		isReady = true;
		// check the API level
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// above API level 14 the hack is not needed
			th = new TaskHolder(false);
		} else {
			// on older systems, set up invisible layout
			clistener = new CoordinatesListener(this);
			// The overlay receives touches; their coordinates are read when ACTION_SELECT arrives.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);
			// set where to place
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			// and add view
			wm.addView(clistener, params);
			// create task holder
			th = new TaskHolder(true);
		}
		// post the notification as the service starts
		th.startupNotif();
		// set up invoke after installation/uninstallation
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI; without this scheme the filter matches none of
		// them.
		intentFilter.addDataScheme("package");
		registerReceiver(installReceiver, intentFilter);
		// set up invoke after screen on/off
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ACTION_SELECT);
		// ACTION_SELECT comes from the notification's pending broadcast, which is only set when
		// the hack is needed.
		registerReceiver(screenReceiver, intentFilter);
		// initialize excluded list
		getPackagesList(getPreferenceMap());
		// and start receiving
		int updateTime = 2000;
		// Read once here, so changing fastUpdate takes effect only when the service is created
		// again.
		if (getPreference("fastUpdate") != null) {
			if ((Boolean) getPreference("fastUpdate") == true)
				updateTime = 250;
		}
		Log.e(TAG, "time: " + updateTime);
		timer = new Timer();
		// Runs on the Timer's own thread, first at once, then every 2000 or 250 ms. It is skipped
		// while the screen is off.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// only when the device is active
				if (isServiceActive) {
					update(false);
				}
			}
		}, 0, updateTime);
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// keep running, restart if killed
		return START_STICKY;
	}

	/**
	 * When destroying the service, unregister listeners.
	 */
	@Override
	public void onDestroy() {
		// stop polling
		timer.cancel();
		// remove the overlay added on older systems
		if (clistener != null)
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(clistener);
		// Both receivers were registered in onCreate and must be unregistered here.
		unregisterReceiver(installReceiver);
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	/**
	 * Checks current, most recently used tasks
	 * and if there is something new, adds it to
	 * the TaskHolder object. Synchronized, as the timer's thread and
	 * the main thread both change the stored tasks.
	 */
	public synchronized void update(Boolean total) {
		// request it
		List<ActivityManager.RecentTaskInfo> recentTaskInfoList = am
				.getRecentTasks(MAX_RECENT_TASKS,
						ActivityManager.RECENT_WITH_EXCLUDED);
		// a total update stores every task again
		if (total)
			th.storedTasks.clear();
		// store it in memory and increase capacity
		int i = 1;
		Boolean needsRefreshing = false;
		ActivityInfo info = null;
		for (final ActivityManager.RecentTaskInfo recentTaskInfo : recentTaskInfoList) {
			// The timer's update aborts without reposting while a rebuild, which runs the total
			// update, is running; tasks already stored in this pass stay stored.
			if (!total && isReady == false)
				return;
			// i counts only resolved tasks that were kept or already stored, so up to five survive
			// filtering. Excluded, filtered system and unresolvable tasks are not counted, which
			// is why up to 15 recent tasks are requested.
			if (i > 5)
				break;
			info = getActivityInfo(recentTaskInfo.baseIntent);
			if (info != null) {
				// a package already stored, in an earlier poll or in this pass, is not stored again
				if (!th.checkIfStored(info)) {
					// ignore system app if needed
					if (((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							&& ((info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
							&& !areSystemAllowed)
						continue;
					// if there is something to exclude, ignore it, too
					Boolean match = false;
					for (final String p : excludedPackagesList) {
						// Package names are compared ignoring case, as in checkIfStored.
						if (p.equalsIgnoreCase(info.packageName))
							match = true;
					}
					if (match)
						continue;
					// if none of the above was true, store it
					th.store(info);
					needsRefreshing = true;
				}
				i++;
			}
		}
		// The notification is reposted only when something new was stored.
		if (needsRefreshing) {
			th.listStoredEntries();
			th.prepare();
			th.refresh();
			th.free();
			th.listStoredEntries();
		}
	}

	/**
	 * @param prefMap all stored preferences
	 * 
	 * Builds the list of excluded packages (value true -> excluded)
	 * from the preferences and reads whether system apps are allowed.
	 */
	public void getPackagesList(Map<String, ?> prefMap) {
		if (pm == null)
			Log.e(TAG, "Package manager null.");
		// if it isn't initialized, create it
		if (excludedPackagesList == null)
			excludedPackagesList = new ArrayList<String>();
		// clear it, anyway
		excludedPackagesList.clear();
		// first, check if system apps allowed
		areSystemAllowed = false;
		// A missing key leaves system apps disallowed.
		if (prefMap.containsKey("systemTasksAllowed"))
			areSystemAllowed = (Boolean) prefMap.get("systemTasksAllowed");
		// second, add all preferences belonging to packages
		for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
			// only if not these
			if (entry.getKey().equals("bgColor"))
				continue;
			if (entry.getKey().equals("homePressEnabled"))
				continue;
			if (entry.getKey().equals("stripeColor"))
				continue;
			if (entry.getKey().equals("serviceEnabled"))
				continue;
			if (entry.getKey().equals("iconEnabled"))
				continue;
			if (entry.getKey().equals("separatorsEnabled"))
				continue;
			// Every preference key not skipped here is taken as a package name and its value is
			// cast to Boolean. A new setting with a String value, like bgColor or stripeColor,
			// must be skipped here or the cast throws ClassCastException.
			if (entry.getKey().equals("fastUpdate"))
				continue;
			// and if it is excluded
			if ((Boolean) entry.getValue() == true)
				excludedPackagesList.add(entry.getKey());
		}
		// third, add all static "core" exceptions
		excludedPackagesList.add("android");
	}

	/**
	 * @param intent
	 * @return ActivityInfo, or null if the intent does not resolve
	 * 
	 * Resolves the activity behind the intent.
	 */
	public ActivityInfo getActivityInfo(Intent intent) {
		// Returns null when no activity resolves; update() skips those tasks.
		ResolveInfo rinfo = pm.resolveActivity(intent,0);
		if (rinfo == null)
		return null;
		else
			return rinfo.activityInfo;
	}

	/**
	 * @return All stored preferences, with defaults from preferences.xml applied.
	 */
	public Map<String, ?> getPreferenceMap() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// With readAgain false, defaults from preferences.xml are written only once.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		return prefs.getAll();
	}

	/**
	 * @param key
	 * @return value of the key
	 * 
	 * Gets value of the 'key' preference.
	 */
	public Object getPreference(String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		Map<String, ?> map = prefs.getAll();
		// Callers check for null before casting.
		if (map.containsKey(key))
			return map.get(key);
		else
			return null;
	}

	/**
	 * Closes the status bar by calling the status bar service's collapse method by reflection.
	 * */
	public void closeBar() throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Any reflective failure reaches the caller as a checked exception.
		Object sbservice = getSystemService("statusbar");
		Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
		Method collapse = statusbarManager.getMethod("collapse");
		collapse.invoke(sbservice);
	}

	/**
	 * Simple extension of View intended to detect user's onTouch event.
	 * It is set up in an invisible layout.
	 */
	class CoordinatesListener extends View {
		
		private int lastX, lastY;

		// constructor
		public CoordinatesListener(Context context) {
			super(context);
			Log.i(TAG, "Coordinates listener is being created...");
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			// nothing happens here
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// set up location of the touch event
			lastX = (int) event.getX();
			// Consumes the touch and keeps its position for the ACTION_SELECT handler.
			lastY = (int) event.getY();
			return true;
		}
		
		// getters
		public int getLastX() {
			return lastX;
		}

		public int getLastY() {
			return lastY;
		}
		
		// index of the shortcut (0-4) under the last touch, or -1
		public int getPosition(Rect notifRect) {
			// The bounds are split into five equal columns. For left 0 and width 500, step is 100
			// and x 250 gives 2. Any x left of the bounds gives 0. With width 503, x 501 lies past
			// 5 * step and gives -1.
			int offset = notifRect.left;
			int step = notifRect.width() / 5;
			for (int i = 0; i < 5; i++) {
				if (lastX < offset + step * (i + 1))
					return i;
			}
			return -1;
		}
	}

	/**
	 * Broadcast receiver that runs when package action appears (add, change or remove).
	 * It rebuilds the excluded packages list and updates the stored tasks.
	 */
	private final BroadcastReceiver installReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			isReady = false;
			Map<String, ?> prefMap = getPreferenceMap();
			// Same order as MSG_REBUILD, but the look is not rebuilt here.
			getPackagesList(prefMap);
			// rebuild everything
			update(true);
			// finish
			isReady = true;
		}
	};

	/**
	 * Broadcast receiver that responds to screen on/off actions.
	 * It updates a flag indicating whether the
	 * timer task should perform any actions or not.
	 * It also handles the select action of the notification.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// clistener only exists on the hack path, the only one where ACTION_SELECT is sent.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// if broadcasted intent was ACTION_SCREEN_ON, set to true
				isServiceActive = true;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// if broadcasted intent was ACTION_SCREEN_OFF, set to false
				isServiceActive = false;
			} else if (intent.getAction().equals(ACTION_SELECT) && clistener != null) {
				// check whether the source bounds include coordinates of our transparent view
				if (intent.getSourceBounds().contains(
						clistener.getLastX(), clistener.getLastY())) {
					// getPosition can return -1; launchTask's range check ignores it.
					Log.i(TAG, "Coordinates valid. Igniting intent.");
					// finally invoke ignition
					th.launchTask(
							clistener.getPosition(
							intent.getSourceBounds()));
				}
			}
		}
	};

	/**
	 * The main class behind the app. It is a Notification whose
	 * main view is built from RemoteViews.
	 * It holds all packages to be shown.
	 */
	class TaskHolder extends Notification {

		/**
		 * A TaskHolder's internal subclass.
		 * Keeps an application's info.
		 */
		private class Task {
			
			ApplicationInfo info;

			/**
			 * @param info
			 * @param preferenceMap
			 * 
			 *            Create new object.
			 */
			public Task (final ApplicationInfo info, Map<String, ?> preferenceMap) {
				// get info from a call to Package manager
				this.info = info;
				// rebuild the parent class
				rebuild(preferenceMap);
			}
		}

		// notification look
		private Bitmap stripeBmp, bgBmp;
		private Boolean areStripesEnabled;
		private int stripeColor;
		private Boolean hackNeeded;
		// stored tasks
		private List<Task> storedTasks = new ArrayList<Task>();

		/**
		 * Create new TaskHolder object.
		 */
		public TaskHolder(Boolean isHackNeeded) {
			hackNeeded = isHackNeeded;
			// The notification cannot be cleared by the user and shows as ongoing.
			flags |= Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
		}
		
		public void startupNotif() {
			this.icon = R.drawable.icon;
			this.tickerText = "Fast5 has started up";
			// building content intent
			if (hackNeeded) {
				Intent intent = new Intent(ACTION_SELECT);
				this.contentIntent = PendingIntent.getBroadcast(getBaseContext(),
						0, intent, 0);
			}
			this.contentView = new RemoteViews(getBaseContext()
					.getPackageName(), R.layout.holder);
			refresh();
			free();
		}
		
		public void rebuild(Map<String, ?> preferenceMap) {
			Boolean isIconEnabled = false;
			if (preferenceMap.containsKey("iconEnabled"))
				isIconEnabled = (Boolean) preferenceMap.get("iconEnabled");
			// A true "iconEnabled" shows the app icon; absent or false shows the transparent one.
			if (isIconEnabled)
				this.icon = R.drawable.icon;
			else
				this.icon = R.drawable.transparent;
			// get stripe color if it's stored
			stripeColor = Color.DKGRAY;
			// Color.parseColor throws IllegalArgumentException on an unparseable string.
			if (preferenceMap.containsKey("stripeColor"))
				stripeColor = Color.parseColor((String) preferenceMap
						.get("stripeColor"));
			// get background color if it's stored
			int bgColor = Color.TRANSPARENT;
			if (preferenceMap.containsKey("bgColor"))
				bgColor = Color.parseColor((String) preferenceMap.get("bgColor"));
			// use it when rebuild
			bgBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bgBmp);
			canvas.drawColor(bgColor);
			// same for "areStripesEnabled" variable
			areStripesEnabled = preferenceMap.containsKey("separatorsEnabled")
					&& (Boolean) preferenceMap.get("separatorsEnabled");
			if (areStripesEnabled) {
				stripeBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(stripeBmp);
				canvas.drawColor(stripeColor);
			} else
				stripeBmp = null;
		}

		/**
		 * @param info
		 * @return True if element is already stored.
		 * 
		 *         Checks if given package is already stored in
		 *         'storedTasks' list.
		 */
		public Boolean checkIfStored(final ActivityInfo info) {
			if (storedTasks == null)
				Log.e(TAG, "A internal TaskHolder list is null.");
			for (final Task t : storedTasks) {
				if (t.info.packageName.equalsIgnoreCase(info.packageName))
					return true;
			}
			return false;
		}

		/**
		 * @param info
		 * @return True if storing succeeds.
		 * 
		 *         Creates Task object and stores it in the list.
		 */
		public Boolean store(final ActivityInfo info) {
			// When five tasks are held, index 0, the oldest, is removed before adding, so the
			// newest is always last. The removal happens even if the lookup below fails, leaving
			// four.
			if (storedTasks.size() > 4) {
				Log.d(TAG, "Size to high: " + storedTasks.size()
						+ ". Removing first item.");
				storedTasks.remove(0);
				Log.d(TAG, "Size now: " + storedTasks.size());
			}
			ApplicationInfo newinfo = null;
			try {
				// An unknown package is logged, and store returns false.
				newinfo = pm.getApplicationInfo(info.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (newinfo == null) {
				Log.d(TAG, "Could not locate application package.");
				return false;
			} else {
				Task task = new Task(newinfo, getPreferenceMap());
				storedTasks.add(task);
				return true;
			}
		}

		/**
		 * Using stored entries builds this notification
		 * in terms of its view.
		 */
		@SuppressWarnings("deprecation")
		public void prepare() {
			// building content intent
			if (hackNeeded) {
				Intent intent = new Intent(ACTION_SELECT);
				this.contentIntent = PendingIntent.getBroadcast(getBaseContext(),
						0, intent, 0);
			}
			// building buttons with intents
			this.contentView = new RemoteViews(getBaseContext()
					.getPackageName(), R.layout.holder);
			int viewIds[] = { R.id.holder_shortcut1, R.id.holder_shortcut2,
					R.id.holder_shortcut3, R.id.holder_shortcut4,
					R.id.holder_shortcut5 };
			int separatorIds[] = { R.id.holder_stripe1, R.id.holder_stripe2,
					R.id.holder_stripe3, R.id.holder_stripe4 };
			// store keeps at most five tasks, matching the five shortcut ids. Separator i sits
			// between shortcuts i and i + 1, so only size - 1 stripes are set.
			for (int i = 0; i < storedTasks.size(); i++) {
				Task t = storedTasks.get(i);
				Drawable icon = getPackageManager()
						.getDrawable(t.info.packageName, t.info.icon, t.info);
				BitmapDrawable bDraw = icon instanceof BitmapDrawable ? (BitmapDrawable) icon : null;
				// set transparent background for package with invalid or non-bitmap icons
				if (bDraw == null) {
					bDraw = (BitmapDrawable) getPackageManager()
							.getDrawable(getPackageName(), R.drawable.transparent,
									getApplicationInfo());
				}
				// With the hack, buttons get no intents; the whole notification sends
				// ACTION_SELECT.
				if (!hackNeeded) {
					// attach proper intents to proper shortcuts
					// when the hack is not needed
					Intent intent = pm.getLaunchIntentForPackage(t.info.packageName);
					PendingIntent pIntent = null;
					if (intent != null) {
						pIntent = PendingIntent.getActivity(getBaseContext(), 0,
								intent, 0);
						// attach pending intents to proper buttons
						this.contentView.setOnClickPendingIntent(viewIds[i],
								pIntent);
					}
				}
				// BitmapDrawables does not scale at all depending on screen
				// size.
				int size = Math.round(45 * screenDensity);
				Bitmap iconBmp = Bitmap.createScaledBitmap(
						bDraw.getBitmap(), size, size, true);
				this.contentView
						.setImageViewBitmap(viewIds[i], iconBmp);
				// separate packages each with proper color
				if (i < storedTasks.size() - 1 && areStripesEnabled)
					this.contentView.setImageViewBitmap(separatorIds[i],
							stripeBmp);
			}
			// however if there is less than 5 packages, set other icons
			// transparent
			for (int i = storedTasks.size(); i < 5; i++) {
				// load tranparent icon
				BitmapDrawable bDraw = (BitmapDrawable) getPackageManager()
						.getDrawable(getPackageName(), R.drawable.transparent,
								getApplicationInfo());
				// and convert it to bitmap with proper icon size
				int size = Math.round(45 * screenDensity);
				// Unused slots up to five get the transparent icon at the same size.
				Bitmap iconBmp = Bitmap.createScaledBitmap(bDraw.getBitmap(),
						size, size, true);
				// and finally set it inside the contentView
				this.contentView
						.setImageViewBitmap(viewIds[i], iconBmp);
			}
			contentView.setImageViewBitmap(R.id.holder_bg, bgBmp);
		}

		/**
		 * Posts the notification again.
		 */ 
		public void refresh() {
			// changing some data variables forces to repost
			// a notification with the above view
			when = System.currentTimeMillis() + Long.MAX_VALUE;
			// Posting with the same id 55 replaces the shown notification.
			nm.notify(55, this);
		}

		/**
		 * Clears up memory and sets particular fields to null.
		 */
		public void free() {
			// prepare rebuilds both fields before each refresh.
			contentIntent = null;
			contentView = null;
		}
		
		public void listStoredEntries() {
			int i = 1;
			for (final Task t : storedTasks) {
				Log.d(TAG, i + ": " + t.info.packageName);
				i++;
			}
		}
		
		/**
		 * Launches task with 'position' in the list.
		 */
		public void launchTask(int position) {
			// Only positions 0 to size - 1 launch anything.
			if (position >= 0 && position <= storedTasks.size() - 1) {
				Intent i = pm.getLaunchIntentForPackage(storedTasks.get(position).info.packageName);
				// handle the status bar
				try {
					// A failure to handle the status bar is only logged; the launch still happens.
					closeBar();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				// and launch, unless the package no longer has a launcher activity
				if (i != null)
					startActivity(i);
			}
		}
	}
}
