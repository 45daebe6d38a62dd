/*
 * Holds one scheduled notification and converts the whole queue to and from a JSON array stored
 * under a single SharedPreferences key. Loading appends parsed entries to the caller's list, and
 * saving replaces the stored string in one write.
 */
package com.ea.local_notification_scheduler;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LocalNotificationData {

	static final private String TAG = "LocalNotificationData";	
	public static final String notificationPrefsKey 	= "PeggleLocalNotificationData";

	public String title;
	public String subtitle;
	public String tickerText;
	public int id;
	public int originalId;
	public long epochTimeMS;
	public String activityComponentInfo;

	public static void loadNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs) {

		JsonParser parser = new JsonParser();
		// A missing key reads as "[]", so a fresh install loads an empty list; a stored value that
		// is not a JSON array makes getAsJsonArray throw.
		JsonArray array = parser.parse(prefs.getString(notificationPrefsKey,"[]")).getAsJsonArray();
		Gson gson = new Gson();

		for (int i = 0; i < array.size(); i++) {
			LocalNotificationData element = gson.fromJson(array.get(i), LocalNotificationData.class);
			// A null array element such as [null] yields no object and is skipped with a log line
			// instead of being added.
			if (null != element) {
				notifications.add(element);
			} else {
				Log.i(TAG,  "Found null LocalNotificationData at element " + i );
			}
		}
	}

	public static void saveNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs) {

		SharedPreferences.Editor prefsEditor = prefs.edit();
		String jsonString;

		if ( null == notifications ) {
			// if the notifications is null, that means remove them all
			jsonString = "[]";
		} else {
			// convert the notifications to JSON string
			Gson gson = new Gson();
			jsonString = gson.toJson(notifications);
		}

		// actually write the json to preferences						
		prefsEditor.putString(notificationPrefsKey, jsonString);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later load in the same process sees the new queue.
		prefsEditor.apply();
	}
	
	public String toString() {
		
		return "Notification - title " + title + " subtitle: " + subtitle + " tickerText: " + tickerText + " id: " + id + " originalId: " + originalId + " epochTimeMS: " + epochTimeMS + " ComponentInfo: " + activityComponentInfo;
	}
}
