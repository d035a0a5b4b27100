// Stand-in for the AdColony SDK (not served by any registry): a plain ad service that fills a
// native-ad request from an ad view registered for the zone, for the AdColony adapter to run.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColony {

	private static final Map<String, AdColonyNativeAdView> zoneAds = new HashMap<String, AdColonyNativeAdView>();

	/** Makes the zone's next request be filled with this ad view (one request each). */
	public static void registerNativeAdView(String zoneId, AdColonyNativeAdView ad) {
		zoneAds.put(zoneId, ad);
	}

	/** Fills the listener with the zone's registered ad view, or reports the zone not filled. */
	public static void requestNativeAdView(String zoneId, AdColonyNativeAdViewListener listener) {
		// Calls back synchronously; the real SDK answers asynchronously.
		AdColonyNativeAdView ad = zoneAds.remove(zoneId);
		if (ad != null) {
			listener.onRequestFilled(ad);
		} else {
			listener.onRequestNotFilled(new AdColonyZone(zoneId));
		}
	}
}
