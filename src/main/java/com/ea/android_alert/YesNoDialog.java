/*
 * Shows a two-button dialog and reports the choice to Unity as "Yes" or "No" through one static
 * callback target. RegisterLocalNotificationCallback must be called before each Show. The target
 * is shared by all dialogs and cleared on the first click, so a second dialog, or a Show without a
 * new registration, sends nothing.
 */
package com.ea.android_alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class YesNoDialog
{
	private static String	applicationGameObjectName	= null;
	private static String	applicationHandlerFunction	= null;

	public static void RegisterLocalNotificationCallback(String LocalNotificationCallbackObject, String LocalNotificationCallbackFunction)
	{
		applicationGameObjectName = LocalNotificationCallbackObject;
		applicationHandlerFunction = LocalNotificationCallbackFunction;
	}

	public static void Show(final Activity activity, String message, String yesString, String noString)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (applicationGameObjectName != null && applicationHandlerFunction != null)
				{
					// Both buttons share this listener, and only the button id tells them apart;
					// any other id sends nothing but still clears the target.
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, "Yes");
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, "No");
							break;
					}
				}

				// The callback is used only once
				applicationGameObjectName = null;
				applicationHandlerFunction = null;
			}
		};

		AlertDialog.Builder builder = null;
		// The Builder constructor that takes a theme exists only from API 11, so older devices get
		// the default theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			builder = new AlertDialog.Builder(activity);
		}
		else
		{
			builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		}
		
		// Cancelling the dialog without pressing a button does not call the click listener, so the
		// registered target stays set.
		builder.setMessage(message).setPositiveButton(yesString, dialogClickListener).setNegativeButton(noString, dialogClickListener).show();
	}
}
