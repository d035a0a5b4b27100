package com.mirabex.tunekast3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elmelia.ads.chocolate.AdServerLog;
import com.elmelia.ads.chocolate.ChocolateAdActivity;
import com.elmelia.ads.chocolate.LVDOAdRequest;
import com.elmelia.ads.chocolate.LVDOConstants;
import com.elmelia.ads.chocolate.LVDOInterstitialAd;
import com.elmelia.ads.chocolate.LVDOInterstitialListener;
import com.elmelia.ads.chocolate.LVDORewardedAd;
import com.elmelia.ads.chocolate.PrerollAdTest;
import com.elmelia.ads.chocolate.RewardedAdListener;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's use of the ad SDK's full-screen ads: once the SDK that MainActivity initialized is
 * ready, loads and shows one interstitial and one rewarded ad, printing each callback. Robolectric
 * runs neither the VPAID player page's script nor the video, so this does their part: the page
 * reports the ad started and completed; the video is prepared, plays past its first second and
 * ends.
 */
public class FullScreenAdsExample {

	/**
	 * Every callback of the current ad, in order. It is cleared between the two ads so each wait
	 * sees only its own ad's answers.
	 */
	private static final List<String> events = new ArrayList<>();

	public static void run(Activity activity) throws Exception {
		// Init (and the prefetches it may start) ends when the stand-in hears nothing new for a second.
		for (int quiet = 0, n = -1; quiet < 10; quiet = n == AdServerLog.mark() ? quiet + 1 : 0) {
			n = AdServerLog.mark();
			idleFor(100);
		}

		LVDOInterstitialAd interstitial = new LVDOInterstitialAd(activity, new LVDOInterstitialListener() {
			public void onInterstitialLoaded(LVDOInterstitialAd ad) { print("interstitial", "loaded"); }
			public void onInterstitialFailed(LVDOInterstitialAd ad, LVDOConstants.LVDOErrorCode code) { print("interstitial", "failed " + code); }
			public void onInterstitialShown(LVDOInterstitialAd ad) { print("interstitial", "shown"); }
			public void onInterstitialClicked(LVDOInterstitialAd ad) { print("interstitial", "clicked"); }
			public void onInterstitialDismissed(LVDOInterstitialAd ad) { print("interstitial", "dismissed"); }
		});
		interstitial.loadAd(new LVDOAdRequest(activity));
		// Either loaded or failed ends the wait; isReady then tells which one it was.
		AdServerLog.await("the interstitial's answer", () -> !events.isEmpty());
		if (interstitial.isReady()) {
			interstitial.show();
			// The ad activity's WebView exposes an "AndroidInterface" object, whose methods are
			// called here as the page's script would call them.
			Object page = shadowOf(PrerollAdTest.find(startedAd(activity), WebView.class)).getJavascriptInterface("AndroidInterface");
			// Started comes before completed, with the looper idled after each, in the order a
			// player reports them.
			for (String call : new String[] {"onAdStarted", "onAdCompleted"}) {
				java.lang.reflect.Method method = page.getClass().getMethod(call);
				// The interface's class need not be public, so the method is made accessible
				// before it is invoked.
				method.setAccessible(true);
				method.invoke(page);
				idleFor(100);
			}
			AdServerLog.await("interstitial dismissed", () -> events.contains("interstitial dismissed"));
		}

		events.clear();
		LVDORewardedAd rewarded = new LVDORewardedAd(activity, new RewardedAdListener() {
			public void onRewardedVideoLoaded(LVDORewardedAd ad) { print("rewarded", "loaded"); }
			public void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode code) { print("rewarded", "failed " + code); }
			public void onRewardedVideoShown(LVDORewardedAd ad) { print("rewarded", "shown"); }
			public void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode code) { print("rewarded", "shown error " + code); }
			public void onRewardedVideoDismissed(LVDORewardedAd ad) { print("rewarded", "dismissed"); }
			public void onRewardedVideoCompleted(LVDORewardedAd ad) { print("rewarded", "completed"); }
		});
		rewarded.loadAd(new LVDOAdRequest(activity));
		AdServerLog.await("the rewarded ad's answer", () -> !events.isEmpty());
		if (rewarded.isReady()) {
			rewarded.show("station-secret", "after-song", "skips", "3");
			VideoView video = PrerollAdTest.find(startedAd(activity), VideoView.class);
			// This is the listener the ad's player set on the VideoView; prepared comes first, as
			// it would on a device.
			shadowOf(video).getOnPreparedListener().onPrepared(null);
			// Moves the position past the first second.
			video.seekTo(1000);
			AdServerLog.await("rewarded shown", () -> events.contains("rewarded shown"));
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			AdServerLog.await("rewarded dismissed", () -> events.contains("rewarded dismissed"));
		}
		idleFor(1000); // the last trackers reach the stand-in
		System.out.println("[ads] stand-in ad server log: target/adserver/adserver.log");
	}

	private static void print(String ad, String event) {
		events.add(ad + " " + event);
		System.out.println("[ads] " + ad + ": " + event);
	}

	/** The ad activity the SDK started, created and resumed as the system would; its window's views. */
	private static View startedAd(Activity activity) {
		AdServerLog.await("the ad activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// peekNextStartedActivity leaves the intent in place and getNextStartedActivity takes it,
		// so each started ad activity is built once. setup runs create, start and resume.
		return Robolectric.buildActivity(ChocolateAdActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get().getWindow().getDecorView();
	}

	private static void idleFor(long millis) {
		// Idles before and after the sleep. The first idle runs what is queued, the sleep lets
		// worker threads progress in real time, and the second idle runs what they posted
		// meanwhile.
		shadowOf(getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(getMainLooper()).idle();
	}
}
