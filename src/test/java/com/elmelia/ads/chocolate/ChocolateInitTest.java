/*
 * Tests Chocolate.init end to end against the ad server in AdServerLog. It covers fetching and
 * caching the config, reading app details and the privacy string, reporting through InitCallback,
 * registering the screen-on receiver once, and prefetching the formats the partners offer. init()
 * clears the last outcome and then waits for either callback, so each step can assert on the
 * result right after it.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Chocolate.init against the stand-in server: config, cache, callbacks, receiver, prefetch. */
@RunWith(RobolectricTestRunner.class)
public class ChocolateInitTest {

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private Activity activity;
	/**
	 * Holds "success" or "error: " plus the message, whichever callback fires last.
	 */
	private final AtomicReference<String> outcome = new AtomicReference<>();
	private final InitCallback callback = new InitCallback() {
		@Override
		public void onSuccess() {
			outcome.set("success");
		}

		@Override
		public void onError(String message) {
			outcome.set("error: " + message);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void init(String key) {
		outcome.set(null);
		Chocolate.init(activity, key, callback);
		AdServerLog.await("init outcome", () -> outcome.get() != null);
	}

	private int screenOnReceivers() {
		// Counts the application's registered receivers for screen-on through Robolectric's
		// shadow.
		return shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size();
	}

	@Test
	public void initFetchesConfigCachesItRegistersReceiverAndPrefetches() throws Exception {
		int mark = AdServerLog.mark();
		init("init-test");

		assertEquals("success", outcome.get());
		// One config GET is made for the key followed by the SDK version.
		assertEquals(1, AdServerLog.since(mark, "GET ads-server.example/adserver/ssp/getinitconfig/init-test/2.8.11").size());
		// The server's config is cached in a file named after the key in the app's files
		// directory.
		String cached = new String(Files.readAllBytes(new File(activity.getFilesDir(), "init-test").toPath()));
		assertTrue(cached, cached.contains("\"adcolony\""));
		assertEquals("TuneKast", ChocolateCore.appName);
		assertEquals("IAB1", ChocolateCore.category);
		assertTrue(ChocolateCore.getInstance().isInitialized());
		assertEquals(1, screenOnReceivers());
		// adcolony has both formats: rewarded is prefetched first, then interstitial.
		AdServerLog.await("interstitial prefetch", () -> !AdServerLog.since(mark, "\"ad_unit\":\"interstitial\"").isEmpty());
		assertFalse(AdServerLog.since(mark, "\"ad_unit\":\"rewardvideo\"").isEmpty());
	}

	@Test
	public void initReturnsCachedCopyReadsPrivacyRefreshesCacheAndRegistersReceiverOnce() throws Exception {
		File cache = new File(activity.getFilesDir(), "cache-test");
		// A cached copy carrying country, state and app detail; the category string "null" is
		// expected to be read as a null category.
		String copy = "{\"CountryCode\":\"us\",\"StateCode\":\"ca\","
				+ "\"AppSiteDetail\":{\"AppName\":\"Cached\",\"Category\":\"null\"},"
				+ "\"0\":{\"partner_name\":\"other\",\"ad_format\":\"inview|300x250\"}}";
		Files.writeString(cache.toPath(), copy);
		// The stored privacy string is expected to be used for the US/CA location in the cached
		// copy.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YNN").commit();
		int mark = AdServerLog.mark();
		// Init succeeds from the cached copy, then fetches the config once and rewrites the cache
		// in the background.
		init("cache-test");

		assertEquals("success", outcome.get());
		assertEquals("Cached", ChocolateCore.appName);
		assertEquals(null, ChocolateCore.category);
		AdServerLog.await("US/CA privacy string", () -> "1YNN".equals(ChocolateCore.uspPrivacy));
		AdServerLog.await("refreshed cache", () -> read(cache).contains("\"adcolony\""));
		assertEquals(1, AdServerLog.since(mark, "getinitconfig/cache-test/").size());

		Files.writeString(cache.toPath(), copy);
		init("cache-test");
		assertEquals("success", outcome.get());
		// A second init registers no second receiver.
		assertEquals(1, screenOnReceivers());
		// Only an inview partner: nothing is prefetched.
		assertTrue(AdServerLog.since(mark, "/adserver/ssp/getconfig").isEmpty());

		// No partner but the own one: init ends in success all the same.
		Files.writeString(new File(activity.getFilesDir(), "own-test").toPath(),
				"{\"0\":{\"partner_name\":\"chocolate\",\"ad_format\":\"inview|300x250\"}}");
		init("own-test");
		assertEquals("success", outcome.get());
	}

	@Test
	public void serverErrorsEndInOnErrorAfterRetry() {
		int mark = AdServerLog.mark();
		// The stand-in has no init config for a path that is not <key>/<version>: it answers 404.
		init("no/such-app");

		// The server answers 404 twice, once for the first request and once for its retry, and
		// then onError fires. The SDK stays uninitialized and no receiver is registered.
		assertEquals("error: init failed. please try again.", outcome.get());
		assertEquals(2, AdServerLog.since(mark, "getinitconfig/no/such-app/").size());
		assertFalse(ChocolateCore.getInstance().isInitialized());
		assertEquals(0, screenOnReceivers());
	}

	/**
	 * Returns an empty string on any failure, so the await in the test keeps polling until the
	 * file can be read.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
