package com.elmelia.ads.chocolate;

import android.app.Activity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test classes share one JVM and the SDK keeps its state in statics. As a rule, this gives each test a fresh
 * process's SDK, and after it lets the work it started end while its main looper still runs.
 */
public final class FreshSdk extends ExternalResource {

	@Override
	protected void before() throws Exception {
		reset();
	}

	@Override
	protected void after() {
		settle();
	}

	/** Lets work an earlier test started end, then puts every static of the SDK back as a fresh process has it. */
	private static void reset() throws Exception {
		// An init still running would write statics after they are reset, so it must end first.
		AdServerLog.await("an earlier init to end", () -> !ChocolateCore.getInstance().isInitializing());
		settle();
		dropAds();
		statics(TrackingDatabase.class, Chocolate.class, LVDOAdUtil.class, LVDOConstants.class);
		// New singletons come from the private constructors, as a new process would build them.
		ReflectionHelpers.setStaticField(InitManager.class, "instance", ReflectionHelpers.callConstructor(InitManager.class));
		ReflectionHelpers.setStaticField(ChocolateCore.class, "instance", ReflectionHelpers.callConstructor(ChocolateCore.class));
		ReflectionHelpers.setStaticField(ChocolateCore.class, "screenReceiverRegistered", false);
		ChocolateCore.testMode = ChocolateCore.autoClose = false;
		ChocolateCore.appSiteDetail = ChocolateCore.appStoreUrl = ChocolateCore.category = ChocolateCore.publisherDomain =
				ChocolateCore.requester = ChocolateCore.appDomain = ChocolateCore.appName = null;
		// A fresh process starts with "1---" here, not null.
		ChocolateCore.uspPrivacy = "1---";
	}

	/** The SDK initialized with the station's key, whose prefetches have ended and are dropped. */
	static Activity station() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Chocolate.init(activity, "tunekast3-station");
		AdServerLog.await("init", () -> ChocolateCore.getInstance().isInitialized());
		settle();
		dropAds();
		return activity;
	}

	/** Lets work already started end: the stand-in hears nothing new for half a second. */
	private static void settle() {
		// last[0] holds the last log mark seen and last[1] when it changed. -1 makes the first
		// poll record the current time.
		long[] last = {-1, 0};
		AdServerLog.await("the stand-in to fall quiet", () -> {
			if (last[0] != AdServerLog.mark()) {
				last[0] = AdServerLog.mark();
				last[1] = System.currentTimeMillis();
			}
			// Quiet means no new log line for 500 ms.
			return System.currentTimeMillis() - last[1] >= 500;
		});
	}

	/** Cached ads, throttles and requests in flight that loads and prefetches leave. */
	private static void dropAds() throws Exception {
		statics(InternalInterstitialAd.class, InternalRewardedAd.class, InternalPrerollAd.class, AdCache.class,
				MediationStateManager.class, ScrollLayoutListener.class);
	}

	/** Each static of the types back to its first value: emptied, zero, false or null. */
	private static void statics(Class<?>... types) throws Exception {
		for (Class<?> type : types) {
			for (Field f : type.getDeclaredFields()) {
				// Synthetic fields are skipped because they are not SDK state.
				if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				// Final collections, maps and counters are emptied in place. Other non-final
				// fields are overwritten.
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				} else if (value instanceof AtomicInteger) {
					((AtomicInteger) value).set(0);
				} else if (!Modifier.isFinal(f.getModifiers())) {
					// A boolean becomes false, a long becomes 0, and anything else becomes null.
					f.set(null, f.getType() == boolean.class ? false : f.getType() == long.class ? 0L : null);
				}
			}
		}
	}
}
