/*
 * Handles the one scheduled alarm broadcast by delivering the earliest persisted notification and
 * then re-arming the alarm for the next one. onReceive loads the queue, takes element 0, and
 * either sends it as JSON to the registered Unity handler when the activity is flagged as running,
 * or posts it to the status bar through PostLocalNotification. The delivered entry is removed and
 * the queue saved before the next alarm is set, so each alarm consumes one entry.
 */
package com.ea.local_notification_scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

	/**
	 * Serialized by Gson for the Unity handler: userData carries the subtitle and category carries
	 * originalId, giving a message such as {"userData":"...","category":0}.
	 */
	private class ReturnData {
		public String userData;
		public int category;
	}

	private static final String TAG = "LocalNotificationAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ArrayList<LocalNotificationData> notifications = LocalNotificationScheduler
					.LoadNotificationsFromPersistence(context);

			// An alarm that finds an empty queue, for example after everything was cancelled, is
			// logged and ignored, and no further alarm is set.
			if (notifications.size() == 0) {
				Log.e(TAG,
						"At time of alarm, there were no persisted notifications.  Aborting operation.");
			} else {
				boolean handlerRegistered = true;
				if (LocalNotificationScheduler.applicationGameObjectName == null || LocalNotificationScheduler.applicationHandlerFunction == null) {
					handlerRegistered = false;
					Log.e(TAG, "Application local notification handler was never setup.  Call LocalNotificationScheduler.RegisterLocalNotificationCallback() before using");
				}

				// if we are running in the foreground, send the data to it instead of posting to the notification bar
				if (LocalNotificationScheduler.IsActivityRunning() && handlerRegistered) {
					Log.d(TAG, "App is running, sending message to handler");

					// build the JSON Message
					ReturnData returnData = new ReturnData();
					// Only the head of the queue is delivered, so the saved list must be sorted
					// earliest first.
					returnData.userData = notifications.get(0).subtitle;
					returnData.category = notifications.get(0).originalId;
					Gson gson = new Gson();
					String messageString = gson.toJson(returnData);

					UnityPlayer.UnitySendMessage(LocalNotificationScheduler.applicationGameObjectName, LocalNotificationScheduler.applicationHandlerFunction,messageString);
				} else {
					Log.d(TAG, "App is NOT running, posting message to notification bar");
					PostLocalNotification(context, intent, notifications.get(0));
				}

				// pull the notification out of our schedule
				notifications.remove(0);
				// Saving before re-arming keeps the stored queue in step with the alarm, so the
				// next broadcast finds the following entry at index 0.
				LocalNotificationScheduler.SaveNotificationsToPersistence(context, notifications);

				if (notifications.size() == 0) {
					Log.d(TAG, "No more notifications in queue.");
				} else {
					// there are more notifications to display, set the next alarm
					LocalNotificationScheduler.SetAlarmForNotification(context, notifications.get(0));
				}
			}
		} catch (Exception e) {
			// A failure here is only printed; if it happens before the save, the entry stays
			// queued and no next alarm is set.
			e.printStackTrace();
		}
	}

	private void PostLocalNotification(Context context, Intent intent, LocalNotificationData notification) {

		Log.d(TAG, "Posting notification: " + notification.toString());

		String packageName = context.getPackageName();
		Log.d(TAG, "notification packageName: " + packageName);
		// A tap opens the package's launch activity, not the one recorded in
		// activityComponentInfo.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// create the right sized icon resources
		int smallIconResId = GetNotificationIcon(context, true);
		// The small icon takes the largest size not above the device density, and the large icon
		// takes the nearest size.
		int largeIconResId = GetNotificationIcon(context, false);
		Bitmap largeBitmapIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);

		Notification note = new NotificationCompat.Builder(context)
		.setContentTitle(notification.title)
		.setContentText(notification.subtitle)
		.setTicker(notification.tickerText)
		.setContentIntent(pendingIntent)
		.setAutoCancel(true)
		.setSmallIcon(smallIconResId)
		.setLargeIcon(largeBitmapIcon)
		.getNotification();

		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(notification.id, note);

		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Sound falls back from the default notification tone to the alarm tone and then to the
		// ringtone; if none is configured, nothing plays.
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}

		if (alert != null) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, alert);
			ringtone.play();
		}
	}

	/**
	 * For density 2.625, rounding down gives distances 1.625, 1.125 and 0.625, skips 3.0 and 4.0,
	 * and picks 48x48. Without rounding down, 3.0 is nearer at 0.375 and 72x72 is picked. Ties
	 * keep the smaller icon because the comparison is strict.
	 */
	private int GetNotificationIcon(Context context, boolean roundDown) {

		float deviceScale = context.getResources().getDisplayMetrics().density;
		float[] iconScaleLevels = { 1.0f, 1.5f, 2.0f, 3.0f, 4.0f };
		String[] notificationIcons = { "notification_icon_24x24", "notification_icon_36x36",
									   "notification_icon_48x48", "notification_icon_72x72",
									   "notification_icon_96x96", };

		// find the icon resource whose density is closest to our current device density,
		// and when rounding down, not over it
		float closestAmount = 99999.0f;
		int closestIndex = -1;
		for (int i = 0; i < iconScaleLevels.length; i++) {
			float distance;

			if (roundDown) {
				distance = deviceScale - iconScaleLevels[i];
				if (distance < 0) {
					// if the device scale is less than this icon size, skip it.
					continue;
				}
			} else {
				distance = Math.abs(deviceScale - iconScaleLevels[i]);
			}
			if (distance < closestAmount) {
				closestAmount = distance;
				closestIndex = i;
			}
		}

		// Reached only when rounding down on a density below 1.0, such as 0.75, where every level
		// is skipped; the smallest icon is then used.
		if (closestIndex == -1) {
			Log.e(TAG, "Couldn't find appropriate density level for: " + deviceScale);
			closestIndex = 0;
		}

		Log.d(TAG, "For scale: " + deviceScale + " I've chosen icon: "
		      + notificationIcons[closestIndex]);

		int iconResId = context.getResources().getIdentifier(notificationIcons[closestIndex], "drawable", context.getPackageName());
		return iconResId;
	}
}
