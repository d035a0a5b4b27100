package com.elmelia.ads.chocolate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the interstitial and rewarded tests share: an initialized SDK, a clean ad state, a recording listener. */
abstract class FullScreenAdTestBase {

	Activity activity;
	final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Initialized with the station's key, whatever key an earlier test left the SDK with.
		AdServerLog.await("an earlier init to end", () -> !ChocolateCore.getInstance().isInitializing());
		Constructor<ChocolateCore> fresh = ChocolateCore.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		ChocolateInitTest.setStatic(ChocolateCore.class, "instance", fresh.newInstance());
		Chocolate.init(activity, "tunekast3-station");
		AdServerLog.await("init", () -> ChocolateCore.getInstance().isInitialized());
		settle();
		clear(InternalInterstitialAd.class, "cachedAd", "prefetched", "lastRequestTime");
		clear(InternalRewardedAd.class, "cachedAd", "prefetchRequested", "lastLoadTime");
		clear(AdCache.class, "cache");
		clear(MediationStateManager.class, "inProgress");
	}

	/** Lets work already started (prefetches) end: the stand-in hears nothing new for half a second. */
	static void settle() throws InterruptedException {
		for (int quiet = 0, n = -1; quiet < 5; quiet = n == AdServerLog.mark() ? quiet + 1 : 0) {
			n = AdServerLog.mark();
			AdServerLog.await("idle", () -> true);
			Thread.sleep(100);
		}
	}

	/** Loads an interstitial and a rewarded ad and waits for both answers. */
	void loadBoth() {
		new LVDOInterstitialAd(activity, listener(LVDOInterstitialListener.class)).loadAd(null);
		new LVDORewardedAd(activity, listener(RewardedAdListener.class)).loadAd(null);
		AdServerLog.await("both answers", () -> events.size() >= 2);
	}

	@After
	public void tearDown() {
		Chocolate.setTestModeEnabled(false);
	}

	private static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			if (f.get(null) instanceof Collection) {
				((Collection<?>) f.get(null)).clear();
			} else if (f.get(null) instanceof Map) {
				((Map<?, ?>) f.get(null)).clear();
			} else {
				f.set(null, f.getType() == boolean.class ? false : f.getType() == long.class ? 0L : null);
			}
		}
	}

	/** A listener of the type that records each callback as "name" or "name ERROR_CODE". */
	<T> T listener(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			events.add(m.getName().replaceAll("on(Interstitial|RewardedVideo)", "") + (args.length > 1 ? " " + args[1] : ""));
			return null;
		}));
	}

	void await(String event) {
		AdServerLog.await(event, () -> events.contains(event));
	}

	/** The ad activity the SDK started from the host activity, created and resumed as the system would. */
	ChocolateAdActivity startedAd() {
		AdServerLog.await("ad activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ChocolateAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	static <T> T find(View view, Class<T> type) {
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
