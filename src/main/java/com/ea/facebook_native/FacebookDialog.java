/*
 * Shows a Facebook app-request web dialog and reports how it ended to a Unity object by message.
 * RegisterFacebookCallback stores the target object and handler names in static fields that the
 * completion listener reads later, so it must run before a dialog finishes; if either name is
 * null, the outcome is dropped. The listener sends "request_cancelled", "network_error", or
 * "sent:<id>;" followed by the other returned values.
 */
package com.ea.facebook_native;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

public class FacebookDialog {
	public static void RegisterFacebookCallback(String gameObjectName, String handlerFunctionName) {
		applicationGameObjectName = gameObjectName;
		applicationHandlerFunction = handlerFunctionName;
	}	

	public static void SendRequestDialog(Activity context, String title, String message, String to_id, String data) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("title", title);
		params.putString("data", data);
		params.putString("suggestions", to_id);
		// The dialog uses whatever session Session.getActiveSession() returns, so the login state
		// must be set up elsewhere before this call.
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Both names are needed by UnitySendMessage, so an unregistered callback
						// silently discards the result.
						if( applicationGameObjectName!=null && applicationHandlerFunction !=null ) {
							if (error != null) {
								if (error instanceof FacebookOperationCanceledException) {
									UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, "request_cancelled");
								} else {
									UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, "network_error");
								}
							} else {
								final String requestId = values.getString("request");
								if (requestId != null) {
									StringBuilder strBuilder = new StringBuilder();
									strBuilder.append("sent:").append(requestId).append(";");
									
									// Every value except the request id is appended with a
									// trailing comma in key iteration order, e.g. request "123"
									// plus one recipient "a" yields "sent:123;a,".
									for(String key: values.keySet()) {
										if( !key.equals("request") ) {
											strBuilder.append( values.getString(key) ).append(",");
										}
									}
									UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, strBuilder.toString());
								} else {
									// A completion with no error and no request id is reported the
									// same way as an explicit cancel.
									UnityPlayer.UnitySendMessage(applicationGameObjectName, applicationHandlerFunction, "request_cancelled");
								}
							}
						}
					}
				}).build();
		// show the dialog
		requestsDialog.show();
	}

	public static String applicationGameObjectName;
	public static String applicationHandlerFunction;
}
