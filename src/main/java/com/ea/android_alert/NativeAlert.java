/*
 * Shows a one-button native alert and, when the button is tapped, sends a Unity message to a
 * GameObject and method chosen by the caller. Show creates a new NativeAlert for each call, so
 * each dialog's button listener reads its own target fields. The two-argument ShowDialog labels
 * the button "OK".
 */
package com.ea.android_alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class NativeAlert
{
    public static void Show(Activity activity, String title, String message, String gameObject, String method, String param)
    {
        NativeAlert	dialog	= new NativeAlert();

        dialog.applicationGameObjectName = gameObject;
        dialog.applicationHandlerFunction = method;
        dialog.applicationHandlerParam = param;

        dialog.ShowDialog(activity, title, message);
    }

    protected void ShowDialog(Activity activity, String title, String message)
    {
    	this.ShowDialog(activity, title, message, "OK");
    }

    protected void ShowDialog(Activity activity, String title, String message, String buttonTitle)
    {
        AlertDialog.Builder alertBuilder;
        // The Builder constructor that takes a theme exists only from API 11, so older devices get
        // the default theme.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	alertBuilder = new AlertDialog.Builder(activity);
        }
        else
        {
        	alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        }
        final AlertDialog alert = alertBuilder.create();

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With no object or method name the tap only closes the dialog; the parameter is
                // sent as given, even if empty.
                if(applicationGameObjectName != null && applicationGameObjectName.length() > 0
                   && applicationHandlerFunction != null && applicationHandlerFunction.length() > 0)
                {
            		UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, applicationHandlerParam);
                }
            }
        }); 

        // Resource id 0 names no drawable, so the dialog shows no icon.
        alert.setIcon(0);
        alert.show();
    }
    
    /**
     * Show overwrites all three fields before the dialog exists, so these defaults only matter
     * when ShowDialog is called directly.
     */
    public String applicationGameObjectName = null;
    public String applicationHandlerFunction = null;
    public String applicationHandlerParam = "";
}
