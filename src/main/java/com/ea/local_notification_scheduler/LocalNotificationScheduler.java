package com.ea.local_notification_scheduler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps every pending notification in one persisted list sorted by fire time and arms a single
 * alarm for its head.
 */
public class LocalNotificationScheduler {

	// this string is used to identify our code to the LogCat
	private static final String TAG = "ScheduleLocalNotification";
	public static String applicationGameObjectName;
	public static String applicationHandlerFunction;
	/**
	 * Starts true, so the app counts as foregrounded until ActivityPaused is first called.
	 */
	private static boolean isAppForegrounded = true;

	// this is the first notification ID we use, the returned ID will be >= this value
	private static final int initialNotificationID = 50;

	// this is used as the request code for the alarm so it doesn't interfere
	// with other possible uses of alarms
	private static final int requestCode = 87219;

	// call this function to schedule a localized notification to be displayed "fireTime" number of seconds from now.
	public static int ScheduleLocalNotification(Activity app,
	                                            int fireTimeSeconds,
	                                            String title,
	                                            String subtitle,
	                                            String tickerText,
	                                            String localizedIDsString,
	                                            int userRequestedNotificationID) {

		// Stays -1 when validation fails, which tells the caller nothing was scheduled.
		int setNotificationId = -1;

		// title, subtitle and tickerText must all be non-empty
		if (stringIsNullOrEmpty(title) || stringIsNullOrEmpty(subtitle) || stringIsNullOrEmpty(tickerText)) {

			Log.e(TAG, "title, subtitle, and tickerText must all be non-NULL strings");

		} else {
			ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(app);

			LocalNotificationData newNotification = new LocalNotificationData();
			newNotification.epochTimeMS = calculateNotificationTime(fireTimeSeconds);
			newNotification.title = title;
			newNotification.subtitle = subtitle;
			newNotification.tickerText = tickerText;
			newNotification.originalId = userRequestedNotificationID;
			newNotification.activityComponentInfo = whatIsCurrentActivity(app);
			Log.e(TAG, "Current activity component info: " + newNotification.activityComponentInfo);

			// A requested ID of 0 means allocate one automatically, and any other value is used
			// as-is, even if another entry already has it.
			if (userRequestedNotificationID == 0) {
				newNotification.id = getNextNotificationID(notifications);
			} else {
				newNotification.id = userRequestedNotificationID;
			}

			// store the ID we chose
			setNotificationId = newNotification.id;
			notifications.add(newNotification);

			// Always true after the add, so the else branch does not run.
			if (notifications.size() > 0) {
				Collections.sort(notifications, new Comparator<LocalNotificationData>() {
					@Override
					public int compare(LocalNotificationData left, LocalNotificationData right) {
						return left.epochTimeMS < right.epochTimeMS ? -1 : (left.epochTimeMS == right.epochTimeMS ? 0 : 1);
					}
				});

				SaveNotificationsToPersistence(app, notifications);
				// Re-arming replaces any earlier alarm, because BuildAlarmIntent always yields the
				// same PendingIntent.
				SetAlarmForNotification(app, notifications.get(0));

			} else {
				Log.e(TAG, "Had no notifications after sort, there should always be at least 1");
			}
		}
		return setNotificationId;
	}

	// clear a notification, this is something that can be done very quickly
	// and done from a single point of source.
	public static int CancelNotification(Activity app, int notificationID) {
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(app);

		if (notificationID != 0)
		{
			// cancel the notification with the user's provided notification ID
			notificationManager.cancel(notificationID);

		} else {
			// For an ID of 0, this cancels every auto-range ID from 50 up to the largest stored
			// one. The bound of 200 caps the loop, and if no stored ID reaches 50, next is 50, so
			// the range ends at 49 and nothing is cancelled.
			int highestUsedNumber = getNextNotificationID(notifications);
			// cancel all notifications created by this mechanism
			highestUsedNumber = highestUsedNumber - 1;

			if ( highestUsedNumber < 200 ) {
				Log.i(TAG, "Cancelling notifications based on highestUsedNumber: " + highestUsedNumber);

				// count from the first id we register up to and including the highest one used
				for (int cancelID = initialNotificationID; cancelID <= highestUsedNumber; cancelID++) {
					Log.i(TAG, "Cancelling notification id: " + cancelID);
					notificationManager.cancel(cancelID);
				}
			} else {
				Log.e(TAG, "highestUsedNumber was very large: " + highestUsedNumber + ", not cancelling notifications");
			}
		}

		int notificationsCancelled = 0;

		// scan the list of notifications we know about, to remove any with the given original ID
		ArrayList<LocalNotificationData> remainingNotifications = new ArrayList<LocalNotificationData>();
		for ( int i = 0; i < notifications.size(); i++ ) {

			// Matching is on originalId, so an ID of 0 removes only the auto-allocated entries,
			// whose originalId is 0.
			if ( notifications.get(i).originalId == notificationID) {
				notificationsCancelled++;
				continue;
			}
			remainingNotifications.add(notifications.get(i));
		}

		notifications = remainingNotifications;

		SaveNotificationsToPersistence(app, notifications);

		// An empty queue also needs the alarm cancelled, or the receiver would fire and only log
		// an error.
		if (notifications.size() == 0) {
			// if there are no more notifications, we don't need a alarm
			CancelAlarm(app);
		} else {
			// there are more notifications to display, reset the alarm
			SetAlarmForNotification(app, notifications.get(0));
		}

		// the number of scheduled notifications that were removed
		return notificationsCancelled;
	}

