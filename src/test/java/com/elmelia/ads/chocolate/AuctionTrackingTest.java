/*
 * Checks the path of auction tracking from mediators to the tracker endpoint. Measures are stored
 * per auction in TrackingDatabase and posted as one JSON payload; they are purged after a post to
 * the tracker succeeds, and a failed post keeps them for the next send. The helpers build
 * mediators tied to this test's auction id and secret, read the stored measures back, and parse
 * the posted payload out of AdServerLog. Each test then compares sorted measure lists, so the
 * order of storing or sending does not matter.
 */
package com.elmelia.ads.chocolate;

import static com.elmelia.ads.chocolate.LVDOConstants.BlockReason.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuctionTrackingTest {

	/**
	 * The tracker endpoint; posted() matches log lines on this host and the path that follows it.
	 */
	static final String TRACK = "https://ssp2.ads.example/adserver/ssp/track";
	@Rule
	public final FreshSdk sdk = new FreshSdk();
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The nanoTime suffix gives each test instance its own auction id, so stored() and posted()
	 * skip items from other tests or from prefetches.
	 */
	final String id = "auction-" + System.nanoTime();

	@Before
	public void setUp() {
		Chocolate.captureContext(context);
	}

	/**
	 * Every mediator shares this test's auction id and secret; the first test looks for its
	 * partner id 1, priority 2 and yield 1.5 in the posted line. A null status leaves no block
	 * reason set.
	 */
	Mediator mediator(String endpoint, LVDOConstants.BlockReason status) {
		Partner partner = new Partner();
		partner.setPartnerName("chocolate");
		partner.setPartnerId("1");
		partner.setYield("1.5");
		partner.setPriority(2);
		Mediator mediator = MediatorFactory.createMediator(partner, context);
		mediator.setAuctionId(id);
		mediator.setAuctionSecret("secret-" + id);
		mediator.setTrackerEndpoint(endpoint);
		mediator.setLVDOAdStatus(status);
		return mediator;
	}

	/** The stored measures of this test's auction, sorted (the queue stores in any order). */
	List<String> stored() {
		List<String> measures = new ArrayList<>();
		// Scans every stored auction and keeps only the items whose auctionId is this test's id.
		for (TrackingDatabase.Auction auction : TrackingDatabase.getInstance(context).getAllAuctions()) {
			for (TrackingDatabase.AuctionItem item : auction.items) {
				if (id.equals(item.auctionId)) measures.add(item.measure);
			}
		}
		Collections.sort(measures);
		return measures;
	}

	/** Waits for a post of this auction to the path; returns its measures, sorted. */
	List<String> posted(int mark, String path) throws Exception {
		// The space after the path ends the match, so a longer path sharing the same prefix is not
		// taken. Waits until such a post is logged, then reads the first one after the mark.
		AdServerLog.await("post to " + path, () -> !AdServerLog.since(mark, "POST ssp2.ads.example" + path + " ").isEmpty());
		String line = AdServerLog.since(mark, "POST ssp2.ads.example" + path + " ").get(0);
		// The logged line carries the JSON body after the request text, so parsing starts at the
		// first brace.
		JSONObject payload = new JSONObject(line.substring(line.indexOf('{')));
		assertEquals("2.8.11", payload.getString("version"));
		JSONArray auctions = payload.getJSONArray("auctions");
		List<String> measures = new ArrayList<>();
		for (int i = 0; i < auctions.length(); i++) {
			// Auctions of other ids in the same payload are skipped, and each auction of this id
			// must carry its own secret.
			if (!auctions.getJSONObject(i).getString("id").equals(id)) continue;
			assertEquals("secret-" + id, auctions.getJSONObject(i).getString("secret"));
			JSONArray trackers = auctions.getJSONObject(i).getJSONArray("trackers");
			// optString gives an empty string for a tracker with no measure, so that tracker still
			// counts in the list.
			for (int j = 0; j < trackers.length(); j++) measures.add(trackers.getJSONObject(j).optString("measure"));
		}
		Collections.sort(measures);
		return measures;
	}

	@Test
	public void auctionIsPostedToTrackerAndPurgedOn200() throws Exception {
		int mark = AdServerLog.mark();
		// Three mediators with different statuses, one of them null, yield one measure each in the
		// post.
		LVDOAdUtil.fireTrackEvent(Arrays.asList(mediator(TRACK, AD_AVAILABLE), mediator(TRACK, AD_NOT_AVAILABLE),
				mediator(TRACK, null)), false, "interstitial");

		assertEquals(Arrays.asList("SI", "TO", "UI"), posted(mark, "/adserver/ssp/track"));
		// The first logged line that names the auction must carry the partner fields as JSON
		// strings and a response time of 0.
		String line = AdServerLog.since(mark, id).get(0);
		assertTrue(line, line.contains("\"partner_id\":\"1\"") && line.contains("\"pri\":\"2\"")
				&& line.contains("\"yield\":\"1.5\"") && line.contains("\"response_time\":\"0\""));
		AdServerLog.await("purge", () -> stored().isEmpty());
	}

	@Test
	public void statusesAreKeptUntilASendIsAnswered200() throws Exception {
		InterstitialMediationManager manager = new InterstitialMediationManager(context, null);
		Mediator fill = mediator(TRACK, null);
		manager.onMediatorFill(fill);
		manager.onMediatorNoFill(mediator(TRACK, null), LVDOConstants.LVDOErrorCode.NO_FILL);
		manager.onMediatorFill(fill); // a repeated fill is not tracked again
		// Answers that come after auctionDone is set account for SI_TO and UI_TO in the expected
		// list.
		manager.auctionDone = true;
		manager.onMediatorFill(mediator(TRACK, null));
		manager.onMediatorNoFill(mediator(TRACK, TIMEOUT), LVDOConstants.LVDOErrorCode.NO_FILL);
		manager.onMediatorNoFill(fill, LVDOConstants.LVDOErrorCode.NO_FILL); // answered in time: not tracked
		// A won auction is stored, not posted.
		LVDOAdUtil.fireTrackEvent(Collections.singletonList(mediator(TRACK, WON)), false, "interstitial");
		List<String> all = Arrays.asList("SI", "SI_TO", "UI", "UI_TO", "WIN");
		// The WIN item is stored along with the earlier ones, and nothing has been posted yet.
		AdServerLog.await("stored", () -> stored().equals(all));

		int mark = AdServerLog.mark();
		// The post to the failing path carries the stored items, and its failure keeps all of them
		// along with the new VI.
		LVDOAdUtil.fireImpressionOrClickTrack(mediator("https://ssp2.ads.example/fail/track", null), VIEW_IMPRESSION.getValue());
		AdServerLog.await("failed post", () -> !AdServerLog.since(mark, "/fail/track").isEmpty());
		List<String> kept = Arrays.asList("SI", "SI_TO", "UI", "UI_TO", "VI", "WIN");
		AdServerLog.await("kept", () -> stored().equals(kept));

		LVDOAdUtil.fireImpressionOrClickTrack(mediator(TRACK, null), CLICK_IMPRESSION.getValue());
		// This reuses the earlier mark, which is safe because the failed post went to another
		// path. The successful send carries everything kept plus CI.
		assertEquals(Arrays.asList("CI", "SI", "SI_TO", "UI", "UI_TO", "VI", "WIN"), posted(mark, "/adserver/ssp/track"));
		AdServerLog.await("purge", () -> stored().isEmpty());
	}

	@Test
	public void expiryAndControlLimitAreSentAtOnce() throws Exception {
		int mark = AdServerLog.mark();
		InterstitialMediationManager manager = new InterstitialMediationManager(context, null);
		manager.winner = mediator(TRACK, WON);
		// Expiring with a won winner posts EXP right away, without waiting for another send.
		manager.expireAd();
		assertEquals(Collections.singletonList("EXP"), posted(mark, "/adserver/ssp/track"));

		// The server turned ads off for the unit: no auction, the block is tracked at once.
		int mark2 = AdServerLog.mark();
		WebServiceResult result = new WebServiceResult();
		result.setStatus(777);
		// handleResponse fills result with the parsed reply, where ad_enabled is false, and
		// onResult then reads it.
		new ConfigNetworkJob(manager, null, null).handleResponse("{\"auction_id\":\"" + id + "\",\"secret\":\"secret-" + id
				+ "\",\"tracker_endpoint\":\"" + TRACK + "\",\"ad_enabled\":false,\"partners\":[{\"partner_name\":\"chocolate\"}]}", result);
		manager.onResult(result);
		assertEquals(Collections.singletonList("BLKED_AD_CONTROL"), posted(mark2, "/adserver/ssp/track"));

		// A partner listed twice that has no adapter here is left out both times; the rest bid.
		InterstitialMediationManager twice = new InterstitialMediationManager(context, null);
		twice.adRequest = new LVDOAdRequest(context);
		new ConfigNetworkJob(twice, null, null).handleResponse("{\"auction_id\":\"auction-twice\",\"secret\":\"s\",\"tracker_endpoint\":\""
				+ TRACK + "\",\"partners\":[{\"partner_name\":\"adcolony\"},{\"partner_name\":\"adcolony\"},{\"partner_name\":\"chocolate\"}]}", result);
		twice.onResult(result);
		// The partner with no adapter is dropped at both of its entries, so only the chocolate
		// partner becomes a mediator.
		assertEquals(1, twice.mediators.size());
	}
}
