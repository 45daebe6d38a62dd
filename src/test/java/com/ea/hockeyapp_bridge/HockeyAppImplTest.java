/*
 * Tests the HockeyApp bridge against the HockeyApp SDK under Robolectric. Work handed to AsyncTask
 * is captured in heldTasks and never run, and the default uncaught exception handler is saved in
 * setUp and put back in tearDown, so a handler set during a test does not outlast it.
 */
package com.ea.hockeyapp_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.Tracking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppImplTest {
	private static final String APP_ID = "0123456789abcdef0123456789abcdef";

	private UnityPlayerActivity activity;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Never run: its size counts the tasks queued so far.
	 */
	private final List<Runnable> heldTasks = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// holds the SDK's network tasks, so nothing leaves the machine
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		// Removes the executor override set in setUp.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void trackUsageRecordsTheTimeBetweenStartAndStop() throws InterruptedException {
		HockeyAppImpl.TrackUsage(activity, true);
		// Slightly over one second, so the stored usage time, checked in whole seconds, reaches at
		// least 1.
		Thread.sleep(1100);
		HockeyAppImpl.TrackUsage(activity, false);
		assertTrue(Tracking.getUsageTime(activity) >= 1);
	}

	@Test
	public void feedbackStartsTheFeedbackActivityForTheApp() {
		HockeyAppImpl.ShowFeedBackActivity(activity, APP_ID);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
		// The intent's url extra carries the app id passed in.
		assertTrue(started.getStringExtra("url").contains(APP_ID));
	}

	@Test
	public void crashCheckShowsTheDialogOnlyForAStoredStackTrace() throws Exception {
		HockeyAppImpl.CheckForCrashes(activity, APP_ID);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The first check, with no such file, shows no dialog; a file ending in .stacktrace in the
		// app's files directory is what makes the second one show "Crash Data".
		FileWriter trace = new FileWriter(new File(activity.getFilesDir(), "4b2a4c9e-0000-4000-8000-000000000001.stacktrace"));
		trace.write("java.lang.RuntimeException: crash\n");
		trace.close();
		HockeyAppImpl.CheckForCrashes(activity, APP_ID);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Crash Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void updateCheckIsQueuedAndABadAppIdIsRefused() {
		HockeyAppImpl.CheckForUpdates(activity, APP_ID);
		// The update check is queued as one task, not run; an id in the wrong form is refused with
		// IllegalArgumentException.
		assertEquals(1, heldTasks.size());
		assertThrows(IllegalArgumentException.class, () -> HockeyAppImpl.CheckForCrashes(activity, "not-an-app-id"));
	}
}
