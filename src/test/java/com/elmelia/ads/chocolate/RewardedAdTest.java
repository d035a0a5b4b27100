/*
 * Runs the rewarded ad from load to reward. A load makes a config request and fetches a wrapper
 * VAST that leads to an inline one. Show takes the reward details and starts the ad activity,
 * whose VideoView the test prepares and completes by hand. The server log is then checked for the
 * reward callback and each tracker. The tests also cover a prefetched ad picked up by a later
 * load, and the 10 s reload throttle, cleared through the static lastLoadTime.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest extends FullScreenAdTestBase {

	@Test
	public void loadShowCompleteDismiss() {
		int mark = AdServerLog.mark();
		LVDORewardedAd ad = new LVDORewardedAd(activity, listener(RewardedAdListener.class));
		ad.loadAd(new LVDOAdRequest(activity));
		await("Loaded");
		assertTrue(AdServerLog.since(mark, "/getconfig").get(0).contains("\"ad_unit\":\"rewardvideo\""));
		assertTrue(AdServerLog.since(mark, "/vast/wrapper.xml?ak=tunekast3-station").get(0).contains("type=rewardvideo"));
		// The wrapper resolves to exactly one inline VAST fetch.
		assertEquals(1, AdServerLog.since(mark, "/vast/inline.xml").size());
		// The server asks for a server-to-server callback, which needs the secret key.
		assertThrows(IllegalArgumentException.class, () -> ad.show("", "level-end", "gems", "5"));

		// With a non-empty secret key the show goes ahead. The key, ad identifier, reward name and
		// amount come back as query parameters of the reward tracker.
		ad.show("s3cret", "level-end", "gems", "5");
		VideoView video = PrerollAdTest.find(startedAd().getWindow().getDecorView(), VideoView.class);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.seekTo(1000); // past the point where the impression counts
		await("Shown");
		// Completion reports Completed before Dismissed, and any later show fails with
		// AD_ALREADY_SHOWN.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		await("Dismissed");
		ad.show("s3cret", "level-end", "gems", "5");
		assertEquals(List.of("Loaded", "Shown", "Completed", "Dismissed", "Failed AD_ALREADY_SHOWN"), events);
		// Each impression of the wrapper chain once; they go out on their own pool, in no set order with the rest.
		AdServerLog.await("trackers", () -> AdServerLog.since(mark, "\"measure\":\"VI\"").size() == 1
				&& AdServerLog.since(mark, "/track/complete").size() == 1
				&& AdServerLog.since(mark, "/track/reward?ad_identifier=level-end&reward_name=gems&reward_amount=5&secret_key=s3cret").size() == 1
				&& AdServerLog.since(mark, "/track/impression").size() == 1
				&& AdServerLog.since(mark, "/track/wrapper-impression").size() == 1);
	}

	@Test
	public void prefetchedAdRewardsWithTheHostsDetails() {
		int mark = AdServerLog.mark();
		// The prefetch, with no listener, fills the static cachedAd and the later load takes it.
		// The reward tracker carries the details given to show, which the prefetch never had.
		LVDORewardedAd.internalPrefetch(activity, new LVDOAdRequest(activity), null);
		AdServerLog.await("prefetch", () -> ReflectionHelpers.getStaticField(InternalRewardedAd.class, "cachedAd") != null);
		LVDORewardedAd ad = new LVDORewardedAd(activity, listener(RewardedAdListener.class));
		ad.loadAd(null);
		await("Loaded");
		ad.show("drum-secret", "level-9", "drumsticks", "2");
		VideoView video = PrerollAdTest.find(startedAd().getWindow().getDecorView(), VideoView.class);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// Completing without any seek still reports Completed.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		await("Completed");
		AdServerLog.await("reward", () -> AdServerLog.since(mark,
				"/track/reward?ad_identifier=level-9&reward_name=drumsticks&reward_amount=2&secret_key=drum-secret").size() == 1);
	}

	@Test
	public void reloadIsThrottledThenReusesReadyAd() {
		int mark = AdServerLog.mark();
		LVDORewardedAd ad = new LVDORewardedAd(activity, listener(RewardedAdListener.class));
		ad.loadAd(null);
		await("Loaded");
		ad.loadAd(null);
		ad.loadAd(null); // a throttled call leaves the 10 s throttle in place
		ReflectionHelpers.setStaticField(InternalRewardedAd.class, "lastLoadTime", 0L); // 10 s later
		ad.loadAd(null);
		assertEquals(List.of("Loaded", "Failed TOO_MANY_MEDIATION_REQUESTS", "Failed TOO_MANY_MEDIATION_REQUESTS", "Loaded"), events);
		// One config request only: the throttled calls and the recycled ready ad make none.
		assertEquals(1, AdServerLog.since(mark, "/getconfig").size());
		// A prefetch with no request, while a ready ad is cached, runs.
		LVDORewardedAd.internalPrefetch(activity, null, null);
		// The prefetch runs in the background, so its config request is awaited.
		AdServerLog.await("prefetch", () -> AdServerLog.since(mark, "/getconfig").size() == 2);
	}
}
