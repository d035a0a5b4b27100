/*
 * Loads and shows one PreRollVideoAd and then one LVDOBannerAd in the activity, printing each
 * listener callback, and plays each ad's video by hand through its Robolectric shadow. Two static
 * flags carry listener results back to the waiting code: loaded or ended must become true before
 * playback starts, and play waits until ended is set. The flags are cleared between the two ads.
 * The run finishes once the ad server log holds more than one complete-tracker request.
 */
package com.mirabex.tunekast3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elmelia.ads.chocolate.AdServerLog;
import com.elmelia.ads.chocolate.LVDOAdRequest;
import com.elmelia.ads.chocolate.LVDOAdSize;
import com.elmelia.ads.chocolate.LVDOBannerAd;
import com.elmelia.ads.chocolate.LVDOBannerAdListener;
import com.elmelia.ads.chocolate.LVDOConstants;
import com.elmelia.ads.chocolate.PreRollVideoAd;
import com.elmelia.ads.chocolate.PrerollAdTest;
import com.elmelia.ads.chocolate.PrerollAdListener;


/**
 * The app's part for a preroll and an in-view banner from the stand-in ad server: loads and shows
 * one of each and prints every callback. Robolectric's VideoView decodes nothing, so each video is
 * played by hand through its shadow (prepared, position, completion).
 */
public class PrerollBannerExample {

	/**
	 * These flags are set by listener callbacks on the main looper. They are read by
	 * AdServerLog.await conditions, which idle that looper between checks.
	 */
	private static boolean loaded, ended;

	public static void run(Activity activity) throws Exception {
		PreRollVideoAd preroll = new PreRollVideoAd(activity);
		activity.addContentView(preroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		preroll.loadAd(new LVDOAdRequest(activity), LVDOAdSize.PREROLL_320_480, new PrerollAdListener() {
			// print always returns true, so each assignment both logs the callback and raises its
			// flag.
			public void onPrerollAdLoaded(View ad) { loaded = print("[preroll] onPrerollAdLoaded"); }
			public void onPrerollAdFailed(View ad, LVDOConstants.LVDOErrorCode e) { ended = print("[preroll] onPrerollAdFailed " + e); }
			public void onPrerollAdShown(View ad) { print("[preroll] onPrerollAdShown"); }
			public void onPrerollAdShownError(View ad) { ended = print("[preroll] onPrerollAdShownError"); }
			public void onPrerollAdClicked(View ad) { print("[preroll] onPrerollAdClicked"); }
			public void onPrerollAdCompleted(View ad) { ended = print("[preroll] onPrerollAdCompleted"); }
		});
		// Either flag ends the wait, so even a failed load goes on to showAd and play; play
		// returns early when no VideoView is found.
		AdServerLog.await("the preroll's answer", () -> loaded || ended);
		preroll.showAd();
		play(preroll);

		// The flags are cleared so that the banner's waits cannot pass on values left over from
		// the preroll.
		loaded = ended = false;
		LVDOBannerAd banner = new LVDOBannerAd(activity, LVDOAdSize.MEDIUM_RECT_300_250, new LVDOBannerAdListener() {
			public void onBannerAdLoaded(View ad) { loaded = print("[banner] onBannerAdLoaded"); }
			public void onBannerAdFailed(View ad, LVDOConstants.LVDOErrorCode e) { ended = print("[banner] onBannerAdFailed " + e); }
			public void onBannerAdClicked(View ad) { print("[banner] onBannerAdClicked"); }
			public void onBannerAdClosed(View ad) { ended = print("[banner] onBannerAdClosed"); }
		});
		activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		banner.loadAd(new LVDOAdRequest(activity));
		AdServerLog.await("the banner's answer", () -> loaded || ended);
		play(banner);
		// A mark of zero counts the whole log, and more than one match means both the preroll and
		// the banner reached their complete tracker.
		AdServerLog.await("both complete trackers", () -> AdServerLog.since(0, "/track/complete").size() > 1);
		System.out.println("[ads] the stand-in's log of these requests: target/adserver/adserver.log");
	}

	/** Prepares the video, then moves it through start, the quartiles and a progress offset to its end. */
	private static void play(View container) throws Exception {
		// Idling first lets posted work add the VideoView before the search for it.
		shadowOf(getMainLooper()).idle();
		VideoView video = PrerollAdTest.find(container, VideoView.class);
		if (video == null) {
			return;
		}
		// With a 10,000 ms duration, the seeks to 3000, 5000 and 8000 pass the 25%, 50% and 75%
		// marks, and 600 and 1000 fall within the first second.
		shadowOf(video).setDuration(10_000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		for (int position : new int[]{600, 1000, 3000, 5000, 8000}) {
			video.seekTo(position);
			// The 600 ms pause lets real time pass before the looper is idled, so work scheduled
			// against the clock can run.
			Thread.sleep(600);
			shadowOf(getMainLooper()).idle();
		}
		// After this completion, a listener has to set ended; if none does, the wait below times
		// out after 20 seconds.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		AdServerLog.await("the video's end", () -> ended);
	}

	private static boolean print(String callback) {
		System.out.println(callback);
		return true;
	}
}
