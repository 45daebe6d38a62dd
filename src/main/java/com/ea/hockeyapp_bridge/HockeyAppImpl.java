/*
 * Thin static entry points that hand an activity and app identifier straight to the HockeyApp SDK
 * managers for update checks, crash reporting, feedback and usage tracking.
 */
package com.ea.hockeyapp_bridge;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppImpl {
    public static void CheckForUpdates(Activity activity, String appIdentifier) {
        UpdateManager.register(activity, appIdentifier);
    }

    public static void CheckForCrashes(Activity activity, String appIdentifier) {
        CrashManager.register(activity, appIdentifier);
    }

    public static void ShowFeedBackActivity(Activity activity, String appIdentifier) {
        // Registers with the identifier and then opens the feedback screen, in that order, on
        // every call.
        FeedbackManager.register(activity, appIdentifier);
        FeedbackManager.showFeedbackActivity(activity);
    }

    public static void TrackUsage(Activity activity, boolean start) {
        if (start) {
            Tracking.startUsage(activity);
        } else {
            Tracking.stopUsage(activity);
        }
    }
}
