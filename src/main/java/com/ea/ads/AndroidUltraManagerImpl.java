/*
 * Bridges a Unity game and the Ultra ad SDK through one static instance that records, per provider
 * key, which Unity GameObject and method to message and whether that provider's reward video or
 * offer wall is ready. startUltra must run first. Every other entry point does nothing or returns
 * false while the instance is null, and CleanUp sets it back to null so a later startUltra builds
 * a fresh one. Unity code registers names and pushes readiness flags. The SDK then calls the
 * listener set by StartRewardVideos, whose two implemented provider callbacks either message Unity
 * and report a start or report that nothing started. Offer walls are offered only for providers in
 * the list the SDK delivers asynchronously.
 */
package com.ea.ads;

import android.app.Activity;
import android.util.Log;

import com.ultra.sdk.UltraManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AndroidUltraManagerImpl {
	private static final String TAG = "AndroidUltraManagerImpl";
	
	private static AndroidUltraManagerImpl _instance = null;
	
	/**
	 * Starts true and turns false once the SDK reports no more offers; after that
	 * CanPlayRewardVideoFromProvider returns false for every provider until startUltra builds a
	 * new instance.
	 */
	private boolean _cpvOffers = true;
	/**
	 * Only set to true, and only when startUltra receives useRV true; otherwise every reward video
	 * check fails.
	 */
	private boolean _useRV = false;
	
	/**
	 * Off by default, so provider callbacks report a failed start until Unity calls
	 * EnableVideoPlaying(true).
	 */
	private boolean _allowVideoPlaying = false;
	
	/**
	 * Null until the SDK listener delivers the list; while it is null or empty, no provider can
	 * show an offer wall.
	 */
	private List<String> _owProviders = null;
	
	/**
	 * Its keys are the only providers the no-argument readiness checks scan, so a provider with
	 * readiness set but no registered GameObject is never found by them.
	 */
	private HashMap<String, String> _mediatorObjectNames = new HashMap<String, String>();
	private HashMap<String, String> _rvInvokeMethodNames = new HashMap<String, String>();
	private HashMap<String, String> _owInvokeMethodNames = new HashMap<String, String>();
	
	/**
	 * A provider missing from either readiness map counts as not ready.
	 */
	private HashMap<String, Boolean> _rvReadyness = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> _owReadyness = new HashMap<String, Boolean>();
	
	private String _noMoreCPVOffersName = null;
	private String _noMoreCPVOffersMethod = null;
	
	/**
	 * Reset by StartRewardVideos and set just before a provider video is triggered; while true,
	 * the empty-inventory message to Unity is suppressed.
	 */
	private boolean _videoStarted = false;
	
	private AndroidUltraManagerImpl() {}
	
	/**
	 * Only the first call with no live instance does anything; later calls are ignored even with a
	 * different key or flags. The SDK is initialised before either order is loaded.
	 */
	public static void startUltra(final Activity activiy, String ultraApplicationKey, String ultraApplicationUserId, boolean useRV, boolean useOW) {
		if (_instance == null) {
			Log.d(TAG, "ultraApplicationKey: " + ultraApplicationKey);
			Log.d(TAG, "ultraApplicationUserId: " + ultraApplicationUserId);
			Log.d(TAG, "useRV: " + useRV);
			Log.d(TAG, "useOW: " + useOW);
			
			_instance = new AndroidUltraManagerImpl();
			
			UltraManager.initUltra(activiy, ultraApplicationKey, ultraApplicationUserId);
			
			if (useRV) {
				_instance._useRV = useRV;
				UltraManager.loadUltraCPVOrder(activiy, ultraApplicationKey, ultraApplicationUserId);
			}
			if (useOW) {
				UltraManager.loadUltraOfferWallOrder(activiy, ultraApplicationKey, ultraApplicationUserId, new UltraManager.UltraOfferWallListener() {
					@Override
					public void getOfferWallProviders(List<String> providers) {
						// A list arriving after CleanUp is dropped.
						if (_instance != null) {
							_instance._owProviders = providers;
						}
					}
				});
			}
		}
	}
	
	/**
	 * Listeners already handed to the SDK stay registered, which is why each of them checks for a
	 * null instance before touching state.
	 */
	public static void CleanUp() {
        if (null != _instance) {
            _instance._owProviders = null;
            
            _instance._mediatorObjectNames.clear();
            _instance._rvInvokeMethodNames.clear();
            _instance._owInvokeMethodNames.clear();
            
            _instance._rvReadyness.clear();
            _instance._owReadyness.clear();
        }
        
        _instance = null;
	}
	
	/**
	 * Each call hands the SDK a new listener; the callbacks read the shared instance, so flags and
	 * names changed after this call still take effect.
	 */
	public static void StartRewardVideos(final Activity activiy) {
		if (_instance != null) {
			_instance._videoStarted = false;
			
			UltraManager.startUltraCPV(activiy, new UltraManager.UltraCPVListener() {
				@Override
				public void ultraNoMoreCPVOffers() {
					if (_instance == null) {
						return;
					}
					
					// Cleared before the Unity message, so later readiness checks fail even when
					// no empty-inventory callback is registered.
					_instance._cpvOffers = false;
					
					if (_instance._noMoreCPVOffersName != null &&
						_instance._noMoreCPVOffersMethod != null &&
						!_instance._videoStarted) {
						UnityPlayer.UnitySendMessage(_instance._noMoreCPVOffersName, _instance._noMoreCPVOffersMethod, "");
					}
				}
				
				@Override
				public void startUltraCPVAdColony() {
					// Reports to the SDK exactly once per call: true only after a Unity message is
					// sent, false when playing is disabled, the provider is not ready, or either
					// name is missing. For example, readiness true but no
					// RegisterPlayRewardVideoMethod gives a null method and a false report.
					if (_instance != null && _instance._allowVideoPlaying) {
						
						if (_instance._useRV && CanPlayRewardVideoFromProvider(AD_COLONY)) {
							String gameObjectName = _instance._mediatorObjectNames.get(AD_COLONY);
							String invokeMethod = _instance._rvInvokeMethodNames.get(AD_COLONY);
							
							Log.d(TAG, "Playing AdColony: " + gameObjectName + " : " + invokeMethod);
							
							if (gameObjectName != null && invokeMethod != null) {
								_instance._videoStarted = true;
								
								// The start is reported before Unity is asked to play the video.
								UltraManager.reportProviderDidStartUltraCPV(true);
								UnityPlayer.UnitySendMessage(gameObjectName, invokeMethod, "");
								return;
							}
						}
						
						UltraManager.reportProviderDidStartUltraCPV(false);
					}
					
					else {
						UltraManager.reportProviderDidStartUltraCPV(false);
					}
				}
				
				@Override
				public void startUltraCPVAarki() {}
				
				@Override
				public void startUltraCPVSSA() {
					// Same decision as the callback above, keyed by SUPERSONIC_ADS instead.
					if (_instance != null && _instance._allowVideoPlaying) {
						
						if (_instance._useRV && CanPlayRewardVideoFromProvider(SUPERSONIC_ADS)) {
							String gameObjectName = _instance._mediatorObjectNames.get(SUPERSONIC_ADS);
							String invokeMethod = _instance._rvInvokeMethodNames.get(SUPERSONIC_ADS);
							
							Log.d(TAG, "Playing SuperSonicAds: " + gameObjectName + " : " + invokeMethod);
							
							if (gameObjectName != null && invokeMethod != null) {
								_instance._videoStarted = true;
								
								UltraManager.reportProviderDidStartUltraCPV(true);
								UnityPlayer.UnitySendMessage(gameObjectName, invokeMethod, "");
								return;
							}
						}
						
						UltraManager.reportProviderDidStartUltraCPV(false);
					}
					
					else {
						UltraManager.reportProviderDidStartUltraCPV(false);
					}
				}
				
				@Override
				public void startUltraCPVFlurry() {}
				
				@Override
				public void startUltraCPVSponsorPay() {}
				
				@Override
				public void startUltraCPVTapJoy() {}
				
				@Override
				public void startUltraCPVTrialPay() {}
				
				@Override
				public void startUltraCPVVungle() {}
			});
		}
	}
	
	/**
	 * Silently does nothing unless the provider is in the SDK list, marked ready, and has both a
	 * GameObject and an offer-wall method registered.
	 */
	public static void startOfferWall(String provider) {
		if (_instance != null) {
			
			if (CanShowOfferWallFromProvider(provider)) {
				String gameObjectName = _instance._mediatorObjectNames.get(provider);
				String invokeMethod = _instance._owInvokeMethodNames.get(provider);
				
				if (gameObjectName != null && invokeMethod != null) {
					UnityPlayer.UnitySendMessage(gameObjectName, invokeMethod, "");
				}
			}
		}
	}
	
	/* Platform methods */
	
	public static void RegisterGameObject(String provider, String objectName) {
		if (_instance != null) {
			_instance._mediatorObjectNames.put(provider, objectName);
		}
	}
	
	public static void RegisterPlayRewardVideoMethod(String provider, String invokeMethod) {
		if (_instance != null) {
			_instance._rvInvokeMethodNames.put(provider, invokeMethod);
		}
	}
	
	public static void RegisterShowOfferWallMethod(String provider, String invokeMethod) {
		if (_instance != null) {
			_instance._owInvokeMethodNames.put(provider, invokeMethod);
		}
	}
	
	public static void SetRewardVideoReadyness(String provider, boolean readyness) {
		if (_instance != null) {
			_instance._rvReadyness.put(provider, readyness);
		}
	}
	
	public static void SetOfferWallReadyness(String provider, boolean readyness) {
		if (_instance != null) {
			_instance._owReadyness.put(provider, readyness);
		}
	}
	
	public static boolean CanShowOfferWallFromProvider(String provider) {
		boolean canShow = false;
		
		// Example: with the SDK list holding only "Tapjoy" and that provider marked ready,
		// "Tapjoy" gives true; a listed provider that never had SetOfferWallReadyness called gives
		// false.
		if ((_instance != null) && (_instance._owProviders != null) && (_instance._owProviders.size() > 0)) {
			if (_instance._owProviders.contains(provider)) {
				Boolean doCan = _instance._owReadyness.get(provider);
				
				if (doCan != null) {
					canShow = doCan.booleanValue();
				}
			}
		}
		
		return canShow;
	}
	
	/**
	 * Returns on the first provider that can show; the iteration order of the HashMap decides
	 * which one that is.
	 */
	public static boolean CanShowOfferWallFromProvider() {
		if (_instance != null) {
			Iterator<String> iterator = _instance._mediatorObjectNames.keySet().iterator();
			
			while (iterator.hasNext()) {
				boolean canShow = CanShowOfferWallFromProvider(iterator.next());
				
				if (canShow) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean CanPlayRewardVideoFromProvider(String provider) {
		boolean canPlay = false;
		
		if (_instance != null) {
			// Both the offer-exhaustion flag and the startUltra reward video option gate every
			// provider before its own readiness is consulted.
			if (_instance._cpvOffers && _instance._useRV) {
				Boolean doCanPlay = _instance._rvReadyness.get(provider);
			
				if (doCanPlay != null) {
					canPlay = doCanPlay.booleanValue();
				}
			}
		}
		
		return canPlay;
	}
	
	public static boolean CanPlayRewardVideoFromProvider() {
		if (_instance != null) {
			Iterator<String> iterator = _instance._mediatorObjectNames.keySet().iterator();
			
			while (iterator.hasNext()) {
				boolean canPlay = CanPlayRewardVideoFromProvider(iterator.next());
				
				if (canPlay) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Any exception thrown while reporting to the SDK is logged and swallowed, so the call never
	 * fails toward Unity.
	 */
	public static void ReportRewardVideoImpression(final Activity activity, String provider, boolean watched) {
		if (_instance != null) {
			try {
				UltraManager.reportProviderDidStartUltraCPV(watched);
			} catch (Exception e) {
				Log.d(TAG, "Caught an exception: " + e.getLocalizedMessage());
			}
		}
	}
	
	public static void ReportOfferWallImpression(final Activity activity, String provider) {
		if (_instance != null) {
			UltraManager.reportUltraOfferWallImpression(activity, provider);
		}
	}
	
	/**
	 * Provider keys for all maps; Unity must pass exactly these strings, since HashMap lookups are
	 * case-sensitive.
	 */
	public static final String TAPJOY = "Tapjoy";
	public static final String SPONSOR_PAY = "SponsorPay";
	public static final String TRIAL_PAY = "TrialPay";
	public static final String AD_COLONY = "AdColony";
	public static final String FLURRY = "Flurry";
	public static final String VUNGLE = "Vungle";
	public static final String MATOMY = "Matomy";
	public static final String TOKEN_ADS = "TokenAds";
	public static final String AARKI = "Aarki";
	public static final String RADIUM_ONE = "RadiumOne";
	public static final String PAYMENT_WALL = "PaymentWall";
	public static final String NATIVE_X = "NativeX";
	public static final String SUPERSONIC_ADS = "SupersonicAds";
	
	public static void EnableVideoPlaying(boolean enable) {
		if (_instance != null) {
			_instance._allowVideoPlaying = enable;
		}
	}
	
	/**
	 * Only consulted when the SDK reports empty inventory; a report that came before registration
	 * is not replayed.
	 */
	public static void SetEmptyInventoryCallback(String objName, String method) {
		if (_instance != null) {
			_instance._noMoreCPVOffersName = objName;
			_instance._noMoreCPVOffersMethod = method;
		}
	}
	
}
