/*
 * Tests the Facebook request dialog bridge with no network: setUp opens an active session from an
 * access token, each test shows the dialog, reaches its WebView through WebDialog's non-public
 * getWebView, and hands the WebView's client what the server would send, either a redirect URL or
 * a load error. Messages to Unity are read from log tag "Unity".
 */
package com.ea.facebook_native;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FacebookDialogTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Expires one hour (3600000 ms) from now and was refreshed now, so the session opens as
		// valid.
		AccessToken token = AccessToken.createFromExistingAccessToken("token", new Date(System.currentTimeMillis() + 3600000L),
				new Date(), AccessTokenSource.CLIENT_TOKEN, List.of("basic_info"));
		Session.openActiveSessionWithAccessToken(activity, token, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// RegisterFacebookCallback is static, so the registration is reset for
		// nothingIsSentWithoutRegistration and any later test.
		FacebookDialog.RegisterFacebookCallback(null, null);
	}

	/** Shows the requests dialog and returns what its WebView's client would be told by the server. */
	private WebView sendRequest() throws Exception {
		FacebookDialog.SendRequestDialog(activity, "Title", "Play with me", "456", "data");
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		// getWebView is not public, hence reflection and setAccessible.
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		return (WebView) getWebView.invoke(dialog);
	}

	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	private static List<String> unityMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void aSentRequestReachesUnity() throws Exception {
		FacebookDialog.RegisterFacebookCallback("Social", "OnRequest");
		WebView webView = sendRequest();
		// to%5B0%5D decodes to to[0], so there is one recipient, 456; the message is "sent:" plus
		// request id 123, then ";" and each recipient followed by a comma.
		client(webView).shouldOverrideUrlLoading(webView, "fbconnect://success?request=123&to%5B0%5D=456");
		assertEquals(List.of("Social.OnRequest(sent:123;456,)"), unityMessages());
	}

	@Test
	public void cancelAndErrorAreReported() throws Exception {
		FacebookDialog.RegisterFacebookCallback("Social", "OnRequest");
		WebView cancelled = sendRequest();
		client(cancelled).shouldOverrideUrlLoading(cancelled, "fbconnect://cancel");
		WebView failed = sendRequest();
		client(failed).onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "no network", "https://m.facebook.com/");
		assertEquals(List.of("Social.OnRequest(request_cancelled)", "Social.OnRequest(network_error)"), unityMessages());
	}

	@Test
	public void nothingIsSentWithoutRegistration() throws Exception {
		WebView webView = sendRequest();
		client(webView).shouldOverrideUrlLoading(webView, "fbconnect://success?request=123&to%5B0%5D=456");
		assertEquals(List.of(), unityMessages());
	}
}
