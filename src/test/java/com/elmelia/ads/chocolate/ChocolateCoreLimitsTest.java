/*
 * Tests ChocolateCore.shouldSkipAd's rules for cap, pacing and ad control on the interstitial
 * unit. Impression counts and timestamps live in default SharedPreferences, so ago() sets a stored
 * timestamp back to make time pass without waiting.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChocolateCoreLimitsTest {

	private static final AuctionInfo.CapInterval HOUR = AuctionInfo.CapInterval.hour, DAY = AuctionInfo.CapInterval.day;
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * The ad unit is interstitial and ads are enabled, so only cap and pacing can block.
	 */
	private LVDOConstants.BlockReason skip(AuctionInfo.CapInterval interval, int max, int pace) {
		return ChocolateCore.shouldSkipAd(context, "interstitial", interval, max, pace, true);
	}

	private void ago(String key, long minutes) {
		// Sets the stored timestamp under key to the given number of minutes before now.
		prefs.edit().putLong(key, System.currentTimeMillis() - minutes * 60_000L).commit();
	}

	@Test
	public void capBlocksWithinItsWindowAndANewWindowStartsAfterIt() {
		assertNull(skip(HOUR, 2, 0));
		ChocolateCore.recordImpression(context, "interstitial", HOUR, 2);
		assertNull(skip(HOUR, 2, 0));
		ChocolateCore.recordImpression(context, "interstitial", HOUR, 2);
		// Two impressions against a limit of 2 block both the hour and the day window. A limit of
		// 3, a null interval or a limit of 0 does not block. The rewardvideo unit keeps its own
		// count.
		assertEquals(LVDOConstants.BlockReason.BLKED_CAP, skip(HOUR, 2, 0));
		assertEquals(LVDOConstants.BlockReason.BLKED_CAP, skip(DAY, 2, 0));
		assertNull(skip(HOUR, 3, 0));
		assertNull(skip(null, 2, 0));
		assertNull(skip(HOUR, 0, 0));
		assertNull(ChocolateCore.shouldSkipAd(context, "rewardvideo", HOUR, 2, 0, true));

		// With the window start two hours back, the hour window has lapsed but the day window has
		// not. The next impression starts a new count at 1, so a limit of 2 passes and a limit of
		// 1 blocks.
		ago("interstitial_chocolate_start_ts", 120);
		assertNull(skip(HOUR, 2, 0));
		assertEquals(LVDOConstants.BlockReason.BLKED_CAP, skip(DAY, 2, 0));
		ChocolateCore.recordImpression(context, "interstitial", HOUR, 2);
		assertEquals(1, ChocolateCore.getImpressionCount(context, "interstitial"));
		assertNull(skip(HOUR, 2, 0));
		assertEquals(LVDOConstants.BlockReason.BLKED_CAP, skip(HOUR, 1, 0));
	}

	@Test
	public void pacingBlocksForItsMinutesAfterTheLastImpression() {
		assertNull(skip(null, 0, 5));
		ChocolateCore.recordImpression(context, "interstitial", null, 0);
		// Any nonzero pace blocks right after an impression, even a very large one, and 0 turns
		// pacing off. With the last impression 6 minutes ago, a 5-minute pace passes and a
		// 7-minute pace still blocks.
		assertEquals(LVDOConstants.BlockReason.BLKED_PACING, skip(null, 0, 5));
		assertEquals(LVDOConstants.BlockReason.BLKED_PACING, skip(null, 0, 3_000_000));
		assertNull(skip(null, 0, 0));
		ago("interstitial_last_chocolate_ts", 6);
		assertNull(skip(null, 0, 5));
		assertEquals(LVDOConstants.BlockReason.BLKED_PACING, skip(null, 0, 7));
	}

	@Test
	public void adControlOffBlocksBeforeAnyCount() {
		// With ads disabled the result is BLKED_AD_CONTROL even though no cap or pace is set.
		// Enabled, a preroll with no recorded impressions passes any limits.
		assertEquals(LVDOConstants.BlockReason.BLKED_AD_CONTROL,
				ChocolateCore.shouldSkipAd(context, "preroll", null, 0, 0, false));
		assertNull(ChocolateCore.shouldSkipAd(context, "preroll", DAY, 5, 5, true));
	}
}
