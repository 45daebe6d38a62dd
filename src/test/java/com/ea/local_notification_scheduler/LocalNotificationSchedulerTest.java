/*
 * Tests the local notification scheduler through its static entry points, checking the stored
 * list, the scheduled alarms and the posted notifications. Scheduling keeps the stored list sorted
 * by fire time and arms one alarm, for its earliest entry; firing it posts a notification after
 * ActivityPaused, or sends JSON to Unity after ActivityResumed with a callback registered, and
 * then re-arms for what is left. The registered callback and the paused or resumed state outlive a
 * test, so tearDown resets both.
 */
package com.ea.local_notification_scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.ea.game.pegglex_row.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
	private UnityPlayerActivity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// what a device always has: the game's task and media for the default sound
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, UnityPlayerActivity.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Every media source reports 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		LocalNotificationScheduler.RegisterLocalNotificationCallback(null, null);
		LocalNotificationScheduler.ActivityResumed();
	}

	private int schedule(int seconds, String subtitle, int requestedId) {
		// A requested id of 0 lets the scheduler pick one.
		return LocalNotificationScheduler.ScheduleLocalNotification(activity, seconds, "Title", subtitle, "Ticker", "", requestedId);
	}

	private void fireAlarm() {
		// Fires the earliest alarm, then idles the main looper so delivery work posted there has
		// run.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<LocalNotificationData> stored() {
		return LocalNotificationScheduler.LoadNotificationsFromPersistence(activity);
	}

	@Test
	public void scheduleKeepsFireTimeOrderAndArmsTheEarliest() {
		// Automatic ids start at 50 here and count up; the entry firing in 60 s goes first in the
		// list though scheduled second, and the single alarm is set for it.
		assertEquals(50, schedule(600, "later", 0));
		assertEquals(51, schedule(60, "sooner", 0));

		List<LocalNotificationData> list = stored();
		assertEquals("sooner", list.get(0).subtitle);
		assertEquals("later", list.get(1).subtitle);
		assertTrue(list.get(0).activityComponentInfo.contains(UnityPlayerActivity.class.getName()));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(list.get(0).epochTimeMS, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void emptyTextsAreRefused() {
		// An empty title, a null subtitle or an empty ticker each give -1, and nothing is stored
		// or armed.
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "", "s", "t", "", 0));
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "t", null, "t", "", 0));
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "t", "s", "", "", 0));
		assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void automaticIdsFollowTheLargestStoredId() {
		// The next automatic id is the largest stored id plus one: 70 stored, so 71.
		assertEquals(70, schedule(60, "requested", 70));
		assertEquals(71, schedule(60, "automatic", 0));
	}

	@Test
	public void deliveryInTheBackgroundPostsTheNotificationAndRearms() {
		// Paused, so delivery posts a notification; the entry at 1 s fires, leaving the one at 600
		// s stored and armed.
		LocalNotificationScheduler.ActivityPaused();
		int first = schedule(1, "first", 0);
		schedule(600, "second", 0);

		fireAlarm();

		Notification posted = shadowOf(notifications).getNotification(first);
		assertEquals("Title", shadowOf(posted).getContentTitle());
		assertEquals("first", shadowOf(posted).getContentText());
		assertEquals("Ticker", posted.tickerText);
		// At the default density the 24x24 icon is used; the next test expects the 72x72 one at
		// xxhdpi.
		assertEquals(R.drawable.notification_icon_24x24, posted.getSmallIcon().getResId());
		assertEquals(1, LocalNotificationScheduler.GetNotificationCount(activity));
		assertEquals(stored().get(0).epochTimeMS, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void theSmallIconFollowsTheDensity() {
		LocalNotificationScheduler.ActivityPaused();
		int id = schedule(1, "first", 0);
		fireAlarm();
		assertEquals(R.drawable.notification_icon_72x72, shadowOf(notifications).getNotification(id).getSmallIcon().getResId());
	}

	@Test
	public void deliveryInTheForegroundGoesToUnity() {
		// Resumed with a callback registered, delivery sends the subtitle as userData and the
		// requested id 7 as category instead of posting, and with the list then empty no alarm is
		// left.
		LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocalNotification");
		LocalNotificationScheduler.ActivityResumed();
		schedule(1, "hello", 7);

		fireAlarm();

		assertEquals("Notifications.OnLocalNotification({\"userData\":\"hello\",\"category\":7})",
				ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void cancelByOriginalIdAndByZero() {
		schedule(60, "auto", 0);
		schedule(120, "auto", 0);
		schedule(30, "requested", 7);

		// Cancelling 7 removes the requested entry and returns 1, moving the alarm to the 60 s
		// entry; cancelling 0 then removes the two automatic entries and returns 2.
		assertEquals(1, LocalNotificationScheduler.CancelNotification(activity, 7));
		assertEquals(2, LocalNotificationScheduler.GetNotificationCount(activity));
		assertEquals(stored().get(0).epochTimeMS, alarms.peekNextScheduledAlarm().triggerAtTime);

		assertEquals(2, LocalNotificationScheduler.CancelNotification(activity, 0));
		assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void cancelAllAndClearReceived() {
		LocalNotificationScheduler.ActivityPaused();
		schedule(1, "shown", 0);
		schedule(60, "pending", 0);
		fireAlarm();
		assertEquals(1, shadowOf(notifications).size());

		// Clearing removes the posted notification but keeps the pending entry; cancelling all
		// then empties the list and the alarm.
		LocalNotificationScheduler.ClearReceivedNotifications(activity);
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(1, LocalNotificationScheduler.GetNotificationCount(activity));

		LocalNotificationScheduler.CancelAllNotifications(activity);
		assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void queriesReadTheStoredList() {
		// With nothing stored, the next message is null and the last time for category 0 is 0.
		assertNull(LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
		assertEquals(0, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 0));

		schedule(60, "auto soon", 0);
		schedule(600, "auto late", 0);
		schedule(30, "requested", 7);

		List<LocalNotificationData> list = stored();
		// Sorted, the list is requested (30 s), auto soon (60 s), auto late (600 s): the next
		// message is the earliest subtitle, category 0 holds the automatic entries so its last
		// time is the 600 s one, and category 7 is the requested entry.
		assertEquals("requested", LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
		assertEquals(3, LocalNotificationScheduler.GetNotificationCount(activity));
		assertEquals(list.get(2).epochTimeMS, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 0));
		assertEquals(list.get(0).epochTimeMS, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 7));
		assertTrue(list.get(2).epochTimeMS > list.get(0).epochTimeMS);
	}
}
