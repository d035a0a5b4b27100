/*
 * Runs the interstitial from load to dismissal. A load makes a config request and a VPAID VAST
 * fetch, and show starts the ad activity, whose WebView loads the VPAID player page; the tests
 * then make the page's calls through its JavaScript interface. Listener callbacks land in the
 * base's events list, and the server log since a mark shows what was requested and tracked. Some
 * tests clear InternalInterstitialAd's static lastRequestTime to skip the 10 second load throttle,
 * and others check how a ready ad passes between holders or is refused by the server's cap.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends FullScreenAdTestBase {

	/** The VPAID player page of the started ad, whose calls the test makes as the page's script would. */
	private VpaidPlayer.JsInterface showPage(LVDOInterstitialAd ad) {
		// Show must come first, because startedAd waits for the activity it starts; the URL check
		// confirms the WebView holds the VPAID player before the AndroidInterface object is taken
		// from it.
		ad.show();
		WebView web = PrerollAdTest.find(startedAd().getWindow().getDecorView(), WebView.class);
		assertEquals("file:android_asset/vpaid_player.html", shadowOf(web).getLastLoadedUrl());
		return (VpaidPlayer.JsInterface) shadowOf(web).getJavascriptInterface("AndroidInterface");
	}

	@Test
	public void loadShowDismiss() {
		Chocolate.setCustomSegmentProperty(activity, "genre", "jazz");
		int mark = AdServerLog.mark();
		LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		ad.loadAd(new LVDOAdRequest(activity));
		await("Loaded");
		// The first config body must carry the ad unit, the genre segment set before the mark and
		// one active session, each checked as a substring.
		String config = AdServerLog.since(mark, "/getconfig").get(0);
		assertTrue(config, config.contains("\"ad_unit\":\"interstitial\"") && config.contains("\"custom\":{\"genre\":\"jazz\"}")
				&& config.contains("\"active_sessions\":1"));
		// The VAST request carries the app key and the interstitial type.
		assertTrue(AdServerLog.since(mark, "/vast/vpaid.xml?ak=tunekast3-station").get(0).contains("type=interstitial"));
		assertTrue(ad.isReady());

		VpaidPlayer.JsInterface page = showPage(ad);
		assertTrue(page.getVastXML().contains("apiFramework=\"VPAID\""));
		// Calling onAdStarted and then onAdCompleted, as the page would, yields Shown and then
		// Dismissed; a later show fails with AD_ALREADY_SHOWN instead of playing again.
		page.onAdStarted();
		await("Shown");
		page.onAdCompleted();
		await("Dismissed");
		ad.show();
		assertEquals(List.of("Loaded", "Shown", "Dismissed", "Failed AD_ALREADY_SHOWN"), events);
		// The VI impression measure is sent in the background, so it is awaited rather than
		// asserted at once.
		AdServerLog.await("impression tracked", () -> !AdServerLog.since(mark, "\"measure\":\"VI\"").isEmpty());
	}

	@Test
	public void tapOnShownAdIsClickedAndTracked() {
		int mark = AdServerLog.mark();
		LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		ad.loadAd(null);
		await("Loaded");
		ad.show();
		WebView web = PrerollAdTest.find(startedAd().getWindow().getDecorView(), WebView.class);
		// Handing a URL to the WebView client, as a navigation would, counts as a tap: the
		// listener gets Clicked and the CI measure is sent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ads-server.example/landing");
		await("Clicked");
		AdServerLog.await("click tracked", () -> !AdServerLog.since(mark, "\"measure\":\"CI\"").isEmpty());
	}

	@Test
	public void reloadIsThrottledReusesReadyAdThenPrefetchedNotShown() {
		int mark = AdServerLog.mark();
		LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		ad.loadAd(null);
		await("Loaded");
		// The reload right after Loaded fails with TOO_MANY_MEDIATION_REQUESTS.
		ad.loadAd(null);
		ad.loadAd(null); // a throttled call leaves the 10 s throttle in place
		ReflectionHelpers.setStaticField(InternalInterstitialAd.class, "lastRequestTime", 0L); // 10 s later
		ad.loadAd(null); // the ready ad is recycled
		// The expected order is the first load, two throttled loads, and then the recycled ready
		// ad's Loaded.
		assertEquals(List.of("Loaded", "Failed TOO_MANY_MEDIATION_REQUESTS", "Failed TOO_MANY_MEDIATION_REQUESTS", "Loaded"), events);
		AdServerLog.await("idle", () -> true);

		// The shown ad's manager is kept to show later that the next load hands out a different
		// one.
		InterstitialMediationManager shown = ad.getMediationManager();
		VpaidPlayer.JsInterface page = showPage(ad);
		page.onAdStarted();
		// The VI measure for this impression must contain RC; the whole list is checked as one
		// string.
		AdServerLog.await("RC tracked with VI", () -> AdServerLog.since(mark, "\"measure\":\"VI\"").toString().contains("\"RC\""));
		page.onAdCompleted();
		// The dismissal prefetches the next ad; a load then takes it, not the shown one, without a new auction.
		AdServerLog.await("prefetch", () -> AdServerLog.since(mark, "/vast/vpaid.xml").size() == 2
				&& !MediationStateManager.isAdRequestInProgress("chocolate", "interstitial"));
		ad.loadAd(null);
		assertEquals("Loaded", events.get(events.size() - 1));
		assertNotSame(shown, ad.getMediationManager());
		// Two config requests in all: the first load's and the prefetch's.
		assertEquals(2, AdServerLog.since(mark, "/getconfig").size());
	}

	@Test
	public void aLaterLoaderTakesAnUnshownAdOverFromItsFirstHolder() {
		LVDOInterstitialAd first = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		first.loadAd(null);
		await("Loaded");
		// The first holder's manager is kept to show the second holder gets the very same object.
		InterstitialMediationManager manager = first.getMediationManager();
		// Clearing the throttle time lets the second load run at once. It takes the unshown ready
		// ad instead of fetching, so first is no longer ready and its show fails with
		// INTERNAL_ERROR.
		ReflectionHelpers.setStaticField(InternalInterstitialAd.class, "lastRequestTime", 0L);
		LVDOInterstitialAd second = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		second.loadAd(null);
		assertEquals(manager, second.getMediationManager());
		assertTrue(second.isReady());
		assertFalse(first.isReady());
		first.show();
		assertEquals(List.of("Loaded", "Loaded", "Failed INTERNAL_ERROR"), events);
	}

	@Test
	public void shownAdsCountAgainstTheServersCap() {
		Chocolate.setCustomSegmentProperty(activity, "adserver_config", "cap"); // limit 1 an hour
		int mark = AdServerLog.mark();
		LVDOInterstitialAd ad = new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class));
		ad.loadAd(null);
		await("Loaded");
		VpaidPlayer.JsInterface page = showPage(ad);
		page.onAdStarted();
		page.onAdCompleted();
		await("Dismissed");
		// One ad was already shown this hour, so the reload fails with NO_FILL and the BLKED_CAP
		// measure is sent.
		ad.loadAd(null);
		await("Failed NO_FILL");
		AdServerLog.await("cap tracked", () -> !AdServerLog.since(mark, "\"measure\":\"BLKED_CAP\"").isEmpty());
		// The config's AB test is stored and sent back with the next config request.
		assertTrue(AdServerLog.since(mark, "/getconfig").get(1).contains("\"ab_test\":{\"group\":\"capped\"}"));
	}
}
