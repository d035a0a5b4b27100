package com.elmelia.ads.chocolate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the interstitial and rewarded tests share: an initialized SDK, a clean ad state, a recording listener. */
abstract class FullScreenAdTestBase {

	Activity activity;
	/**
	 * Callbacks can arrive on SDK threads while the test thread polls the list.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	@Rule
	public final FreshSdk sdk = new FreshSdk();

	@Before
	public void setUp() throws Exception {
		activity = FreshSdk.station();
	}

	/** Loads an interstitial and a rewarded ad and waits for both answers. */
	void loadBoth() {
		new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class)).loadAd(null);
		new LVDORewardedAd(activity, listener(RewardedAdListener.class)).loadAd(null);
		// One answer per ad; a third callback may still be on its way.
		AdServerLog.await("both answers", () -> events.size() >= 2);
	}

	@After
	public void tearDown() {
		// Test mode is SDK-wide; testModeServesBundledVast turns it on.
		Chocolate.setTestModeEnabled(false);
	}

	/** A listener of the type that records each callback as "name" or "name ERROR_CODE". */
	<T> T listener(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			// For example, onInterstitialFailed(ad, NO_FILL) records "Failed NO_FILL", and
			// onRewardedVideoLoaded(ad) records "Loaded".
			events.add(m.getName().replaceAll("on(Interstitial|RewardedVideo)", "") + (args.length > 1 ? " " + args[1] : ""));
			return null;
		}));
	}

	void await(String event) {
		AdServerLog.await(event, () -> events.contains(event));
	}

	/** The ad activity the SDK started from the host activity, created and resumed as the system would. */
	ChocolateAdActivity startedAd() {
		// peek waits without taking the intent; get then consumes it, so the next call sees the
		// next start.
		AdServerLog.await("ad activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ChocolateAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}
}
