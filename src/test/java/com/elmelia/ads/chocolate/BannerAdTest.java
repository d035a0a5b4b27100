/*
 * Drives a medium-rectangle banner through loading, playing and viewability on an SDK initialized
 * with the station key. Listener events are recorded as strings in order, so a whole sequence can
 * be compared at once. Viewable impressions are counted by their VI tracker lines in AdServerLog.
 * Because Robolectric neither draws frames nor plays media, play() fires the video's prepared
 * callback through its shadow, and scrollTo() dispatches scroll changes by hand. The second test
 * also checks the cap on concurrent banner requests.
 */
package com.elmelia.ads.chocolate;

import static android.os.Looper.getMainLooper;
import static com.elmelia.ads.chocolate.AdServerLog.await;
import static com.elmelia.ads.chocolate.AdServerLog.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	/**
	 * Text found in the log line of each viewable-impression tracker; counting these lines counts
	 * VI sends.
	 */
	private static final String VIEWED = "\"measure\":\"VI\"";

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private Activity activity;
	private final List<String> events = new ArrayList<>();
	private final LVDOBannerAdListener listener = new LVDOBannerAdListener() {
		public void onBannerAdLoaded(View v) { events.add("loaded"); }
		// A failure is recorded as the error code's name, so a rejected load shows up as
		// TOO_MANY_MEDIATION_REQUESTS.
		public void onBannerAdFailed(View v, LVDOConstants.LVDOErrorCode e) { events.add("" + e); }
		public void onBannerAdClicked(View v) { events.add("clicked"); }
		public void onBannerAdClosed(View v) { events.add("closed"); }
	};

	@Before
	public void setUp() throws Exception {
		// Each test starts with the SDK initialized and with prefetched ads dropped, so every load
		// here is a fresh request.
		activity = FreshSdk.station();
	}

	@Test
	public void bannerPlaysInlineWithOneViewableImpression() throws Exception {
		int mark = AdServerLog.mark();
		LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.MEDIUM_RECT_300_250, listener);
		activity.setContentView(banner);
		banner.loadAd(new LVDOAdRequest(activity));
		await("loaded", () -> events.contains("loaded"));
		VideoView video = play(banner);
		// The banner fills the content view, so it is viewable without any scrolling.
		await("viewable impression", () -> since(mark, VIEWED).size() == 1);
		PrerollAdTest.seekQuartiles(video, mark);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		PrerollAdTest.awaitTrackers(mark, "impression", "start", "complete");
		assertTrue(banner.getChildAt(0) instanceof NativeAdView);
		// Completion closes the ad; no click happens.
		assertEquals(List.of("loaded", "closed"), events);
		// Exactly one VAST request for this key and size, one inview-typed request and one VI are
		// logged.
		assertEquals(1, since(mark, "/vast/inline.xml?ak=tunekast3-station&size=300x250").size());
		assertEquals(1, since(mark, "&type=inview&").size());
		assertEquals(1, since(mark, VIEWED).size());
	}

	@Test
	public void bannerPausesOffScreenAndCapsConcurrentRequests() throws Exception {
		int mark = AdServerLog.mark();
		LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.MEDIUM_RECT_300_250, listener);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// The 5000-pixel spacer keeps the banner below the visible area. Blocking descendant focus
		// stops focus from scrolling the view to it.
		column.addView(new View(activity), new LinearLayout.LayoutParams(100, 5000));
		column.addView(banner);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(column);
		activity.setContentView(scroll);
		banner.loadAd(new LVDOAdRequest(activity));
		await("loaded", () -> events.contains("loaded"));
		VideoView video = play(banner);
		// Half a second off screen must still give no viewable impression.
		Thread.sleep(500);
		assertEquals(0, since(mark, VIEWED).size());

		// Scrolling the banner on screen gives the VI and plays the video; scrolling it off pauses
		// the video, and scrolling back resumes it.
		scrollTo(scroll, 5000);
		await("viewable impression", () -> since(mark, VIEWED).size() == 1);
		assertTrue(video.isPlaying());
		scrollTo(scroll, 0);
		assertFalse(video.isPlaying());
		scrollTo(scroll, 5000);
		assertTrue(video.isPlaying());
		// Coming back on screen does not send a second VI; each ad gets one.
		Thread.sleep(500);
		assertEquals(1, since(mark, VIEWED).size());
		// Taken off the screen, the ad view stops listening to scrolls.
		View nativeAd = banner.getChildAt(0);
		// Reads the observer's private listener list to show that the ad view registered for
		// scrolls and unregisters when it is detached.
		List<?> scrollListeners = ReflectionHelpers.getField(
				ReflectionHelpers.getField(scroll.getViewTreeObserver(), "mOnScrollChangedListeners"), "mData");
		assertTrue(scrollListeners.contains(nativeAd));
		column.removeView(banner);
		assertFalse(scrollListeners.contains(nativeAd));

		events.clear();
		// Four loads start at once. The fourth is rejected synchronously, and the other three
		// report later, giving four events in total.
		for (int i = 0; i < 4; i++) {
			new LVDOBannerAd(activity, LVDOAdSize.MEDIUM_RECT_300_250, listener).loadAd(new LVDOAdRequest(activity));
		}
		assertEquals(List.of("TOO_MANY_MEDIATION_REQUESTS"), events);
		await("three loads", () -> events.size() == 4);
	}

	/** Robolectric draws no frames, so the scroll is told to the tree's listeners as a frame would. */
	private static void scrollTo(ScrollView scroll, int y) {
		scroll.scrollTo(0, y);
		// Robolectric draws no frames, so the observer's scroll dispatch is called directly;
		// idling the main looper then runs the work the listeners post.
		ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
		shadowOf(getMainLooper()).idle();
	}

	private VideoView play(View banner) {
		// Idling lets the loaded ad build its views before the VideoView is searched for. The
		// shadow is given a 10-second duration and fired as prepared, and playback is then sought
		// 600 ms in.
		shadowOf(getMainLooper()).idle();
		VideoView video = PrerollAdTest.find(banner, VideoView.class);
		shadowOf(video).setDuration(10_000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.seekTo(600);
		return video;
	}
}
