package com.ea;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.ea.ads.AndroidUltraManagerImpl;
import com.ea.android_alert.NativeAlert;
import com.ea.android_alert.YesNoDialog;
import com.ea.facebook_native.FacebookDialog;
import com.ea.hockeyapp_bridge.HockeyAppImpl;
import com.ea.local_notification_scheduler.LocalNotificationScheduler;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayerActivity;

import net.hockeyapp.android.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The example: does Unity's part under Robolectric, calling the plug-in's static entry points as
 * the game's scripts would, and prints every message that reaches Unity. It asserts nothing; run it
 * with: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	@Test
	public void runEveryArea() throws Exception {
		// setup() takes the activity through create, start and resume, so the plug-in calls below
		// see a resumed game activity.
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// what a device has: the game's running task and media for the default sound
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, UnityPlayerActivity.class);
		// Robolectric's ActivityManager reports no running tasks until some are set. Here the
		// game's activity is on top of the only task.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Robolectric's MediaPlayer refuses a data source it has no media info for. This gives
		// every source 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		// local notifications: one scheduled, its alarm fired while the game runs
		LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocalNotification");
		// The last argument 0 asks for an automatic id. With nothing stored the first one is 50,
		// as the scheduler test shows.
		int id = LocalNotificationScheduler.ScheduleLocalNotification(activity, 5, "Game", "Come back!", "Ticker", "", 0);
		System.out.println("scheduled notification " + id + ", pending: " + LocalNotificationScheduler.GetNotificationCount(activity));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// This fires the one armed alarm at once instead of waiting the 5 seconds.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// The alarm's delivery work is posted to the main looper and runs only when the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();

		// dialogs: an alert answered with OK, a yes/no dialog answered with Yes
		NativeAlert.Show(activity, "Hello", "A native alert", "Menu", "OnAlert", "ok");
		// click() always answers the latest dialog, so each click must come before the next Show.
		click(DialogInterface.BUTTON_POSITIVE);
		// One answer uses up the registration, so register again before every yes/no dialog.
		YesNoDialog.RegisterLocalNotificationCallback("Menu", "OnAnswer");
		YesNoDialog.Show(activity, "Play again?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);

		// Facebook: a request sent from a session opened with an access token, answered with the
		// redirect that Facebook's server sends
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("token",
				new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.CLIENT_TOKEN, null), null);
		// Without a registered callback the request's outcome sends nothing to Unity.
		FacebookDialog.RegisterFacebookCallback("Social", "OnRequest");
		FacebookDialog.SendRequestDialog(activity, "Game", "Play with me", "456", "data");
		// getWebView is not public on WebDialog, so it is reached by reflection. The dialog is the
		// latest one, so this must follow SendRequestDialog.
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		WebView webView = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
		// "%5B0%5D" is the URL encoding of "[0]", so the request went to recipient 456. Unity gets
		// "sent:123;456,".
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success?request=123&to%5B0%5D=456");

		// HockeyApp: feedback and usage
		HockeyAppImpl.ShowFeedBackActivity(activity, "0123456789abcdef0123456789abcdef");
		// Robolectric records the feedback activity's intent instead of starting it.
		System.out.println("HockeyApp started " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		HockeyAppImpl.TrackUsage(activity, true);
		// This is real time between start and stop. The usage time is read in whole seconds.
		Thread.sleep(1000);
		HockeyAppImpl.TrackUsage(activity, false);
		System.out.println("HockeyApp usage time: " + Tracking.getUsageTime(activity) + " s");

		// ads: the ad server's provider orders as settings, a reward video round and an offer wall
		System.setProperty("ultra.cpvOrder", "AdColony,SupersonicAds");
		System.setProperty("ultra.offerWallOrder", "Tapjoy");
		AndroidUltraManagerImpl.startUltra(activity, "key", "user", true, true);
		// The offer wall order is posted to the main looper. A provider is listed only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		AndroidUltraManagerImpl.RegisterGameObject("SupersonicAds", "Ads");
		AndroidUltraManagerImpl.RegisterPlayRewardVideoMethod("SupersonicAds", "PlayVideo");
		AndroidUltraManagerImpl.SetRewardVideoReadyness("SupersonicAds", true);
		AndroidUltraManagerImpl.EnableVideoPlaying(true);
		AndroidUltraManagerImpl.StartRewardVideos(activity);
		AndroidUltraManagerImpl.RegisterGameObject("Tapjoy", "Ads");
		AndroidUltraManagerImpl.RegisterShowOfferWallMethod("Tapjoy", "ShowOfferWall");
		AndroidUltraManagerImpl.SetOfferWallReadyness("Tapjoy", true);
		AndroidUltraManagerImpl.startOfferWall("Tapjoy");
		// After CleanUp every entry point does nothing until the next startUltra.
		AndroidUltraManagerImpl.CleanUp();

		// Every message the plug-in sends to Unity is logged under the tag "Unity".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity got: " + item.msg);
		}
	}

	private static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Work the button's handler posts runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