	// clear all notifications, this is something that can be done very quickly
	// and done from a single point of source.
	public static void CancelAllNotifications(Activity app) {

		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// Null tells saveNotifications to store an empty array.
		SaveNotificationsToPersistence(app, null);
		CancelAlarm(app);
	}

	// this will cancel the notifications that have already been placed into the status bar
	public static void ClearReceivedNotifications(Activity app) {

		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Returns the subtitle of the earliest pending notification, or null if none are pending.
	 */
	public static String GetNextScheduledNotificationMessage(Activity app) {
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(app);

		String nextMessage = null;
		if (notifications.size() > 0) {
			LocalNotificationData nextNotification = notifications.get(0);
			nextMessage = nextNotification.subtitle;
		}

		return nextMessage;
	}

	// find the time of last notification for a given category, returns 0 if no notifications are found 
	public static long FindLastNotificationTimeForCategory(Activity app, int notificationCategory) {
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(app);

		if (notifications.size() > 0) {

			long lastTime = 0;
			for (LocalNotificationData localNotificationData : notifications) {
				// Category 0 matches every auto-allocated ID, which is always 50 or more. Any
				// other category is matched against the stored id.
				if (notificationCategory == localNotificationData.id
						|| (notificationCategory == 0 && localNotificationData.id >= initialNotificationID)) {
					if (localNotificationData.epochTimeMS > lastTime) {
						lastTime = localNotificationData.epochTimeMS;
					}
				}
			}
			return lastTime;
		} else {
			return 0;
		}
	}

	public static int GetNotificationCount(Activity app) {
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(app);
		return notifications.size();
	}

	// used to schedule an alarm manager with the given data
	public static void SetAlarmForNotification(Context context, LocalNotificationData notification) {

		PendingIntent sender = BuildAlarmIntent(context);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock epoch time, and a past time fires right
		// away.
		am.set(AlarmManager.RTC_WAKEUP, notification.epochTimeMS, sender);
	}

	// used to create the alarm intent, the PendingIntent object is used by the system to perform
	// actions at a later time.
	private static PendingIntent BuildAlarmIntent(Context context) {

		// The target of the notification event
		Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);

		// The fixed request code and fixed target make this the same PendingIntent on every call,
		// so set and cancel act on one alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	// used to remove a scheduled alarm because there are no more notifications
	private static void CancelAlarm(Context context) {

		PendingIntent sender = BuildAlarmIntent(context);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancel alarms
		am.cancel(sender);
	}

	// find the next notification ID after the largest one stored
	private static int getNextNotificationID(ArrayList<LocalNotificationData> notifications) {

		int largestID = -1;
		for (LocalNotificationData localNotificationData : notifications) {
			if (localNotificationData.id > largestID) {
				largestID = localNotificationData.id;
			}
		}

		// This covers an empty list (-1) and stored IDs below 50. In that case the result is 50
		// itself, not the largest plus one.
		if (largestID < initialNotificationID) {
			Log.d(TAG, "No notification IDs found below " + initialNotificationID + ", setting ID to " + initialNotificationID);
			largestID = initialNotificationID;
		} else if (largestID == Integer.MAX_VALUE) {
			Log.d(TAG, "Largest ID is Integer.MAX_VALUE wrapping ID to " + initialNotificationID);
			largestID = initialNotificationID;
		} else {
			Log.d(TAG, "Largest ID is " + largestID + " setting ID to " + (largestID + 1));
			largestID = largestID + 1;
		}

		return largestID;
	}

	// this is used to calculate an epoch time the given number of seconds in the future from right now.
	private static long calculateNotificationTime(int fireTime) {
		// The 1000L forces long math, so a large seconds value cannot overflow int.
		return System.currentTimeMillis() + (fireTime * 1000L);
	}

	// this function is used to see if a string is null or empty, crufty but useful!
	public static boolean stringIsNullOrEmpty(String toCheck) {
		return toCheck == null || toCheck.isEmpty();
	}

	public static void RegisterLocalNotificationCallback(String gameObjectName, String unityHandlerFunction) {
		applicationGameObjectName = gameObjectName;
		applicationHandlerFunction = unityHandlerFunction;
	}

	public static ArrayList<LocalNotificationData> LoadNotificationsFromPersistence(Context context) {

		ArrayList<LocalNotificationData> notifications = new ArrayList<LocalNotificationData>();

		// context really has a preference object, and a way to get the notifications
		SharedPreferences prefs = getNotificationPreferences(context);
		LocalNotificationData.loadNotifications(notifications, prefs);
		return notifications;
	}

	public static void SaveNotificationsToPersistence(Context context, ArrayList<LocalNotificationData> notifications) {

		// Context really has a preference object, and a way to get the notifications
		SharedPreferences prefs = getNotificationPreferences(context);
		LocalNotificationData.saveNotifications(notifications, prefs);
	}

	private static SharedPreferences getNotificationPreferences(Context context)
	{
		// The preference file is named after the package and shared with any other code that uses
		// the same name.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static String whatIsCurrentActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is asked for. An empty list would throw at get(0).
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		String activityString = null;

		if (taskInfo != null) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			activityString = componentInfo.toString();
		}

		return activityString;
	}

	public static void ActivityResumed() {
		isAppForegrounded = true;
	}

	public static void ActivityPaused() {
		isAppForegrounded = false;
	}

	public static boolean IsActivityRunning() {
		return isAppForegrounded;
	}

}
