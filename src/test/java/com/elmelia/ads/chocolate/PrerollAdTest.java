/*
 * Drives the preroll video ad inside an activity. A load fetches config and a VAST, showAd puts a
 * VideoView in the ad's view, and the tests prepare and seek that video by hand. They then check
 * listener events, tracker requests in the server log since a mark, and the events recorded on the
 * ad session. The static lastLoadTime is cleared to skip the load throttle whenever a test loads
 * again. Shared helpers load the standard 320x480 ad, start playback, seek through the quartiles
 * and find views by type.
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
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;
import com.iab.omid.library.chocolateplatform.adsession.AdSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrerollAdTest {

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private Activity activity;
	private final List<String> events = new ArrayList<>();
	/**
	 * Records each callback as a short word, or as the error code on failure, in call order.
	 */
	private final PrerollAdListener listener = new PrerollAdListener() {
		public void onPrerollAdLoaded(View v) { events.add("loaded"); }
		public void onPrerollAdFailed(View v, LVDOConstants.LVDOErrorCode e) { events.add("" + e); }
		public void onPrerollAdShown(View v) { events.add("shown"); }
		public void onPrerollAdShownError(View v) { events.add("shownError"); }
		public void onPrerollAdClicked(View v) { events.add("clicked"); }
		public void onPrerollAdCompleted(View v) { events.add("completed"); }
	};

	@Before
	public void setUp() throws Exception {
		activity = FreshSdk.station();
		// The session's recorded events are static, so they are cleared to keep only this test's.
		AdSession.recordedEvents.clear();
	}

	@Test
	public void prerollPlaysAndTracks() throws Exception {
		int mark = AdServerLog.mark();
		PreRollVideoAd ad = load();
		ad.showAd();
		VideoView video = play(ad);
		// Seeking to 3 s first sends the progress tracker on its own. The later seek back to 3 s
		// in seekQuartiles then shows it is not sent twice.
		video.seekTo(3000);
		awaitTrackers(mark, "progress");
		Thread.sleep(1000); // the half-second tick sees the progress tracker's second again
		seekQuartiles(video, mark);
		// The VideoView plays nothing, so completion is fired by hand.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		awaitTrackers(mark, "impression", "start", "complete");
		// Resumed after its end, the ad is not played again.
		PrerollAdView view = ReflectionHelpers.getField(ReflectionHelpers.getField(ad.getMediationManager().winner, "prerollAd"), "prerollAdView");
		ad.pause();
		ad.resume();
		// No VideoView after resume shows the finished ad was not rebuilt.
		assertEquals(null, find(view, VideoView.class));
		assertEquals(List.of("loaded", "shown", "completed"), events);
		// One VAST fetch at 320x480, one preroll ad request, and one impression and one progress
		// request, despite the repeated seek.
		assertEquals(1, since(mark, "/vast/verifications.xml?ak=tunekast3-station&size=320x480").size());
		assertEquals(1, since(mark, "&type=preroll&").size());
		assertEquals(1, since(mark, "/track/impression").size());
		assertEquals(1, since(mark, "/track/progress").size());
		// The session must have seen every lifecycle and quartile event; videoStart carries the 10
		// s duration set in play.
		assertTrue(AdSession.recordedEvents.toString(), AdSession.recordedEvents.containsAll(List.of("start", "loaded",
				"videoStart 10.0", "impressionOccurred", "firstQuartile", "midpoint", "thirdQuartile", "complete", "finish")));
	}

	@Test
	public void mutedAdStaysMutedWhenResumedAndSlowToPrepare() throws Exception {
		PreRollVideoAd ad = load();
		ad.showAd();
		play(ad);
		// The only ImageView is the mute toggle. Muting before a pause must hold after resume,
		// even when the new video is prepared late.
		find(ad, ImageView.class).performClick();
		ad.pause();
		ad.resume();
		// The main looper is moved 200 ms on before the video is prepared, so preparation comes
		// after the resume's own work.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(find(ad, VideoView.class)).getOnPreparedListener().onPrepared(null);
		// The icon is read back through the drawable's resource id.
		assertEquals(R.drawable.choc_volume_off_large_white_18dp, icon(find(ad, ImageView.class)));
	}

	@Test
	public void aLaterLoaderTakesAnUnshownAdOverFromItsFirstHolder() throws Exception {
		PreRollVideoAd first = load();
		// Clearing lastLoadTime lets the second load run at once, and clearing events leaves only
		// the second load's callbacks.
		ReflectionHelpers.setStaticField(InternalPrerollAd.class, "lastLoadTime", 0L);
		events.clear();
		PreRollVideoAd second = load();
		assertTrue(second.isReady());
		assertFalse(first.isReady());
		// The second load took the unshown ad over, so the first holder gets INTERNAL_ERROR on
		// show.
		first.showAd();
		assertEquals(List.of("loaded", "INTERNAL_ERROR"), events);
	}

	@Test
	public void prerollControlsAndShowErrors() throws Exception {
		int mark = AdServerLog.mark();
		PreRollVideoAd ad = new PreRollVideoAd(activity);
		activity.setContentView(ad);
		ad.loadAd(new LVDOAdRequest(activity), LVDOAdSize.PREROLL_320_480, listener);
		// Showing before the load answers fails with INTERNAL_ERROR, which is why that error comes
		// before loaded.
		ad.showAd();
		await("loaded", () -> events.contains("loaded"));
		// An expiry time of 1 lies in the past, so the next show reports AD_EXPIRED.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ad, "internalAd"), "expiryTime", 1L);
		ad.showAd();
		assertEquals(List.of("INTERNAL_ERROR", "loaded", "AD_EXPIRED"), events);

		// Calling setUp again gives a fresh activity and clears the session events for the second
		// half.
		setUp();
		events.clear();
		ad = load();
		ad.showAd();
		VideoView video = play(ad);
		ImageView mute = find(ad, ImageView.class);
		// The toggle starts unmuted, and each click flips its icon.
		assertEquals(R.drawable.choc_volume_up_large_white_18dp, icon(mute));
		mute.performClick();
		assertEquals(R.drawable.choc_volume_off_large_white_18dp, icon(mute));
		mute.performClick();
		assertEquals(R.drawable.choc_volume_up_large_white_18dp, icon(mute));

		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The volume change, announced through the system settings URI, shows up as volumeChange
		// on the session. Losing and then regaining window focus pauses and resumes the ad, giving
		// one pause and one resume tracker.
		activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		View decor = activity.getWindow().getDecorView();
		decor.dispatchWindowFocusChanged(false);
		decor.dispatchWindowFocusChanged(true);
		// Each of the two clicks reports clicked, but only one click tracker is sent; the click
		// opens the landing URL in the browser activity.
		video.performClick();
		video.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(VDOBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://ads-server.example/landing", browser.getStringExtra("extra_url"));

		TextView skip = find(ad, TextView.class);
		// The skip label counts down while the ad plays, and seeking to 2 s turns it into Skip.
		await("countdown", () -> "Skip in 2".contentEquals(skip.getText()));
		video.seekTo(2000);
		await("skippable", () -> "Skip".contentEquals(skip.getText()));
		// Skipping ends the ad with completed and sends the close and skip trackers, so the show
		// that follows fails with AD_ALREADY_SHOWN.
		skip.performClick();
		ad.showAd();
		awaitTrackers(mark, "pause", "resume", "close", "skip", "click");
		assertEquals(List.of("loaded", "shown", "clicked", "clicked", "completed", "AD_ALREADY_SHOWN"), events);
		// Each of these trackers is sent exactly once.
		for (String t : new String[]{"pause", "resume", "close", "skip", "click"}) {
			assertEquals(t, 1, since(mark, "/track/" + t).size());
		}
		assertTrue(AdSession.recordedEvents.toString(), AdSession.recordedEvents.containsAll(
				List.of("volumeChange", "pause", "resume", "skipped")));
	}

	@Test
	public void nextPrerollFetchesItsOwnVastAfterOneShownAtAnotherSize() throws Exception {
		int mark = AdServerLog.mark();
		PreRollVideoAd ad = new PreRollVideoAd(activity);
		activity.setContentView(ad);
		// The first ad is loaded at 480x270 instead of the standard size. Its VAST is not reused,
		// so the later standard load makes a second verifications fetch.
		ad.loadAd(new LVDOAdRequest(activity), new LVDOAdSize(480, 270), listener);
		await("loaded", () -> events.contains("loaded"));
		ad.showAd();
		shadowOf(play(ad)).getOnCompletionListener().onCompletion(null);
		ReflectionHelpers.setStaticField(InternalPrerollAd.class, "lastLoadTime", 0L);
		events.clear();
		load();
		assertEquals(2, since(mark, "/vast/verifications.xml").size());
	}

	@Test
	public void fullWidthAutoHeightPrerollPlaysInItsActivity() throws Exception {
		PreRollVideoAd ad = new PreRollVideoAd(activity);
		// With full width and auto height, the load itself starts ChocolatePrerollActivity without
		// a showAd call. The test builds that activity as the system would.
		ad.loadAd(new LVDOAdRequest(activity), new LVDOAdSize(LVDOAdSize.FULL_WIDTH, LVDOAdSize.AUTO_HEIGHT), listener);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChocolatePrerollActivity.class.getName(), intent.getComponent().getClassName());
		Activity full = Robolectric.buildActivity(ChocolatePrerollActivity.class, intent).setup().get();
		await("preroll view", () -> find(full.getWindow().getDecorView(), VideoView.class) != null);
		VideoView video = play(full.getWindow().getDecorView());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Idling the main looper lets the completion finish the activity and deliver completed.
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("shown", "completed"), events);
		assertTrue(full.isFinishing());

		// The same ad launched again, 10 s later, reports again.
		ReflectionHelpers.setStaticField(InternalPrerollAd.class, "lastLoadTime", 0L);
		ad.loadAd(new LVDOAdRequest(activity), new LVDOAdSize(LVDOAdSize.FULL_WIDTH, LVDOAdSize.AUTO_HEIGHT), listener);
		Activity again = Robolectric.buildActivity(ChocolatePrerollActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		await("preroll view", () -> find(again.getWindow().getDecorView(), VideoView.class) != null);
		VideoView replay = play(again.getWindow().getDecorView());
		// The replay's shown is awaited before completion, so the four events keep their order.
		await("shown again", () -> events.size() == 3);
		shadowOf(replay).getOnCompletionListener().onCompletion(null);
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("shown", "completed", "shown", "completed"), events);
	}

	/**
	 * Loads the standard 320x480 ad into the activity's content and waits for loaded, without
	 * showing it.
	 */
	private PreRollVideoAd load() {
		PreRollVideoAd ad = new PreRollVideoAd(activity);
		activity.setContentView(ad);
		ad.loadAd(new LVDOAdRequest(activity), LVDOAdSize.PREROLL_320_480, listener);
		await("loaded", () -> events.contains("loaded"));
		return ad;
	}

	/** Robolectric's VideoView decodes nothing: it is prepared and moved past 500 ms by hand. */
	private VideoView play(View container) {
		// Idling first lets the view tree be built, so the VideoView can be found.
		shadowOf(getMainLooper()).idle();
		VideoView video = find(container, VideoView.class);
		// With 10 s, the quartiles fall at 2.5, 5 and 7.5 s. The seek to 600 ms gets past the 500
		// ms point after which the ad is reported shown.
		shadowOf(video).setDuration(10_000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		video.seekTo(600);
		await("shown", () -> events.contains("shown"));
		return video;
	}

	/**
	 * The skip timer reads the position on its own thread every half second, and the progress tracker fires only on a
	 * tick that reads its exact second: each seek holds until what falls due there is tracked.
	 */
	static void seekQuartiles(VideoView video, int mark) {
		// 3 s is past the 2.5 s first quartile and is also the progress tracker's second.
		video.seekTo(3000);
		awaitTrackers(mark, "firstQuartile", "progress");
		video.seekTo(5000);
		awaitTrackers(mark, "midpoint");
		video.seekTo(8000);
		awaitTrackers(mark, "thirdQuartile");
	}

	static void awaitTrackers(int mark, String... names) {
		// Waits until every named tracker path appears at least once since the mark.
		await("trackers", () -> Arrays.stream(names).allMatch(name -> !since(mark, "/track/" + name).isEmpty()));
	}

	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Depth-first search that returns the first view of the type, including the view itself, or
	 * null if there is none; a view that is not a group has no children to search.
	 */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
