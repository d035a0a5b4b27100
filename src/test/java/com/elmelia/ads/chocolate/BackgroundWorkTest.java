/*
 * Tests the work that runs on screen-on and at boot. BackgroundWorkHandler initializes the SDK
 * from the saved API key and stores the time of each run in default SharedPreferences, and a
 * screen-on within thirty minutes of the last run is skipped. TrackingManager's re-send posts
 * stored tracking items to the endpoint kept in each item. The tests set the stored time back by
 * hand to move through the throttle window.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** Screen-on background work: BackgroundWorkHandler's init and throttle, TrackingManager's re-send. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

	/**
	 * The preference key where handleBackgroundWork keeps the time of its last run, in epoch
	 * milliseconds.
	 */
	private static final String BG_TIMESTAMP = "com.elmelia.ads.lw.BG_TIMESTAMP";

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void screenOnInitsInBackgroundAndResendsStoredTracking() throws Exception {
		// Chocolate.init is given a real activity built and set up by Robolectric.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A cached config with an inview partner only, so init prefetches (and tracks) nothing.
		Files.writeString(new File(app.getFilesDir(), "bg-test").toPath(),
				"{\"0\":{\"partner_name\":\"other\",\"ad_format\":\"inview|300x250\"}}");
		AtomicBoolean initialized = new AtomicBoolean();
		Chocolate.init(activity, "bg-test", new InitCallback() {
			@Override
			public void onSuccess() {
				initialized.set(true);
			}

			@Override
			public void onError(String message) {
			}
		});
		AdServerLog.await("init", initialized::get);
		// A tracking item left stored; extra1 holds the endpoint that the re-send posts it to.
		TrackingDatabase.AuctionItem item = new TrackingDatabase.AuctionItem();
		item.auctionId = "auction-bg";
		item.measure = "SI";
		item.extra1 = "https://ssp2.ads.example/adserver/ssp/track";
		TrackingDatabase.getInstance(app).storeAuctionItem(item);
		int mark = AdServerLog.mark();

		// The broadcast reaches the screen-on receiver that init registered.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

		// The re-send is complete once the database is empty, and it must have been a single post
		// carrying this item's auction id.
		AdServerLog.await("tracking re-sent", () -> TrackingDatabase.getInstance(app).getAllAuctions().isEmpty());
		assertEquals(1, AdServerLog.since(mark, "POST ssp2.ads.example/adserver/ssp/track").size());
		assertTrue(AdServerLog.since(mark, "/track").get(0).contains("\"id\":\"auction-bg\""));
		// The screen-on also fetches the init config for the key saved by Chocolate.init.
		AdServerLog.await("background init", () -> InitManager.getInstance().isInitialized()
				&& !AdServerLog.since(mark, "GET ssp2.adserver.example/adserver/ssp/getinitconfig/bg-test/").isEmpty());
		// The first run only marks the time.
		AdServerLog.await("first run mark", () -> prefs.getLong(BG_TIMESTAMP, 0) > 0);
	}

	@Test
	public void runsOnlyWithKeyAndAtMostEveryThirtyMinutesExceptAtBoot() {
		Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
		int mark = AdServerLog.mark();
		// With no saved key, nothing runs: no time is stored, the SDK stays uninitialized and no
		// config is requested.
		BackgroundWorkHandler.handleBackgroundWork(app, app, screenOn);
		assertEquals(0, prefs.getLong(BG_TIMESTAMP, 0));
		assertFalse(InitManager.getInstance().isInitialized());
		assertTrue(AdServerLog.since(mark, "getinitconfig").isEmpty());

		LVDOAdUtil.saveApiKey(app, "bg-throttle");
		// Once a key is saved, a single screen-on initializes the SDK, requests that key's config
		// once and stores the time.
		BackgroundWorkHandler.handleBackgroundWork(app, app, screenOn);
		assertTrue(InitManager.getInstance().isInitialized());
		assertEquals(1, AdServerLog.since(mark, "ssp2.adserver.example/adserver/ssp/getinitconfig/bg-throttle/").size());
		long first = prefs.getLong(BG_TIMESTAMP, 0);
		assertTrue(first > 0);

		// Twenty minutes is inside the thirty-minute window, so the run is skipped and the stored
		// time stays exactly as written.
		long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60 * 1000;
		prefs.edit().putLong(BG_TIMESTAMP, twentyMinutesAgo).commit();
		BackgroundWorkHandler.handleBackgroundWork(app, app, screenOn);
		assertEquals(twentyMinutesAgo, prefs.getLong(BG_TIMESTAMP, 0));

		// Boot ignores the throttle: the run happens again and stores a time no earlier than the
		// first.
		BackgroundWorkHandler.handleBackgroundWork(app, app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(prefs.getLong(BG_TIMESTAMP, 0) >= first);

		// Thirty-one minutes is past the window, so a screen-on runs and stores a time taken after
		// this point.
		prefs.edit().putLong(BG_TIMESTAMP, System.currentTimeMillis() - 31 * 60 * 1000).commit();
		long before = System.currentTimeMillis();
		BackgroundWorkHandler.handleBackgroundWork(app, app, screenOn);
		assertTrue(prefs.getLong(BG_TIMESTAMP, 0) >= before);
	}

	@Test
	public void initWithNoPartnerButTheOwnOneTellsItsCaller() throws Exception {
		// The cached config lists only the own partner. The assertions follow the call directly,
		// so success must already be reported when init returns.
		Files.writeString(new File(app.getFilesDir(), "bg-own").toPath(),
				"{\"0\":{\"partner_name\":\"chocolate\",\"ad_format\":\"inview|300x250\"}}");
		AtomicBoolean succeeded = new AtomicBoolean();
		InitManager.getInstance().init(app, app, "bg-own", new InitCallback() {
			@Override
			public void onSuccess() {
				succeeded.set(true);
			}

			@Override
			public void onError(String message) {
			}
		});
		assertTrue(InitManager.getInstance().isInitialized());
		assertTrue(succeeded.get());
	}
}
