package com.mirabex.tunekast3;

import android.app.Activity;

import com.elmelia.ads.chocolate.Chocolate;

/**
 * Start part: the host's segment calls (a custom segment, the in-app purchase total, the user id),
 * and what the SDK stored; the ad loads that follow carry the segment and the purchase total in
 * their config requests to the stand-in.
 */
final class SegmentsStart {

	/**
	 * Runs before the ad loads in Start, so their config requests carry these values. The three
	 * getters read back what the SDK stored.
	 */
	static void run(Activity activity) {
		Chocolate.setCustomSegmentProperty(activity, "genre", "jazz");
		Chocolate.setTotalInAppPurchases(activity, 4.99f);
		Chocolate.setUserId(activity, "listener-7");
		System.out.println("segments: " + Chocolate.getAllCustomSegmentProperties(activity)
				+ " in-app purchases: " + Chocolate.getTotalInAppPurchases(activity)
				+ " user id: " + Chocolate.getUserId(activity));
	}
}
