/*
 * Plain stand-in for the Ultra ad mediation SDK (an ad service, not served by any registry): only
 * the members AndroidUltraManagerImpl calls. The provider orders that the ad server would send are
 * settings: the system properties ultra.cpvOrder and ultra.offerWallOrder, provider names
 * comma-separated, empty when unset. As from the ad server, the offer wall order reaches its
 * listener later, on the main thread. Each call is logged under tag "Ultra".
 */
package com.ultra.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UltraManager {
	private static final String TAG = "Ultra";

	public interface UltraOfferWallListener {
		void getOfferWallProviders(List<String> providers);
	}

	public interface UltraCPVListener {
		void ultraNoMoreCPVOffers();
		void startUltraCPVAdColony();
		void startUltraCPVAarki();
		void startUltraCPVSSA();
		void startUltraCPVFlurry();
		void startUltraCPVSponsorPay();
		void startUltraCPVTapJoy();
		void startUltraCPVTrialPay();
		void startUltraCPVVungle();
	}

	// the running CPV round: its listener, its provider order and the provider asked last
	private static UltraCPVListener cpvListener = null;
	private static List<String> cpvOrder = null;
	private static int cpvIndex = -1;

	public static void initUltra(Activity activity, String applicationKey, String applicationUserId) {
		Log.i(TAG, "initUltra " + applicationKey + " " + applicationUserId);
	}

	public static void loadUltraCPVOrder(Activity activity, String applicationKey, String applicationUserId) {
		Log.i(TAG, "loadUltraCPVOrder " + order("ultra.cpvOrder"));
	}

	public static void loadUltraOfferWallOrder(Activity activity, String applicationKey, String applicationUserId, final UltraOfferWallListener listener) {
		final List<String> providers = order("ultra.offerWallOrder");
		Log.i(TAG, "loadUltraOfferWallOrder " + providers);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.getOfferWallProviders(providers);
			}
		});
	}

	public static void startUltraCPV(Activity activity, UltraCPVListener listener) {
		Log.i(TAG, "startUltraCPV");
		cpvListener = listener;
		cpvOrder = order("ultra.cpvOrder");
		cpvIndex = -1;
		startNextProvider();
	}

	public static void reportProviderDidStartUltraCPV(boolean started) {
		Log.i(TAG, "reportProviderDidStartUltraCPV " + started);
		if (cpvListener != null) {
			if (started) {
				cpvListener = null;
			} else {
				startNextProvider();
			}
		}
	}

	public static void reportUltraOfferWallImpression(Activity activity, String provider) {
		Log.i(TAG, "reportUltraOfferWallImpression " + provider);
	}

	private static void startNextProvider() {
		UltraCPVListener listener = cpvListener;
		cpvIndex++;
		if (cpvIndex >= cpvOrder.size()) {
			cpvListener = null;
			listener.ultraNoMoreCPVOffers();
			return;
		}
		String provider = cpvOrder.get(cpvIndex);
		Log.i(TAG, "start " + provider);
		if (provider.equals("AdColony")) {
			listener.startUltraCPVAdColony();
		} else if (provider.equals("Aarki")) {
			listener.startUltraCPVAarki();
		} else if (provider.equals("SupersonicAds")) {
			listener.startUltraCPVSSA();
		} else if (provider.equals("Flurry")) {
			listener.startUltraCPVFlurry();
		} else if (provider.equals("SponsorPay")) {
			listener.startUltraCPVSponsorPay();
		} else if (provider.equals("Tapjoy")) {
			listener.startUltraCPVTapJoy();
		} else if (provider.equals("TrialPay")) {
			listener.startUltraCPVTrialPay();
		} else if (provider.equals("Vungle")) {
			listener.startUltraCPVVungle();
		} else {
			startNextProvider();
		}
	}

	private static List<String> order(String setting) {
		List<String> providers = new ArrayList<String>();
		for (String provider : System.getProperty(setting, "").split(",")) {
			if (provider.trim().length() > 0) {
				providers.add(provider.trim());
			}
		}
		return providers;
	}
}
