/*
 * Tests the two alert bridges: each test shows a dialog from the activity, clicks a button on the
 * latest AlertDialog and reads what reached Unity back from log tag "Unity", written as
 * GameObject.Method(argument).
 */
package com.ea.android_alert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so anything the click posted has run before messages are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> unityMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void nativeAlertOkSendsTheRegisteredMessage() {
		NativeAlert.Show(activity, "Title", "Message", "Menu", "OnAlert", "param");

		// The title and message given to Show appear on the dialog itself.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(alert).getTitle());
		assertEquals("Message", shadowOf(alert).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Menu.OnAlert(param)"), unityMessages());
	}

	@Test
	public void nativeAlertWithoutGameObjectSendsNothing() {
		// An empty game object name means the OK click sends nothing.
		NativeAlert.Show(activity, "Title", "Message", "", "OnAlert", "param");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void yesNoDialogAnswersOncePerRegistration() {
		YesNoDialog.RegisterLocalNotificationCallback("Menu", "OnAnswer");
		YesNoDialog.Show(activity, "Quit?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);

		// Each registration serves one answer, whose argument is the button's label: the first Yes
		// is sent, the No needs this second registration, and the third dialog, shown without one,
		// sends nothing.
		YesNoDialog.RegisterLocalNotificationCallback("Menu", "OnAnswer");
		YesNoDialog.Show(activity, "Quit?", "Yes", "No");
		click(DialogInterface.BUTTON_NEGATIVE);

		YesNoDialog.Show(activity, "Quit?", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(List.of("Menu.OnAnswer(Yes)", "Menu.OnAnswer(No)"), unityMessages());
	}
}
