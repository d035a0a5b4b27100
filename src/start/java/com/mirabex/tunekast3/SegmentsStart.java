package com.mirabex.tunekast3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elmelia.ads.chocolate.Chocolate;
import com.elmelia.ads.chocolate.LVDOAdRequest;
import com.elmelia.ads.chocolate.LVDOConstants;
import com.elmelia.ads.chocolate.LVDOInterstitialAd;
import com.elmelia.ads.chocolate.LVDOInterstitialListener;

/**
 * Start part: the host's segment calls (a custom segment, the in-app purchase total, the user id),
 * then an interstitial load, whose config request to the stand-in carries them.
 */
final class SegmentsStart {

	private static String result;

	static void run(Activity activity) throws InterruptedException {
		Chocolate.setCustomSegmentProperty(activity, "genre", "jazz");
		Chocolate.setTotalInAppPurchases(activity, 4.99f);
		Chocolate.setUserId(activity, "listener-7");
		System.out.println("segments: " + Chocolate.getAllCustomSegmentProperties(activity)
				+ " in-app purchases: " + Chocolate.getTotalInAppPurchases(activity)
				+ " user id: " + Chocolate.getUserId(activity));

		new LVDOInterstitialAd(activity, new LVDOInterstitialListener() {
			public void onInterstitialLoaded(LVDOInterstitialAd ad) { print("loaded: " + ad.getWinningPartnerName()); }
			public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode code) { print("failed: " + code); }
			public void onInterstitialShown(LVDOInterstitialAd ad) { print("shown"); }
			public void onInterstitialClicked(LVDOInterstitialAd ad) { print("clicked"); }
			public void onInterstitialDismissed(LVDOInterstitialAd ad) { print("dismissed"); }
		}).loadAd(new LVDOAdRequest(activity));
		for (long end = System.currentTimeMillis() + 20_000; result == null && System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void print(String event) {
		result = event;
		System.out.println("segments interstitial: " + event);
	}
}
