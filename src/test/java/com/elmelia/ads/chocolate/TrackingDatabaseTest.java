/*
 * Stores three tracking items across two auctions, then checks that the database groups them by
 * auction id, that the payload built from it nests each item as a tracker under its auction, and
 * that deleting everything empties both the database and the next payload. The store helper fixes
 * every other field, so the tracker JSON can be compared exactly.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingDatabaseTest {

	@Rule
	public final FreshSdk sdk = new FreshSdk();
	private final Context context = RuntimeEnvironment.getApplication();
	private TrackingDatabase db;

	@Before
	public void freshDatabase() {
		db = TrackingDatabase.getInstance(context);
	}

	/**
	 * Only auction id, measure, partner and secret vary between calls; priority, yield, response
	 * time, timestamp and extra1 are the same for every item.
	 */
	private void store(String auctionId, String measure, String partnerId, String secret) {
		TrackingDatabase.AuctionItem item = new TrackingDatabase.AuctionItem();
		item.auctionId = auctionId;
		item.measure = measure;
		item.partnerId = partnerId;
		item.auctionSecret = secret;
		item.priority = "1";
		item.yield = "1.5";
		item.responseTime = "20";
		item.timestamp = "2024-01-01T00:00:00.000Z";
		item.extra1 = "https://t.example/trk";
		db.storeAuctionItem(item);
	}

	@Test
	public void itemsGroupUnderTheirAuctionAndTheyGoAsOnePayloadUntilDeleted() throws Exception {
		store("a1", "SI", "p1", "s1");
		store("a1", "WIN", "p2", "s1");
		store("a2", "BLKED_CAP", null, "s2");

		// Auctions come back with a1 first, each holding its items in the order stored, so item 1
		// of a1 is the WIN row.
		List<TrackingDatabase.Auction> auctions = db.getAllAuctions();
		assertEquals(2, auctions.size());
		assertEquals("a1", auctions.get(0).auctionId);
		assertEquals("2.8.11", auctions.get(0).sdkVersion);
		assertEquals(2, auctions.get(0).items.size());
		assertEquals("WIN", auctions.get(0).items.get(1).measure);
		assertEquals("https://t.example/trk", auctions.get(0).items.get(1).extra1);
		// An item's auctionKey equals its auction's primaryKey, which is the link that groups
		// rows.
		assertEquals(auctions.get(1).primaryKey, auctions.get(1).items.get(0).auctionKey);

		JSONObject payload = TrackingHelper.buildPayload(context);
		assertEquals("2.8.11", payload.getString("version"));
		JSONArray sent = payload.getJSONArray("auctions");
		assertEquals(2, sent.length());
		JSONObject a1 = sent.getJSONObject(0);
		assertEquals("a1", a1.getString("id"));
		assertEquals("s1", a1.getString("secret"));
		JSONObject tracker = a1.getJSONArray("trackers").getJSONObject(0);
		// Tracker keys are measure, timestamp, partner_id, pri, response_time and yield in that
		// order; extra1 is not in the tracker, and the secret sits once on the auction.
		assertEquals("{\"measure\":\"SI\",\"timestamp\":\"2024-01-01T00:00:00.000Z\",\"partner_id\":\"p1\",\"pri\":\"1\","
				+ "\"response_time\":\"20\",\"yield\":\"1.5\"}", tracker.toString());
		JSONObject blocked = sent.getJSONObject(1).getJSONArray("trackers").getJSONObject(0);
		// A null partner id leaves the key out instead of writing a null value.
		assertFalse(blocked.has("partner_id"));
		assertEquals("BLKED_CAP", blocked.getString("measure"));

		// The count returned is three, matching the stored items rather than the two auctions.
		assertEquals(3, db.deleteAll());
		assertEquals(0, db.getAllAuctions().size());
		assertEquals(0, TrackingHelper.buildPayload(context).getJSONArray("auctions").length());
	}
}
