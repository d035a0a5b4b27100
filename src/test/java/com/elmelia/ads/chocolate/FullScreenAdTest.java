/*
 * Loads an interstitial and a rewarded ad side by side through the base's loadBoth. Each test
 * steers the ad server with the adserver_config segment or with test mode, then checks the two
 * recorded listener answers against the server requests logged since a mark. The base gives an
 * initialized SDK and a recording listener, so events holds just the two load answers.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Branches that interstitial and rewarded ads share. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest extends FullScreenAdTestBase {

	@Test
	public void noFill() {
		Chocolate.setCustomSegmentProperty(activity, "adserver_config", "nofill"); // a VAST without an ad
		// The mark limits the log to this test's requests; at least two empty-VAST fetches show
		// both ad kinds reached the server and got no ad.
		int mark = AdServerLog.mark();
		loadBoth();
		assertEquals(List.of("Failed NO_FILL", "Failed NO_FILL"), events);
		assertTrue(AdServerLog.since(mark, "/vast/empty.xml").size() >= 2);
	}

	@Test
	public void insecureAdUrlIsNotRequested() {
		Chocolate.setCustomSegmentProperty(activity, "adserver_config", "insecure"); // an http ad URL
		int mark = AdServerLog.mark();
		loadBoth();
		assertEquals(List.of("Failed NO_FILL", "Failed NO_FILL"), events);
		// Waiting for the UI measure first lets the failed loads finish, so the empty /vast/ check
		// is not read too early.
		AdServerLog.await("UI tracked", () -> !AdServerLog.since(mark, "\"measure\":\"UI\"").isEmpty());
		assertEquals(List.of(), AdServerLog.since(mark, "/vast/"));
	}

	@Test
	public void loadBeforeInitEnds() {
		// The init call leaves the SDK uninitialized until it completes, so both loads arrive
		// first and fail with SDK_NOT_INITIALIZED.
		Chocolate.init(activity, "tunekast3-station");
		loadBoth();
		assertEquals(List.of("Failed SDK_NOT_INITIALIZED", "Failed SDK_NOT_INITIALIZED"), events);
		AdServerLog.await("init", () -> ChocolateCore.getInstance().isInitialized());
	}

	@Test
	public void testModeServesBundledVast() {
		Chocolate.setTestModeEnabled(true);
		int mark = AdServerLog.mark();
		loadBoth();
		assertEquals(List.of("Loaded", "Loaded"), events);
		// Test mode still makes one config request per ad, two in all, but loads both from the
		// bundled VAST with no /vast/ fetch.
		assertEquals(2, AdServerLog.since(mark, "/getconfig").size());
		assertEquals(List.of(), AdServerLog.since(mark, "/vast/"));
	}
}
