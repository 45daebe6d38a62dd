/*
 * Stand-in for the Unity engine's UnityPlayer (Unity is not served by any registry): only the
 * member the plug-in calls. Each message meant for the game's scripts is logged under tag "Unity",
 * so it can be seen and checked.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	/**
	 * Unlike Unity, this only logs; no script receives the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
