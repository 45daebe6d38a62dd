/*
 * Drives the Unity bridge to the Ultra ad SDK through its static entry points and checks two logs:
 * messages that reached Unity, read from tag "Unity" as GameObject.Method(), and each call into
 * UltraManager, which logs under tag "Ultra". UltraManager reads its provider orders from the
 * system properties ultra.cpvOrder and ultra.offerWallOrder whenever it loads or starts, so setUp
 * sets them and tearDown calls CleanUp before clearing them. A startUltra that reaches the SDK
 * logs three lines first (init and both orders), which is why several assertions take sublists
 * from index 3.
 */
package com.ea.ads;

import static android.os.Looper.getMainLooper;
import static com.ea.ads.AndroidUltraManagerImpl.AARKI;
import static com.ea.ads.AndroidUltraManagerImpl.AD_COLONY;
import static com.ea.ads.AndroidUltraManagerImpl.SPONSOR_PAY;
import static com.ea.ads.AndroidUltraManagerImpl.SUPERSONIC_ADS;
import static com.ea.ads.AndroidUltraManagerImpl.TAPJOY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ultra.sdk.UltraManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidUltraManagerImplTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Order matters: a round asks AdColony first, and since start() registers only
		// SupersonicAds, AdColony is turned down before SupersonicAds plays.
		System.setProperty("ultra.cpvOrder", AD_COLONY + "," + SUPERSONIC_ADS);
		System.setProperty("ultra.offerWallOrder", TAPJOY);
	}

	@After
	public void tearDown() {
		AndroidUltraManagerImpl.CleanUp();
		System.clearProperty("ultra.cpvOrder");
		System.clearProperty("ultra.offerWallOrder");
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/**
	 * Brings the bridge up as a game would: start, let the main looper deliver the offer wall
	 * order, then register SupersonicAds on game object Ads with play method PlaySSA, mark it
	 * ready and name Ads.OnEmpty as the empty-inventory callback; AdColony stays unregistered.
	 */
	private void start() {
		AndroidUltraManagerImpl.startUltra(activity, "key", "user", true, true);
		// Runs the Runnable that loadUltraOfferWallOrder posted, so the bridge's listener holds
		// [Tapjoy] before anything asks about offer walls.
		shadowOf(getMainLooper()).idle();
		AndroidUltraManagerImpl.RegisterGameObject(SUPERSONIC_ADS, "Ads");
		AndroidUltraManagerImpl.RegisterPlayRewardVideoMethod(SUPERSONIC_ADS, "PlaySSA");
		AndroidUltraManagerImpl.SetRewardVideoReadyness(SUPERSONIC_ADS, true);
		AndroidUltraManagerImpl.SetEmptyInventoryCallback("Ads", "OnEmpty");
	}

	/**
	 * Calls the remaining entry points with a provider registered and ready, then requires both
	 * no-argument queries to be false; it is used before start and after CleanUp, when none of it
	 * may reach Unity or the SDK.
	 */
	private void useEveryEntryPoint() {
		AndroidUltraManagerImpl.RegisterGameObject(TAPJOY, "Ads");
		AndroidUltraManagerImpl.RegisterShowOfferWallMethod(TAPJOY, "ShowTapjoy");
		AndroidUltraManagerImpl.SetOfferWallReadyness(TAPJOY, true);
		AndroidUltraManagerImpl.EnableVideoPlaying(true);
		AndroidUltraManagerImpl.StartRewardVideos(activity);
		AndroidUltraManagerImpl.startOfferWall(TAPJOY);
		AndroidUltraManagerImpl.ReportRewardVideoImpression(activity, SUPERSONIC_ADS, true);
		AndroidUltraManagerImpl.ReportOfferWallImpression(activity, TAPJOY);
		assertFalse(AndroidUltraManagerImpl.CanShowOfferWallFromProvider());
		assertFalse(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider());
	}

	@Test
	public void nothingWorksBeforeStartOrAfterCleanUp() {
		useEveryEntryPoint();
		start();
		AndroidUltraManagerImpl.startUltra(activity, "other", "user", false, false);
		AndroidUltraManagerImpl.CleanUp();
		useEveryEntryPoint();

		assertEquals(List.of(), logs("Unity"));
		// Only the three startup lines: the calls before start, the second startUltra with another
		// key and everything after CleanUp made no SDK call.
		assertEquals(List.of("initUltra key user", "loadUltraCPVOrder [AdColony, SupersonicAds]", "loadUltraOfferWallOrder [Tapjoy]"),
				logs("Ultra"));
	}

	@Test
	public void sdkCallbacksAfterCleanUpAreDropped() {
		System.setProperty("ultra.cpvOrder", AARKI + "," + AD_COLONY + "," + SUPERSONIC_ADS);
		AndroidUltraManagerImpl.startUltra(activity, "key", "user", true, true);
		AndroidUltraManagerImpl.EnableVideoPlaying(true);
		AndroidUltraManagerImpl.SetEmptyInventoryCallback("Ads", "OnEmpty");
		AndroidUltraManagerImpl.StartRewardVideos(activity);
		AndroidUltraManagerImpl.CleanUp();
		// the offer wall order arrives, then Aarki's side reports and the round goes on
		shadowOf(getMainLooper()).idle();
		// Aarki's false report moves UltraManager on to AdColony and then SupersonicAds; three
		// false reports in all are expected, this one and one for each, and the final
		// no-more-offers callback must send nothing to Unity.
		UltraManager.reportProviderDidStartUltraCPV(false);

		assertEquals(List.of(), logs("Unity"));
		assertEquals(3, logs("Ultra").stream().filter(line -> line.equals("reportProviderDidStartUltraCPV false")).count());
	}

	@Test
	public void aRewardVideoRoundPlaysTheFirstReadyRegisteredProvider() {
		start();
		AndroidUltraManagerImpl.EnableVideoPlaying(true);
		AndroidUltraManagerImpl.StartRewardVideos(activity);

		// AdColony, asked first, has no game object and reports false; SupersonicAds is registered
		// and ready, so Unity gets Ads.PlaySSA() and a true report ends the round.
		assertEquals(List.of("Ads.PlaySSA()"), logs("Unity"));
		assertEquals(List.of("startUltraCPV", "start AdColony", "reportProviderDidStartUltraCPV false", "start SupersonicAds",
				"reportProviderDidStartUltraCPV true"), logs("Ultra").subList(3, 8));
	}

	@Test
	public void aRoundWithVideoDisabledEndsInTheEmptyInventoryCallback() {
		start();
		// EnableVideoPlaying was never called, so both providers report false and the
		// no-more-offers callback reaches Unity as Ads.OnEmpty().
		AndroidUltraManagerImpl.StartRewardVideos(activity);

		assertEquals(List.of("Ads.OnEmpty()"), logs("Unity"));
		assertEquals(2, logs("Ultra").stream().filter(line -> line.equals("reportProviderDidStartUltraCPV false")).count());
		assertFalse(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider(SUPERSONIC_ADS));
		assertFalse(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider());
	}

	@Test
	public void aReadyProviderWithoutNamesReportsFalse() {
		// Only AdColony is listed; it is marked ready but never given a game object or play
		// method, so a false report and OnEmpty are expected.
		System.setProperty("ultra.cpvOrder", AD_COLONY);
		start();
		AndroidUltraManagerImpl.SetRewardVideoReadyness(AD_COLONY, true);
		AndroidUltraManagerImpl.EnableVideoPlaying(true);
		AndroidUltraManagerImpl.StartRewardVideos(activity);

		assertTrue(logs("Ultra").contains("reportProviderDidStartUltraCPV false"));
		assertEquals(List.of("Ads.OnEmpty()"), logs("Unity"));
	}

	@Test
	public void theOfferWallShowsOnlyAListedReadyProvider() {
		start();
		for (String provider : new String[] { TAPJOY, SPONSOR_PAY }) {
			AndroidUltraManagerImpl.RegisterGameObject(provider, "Ads");
			AndroidUltraManagerImpl.RegisterShowOfferWallMethod(provider, "Show" + provider);
		}
		// Only SponsorPay is ready, but the order is [Tapjoy]: Tapjoy is turned away as not ready
		// and SponsorPay as unlisted, so nothing shows.
		AndroidUltraManagerImpl.SetOfferWallReadyness(SPONSOR_PAY, true);
		AndroidUltraManagerImpl.startOfferWall(TAPJOY);
		AndroidUltraManagerImpl.startOfferWall(SPONSOR_PAY);
		assertFalse(AndroidUltraManagerImpl.CanShowOfferWallFromProvider());

		AndroidUltraManagerImpl.SetOfferWallReadyness(TAPJOY, true);
		AndroidUltraManagerImpl.startOfferWall(TAPJOY);
		assertTrue(AndroidUltraManagerImpl.CanShowOfferWallFromProvider(TAPJOY));
		assertFalse(AndroidUltraManagerImpl.CanShowOfferWallFromProvider(SPONSOR_PAY));
		assertTrue(AndroidUltraManagerImpl.CanShowOfferWallFromProvider());
		assertEquals(List.of("Ads.ShowTapjoy()"), logs("Unity"));
	}

	@Test
	public void canPlayRewardVideoWithAndWithoutAName() {
		start();
		AndroidUltraManagerImpl.SetRewardVideoReadyness(AD_COLONY, true);
		assertTrue(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider(AD_COLONY));
		assertTrue(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider());

		// Setting SupersonicAds not ready turns the no-argument query false even though AdColony
		// is still ready.
		AndroidUltraManagerImpl.SetRewardVideoReadyness(SUPERSONIC_ADS, false);
		assertFalse(AndroidUltraManagerImpl.CanPlayRewardVideoFromProvider());
	}

	@Test
	public void impressionsReachTheSdk() {
		start();
		AndroidUltraManagerImpl.ReportRewardVideoImpression(activity, SUPERSONIC_ADS, true);
		AndroidUltraManagerImpl.ReportOfferWallImpression(activity, TAPJOY);
		assertEquals(List.of("reportProviderDidStartUltraCPV true", "reportUltraOfferWallImpression Tapjoy"),
				logs("Ultra").subList(3, 5));
	}
}
