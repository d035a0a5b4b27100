/*
 * Checks what the SDK stores about the user and sends with the config request: custom segment
 * properties, the session count, the AB test for each ad unit and the in-app purchase total. One
 * test reads the real config request body from the server log. The others call the storage methods
 * and ConfigNetworkJob.handleResponse directly on the application context.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SegmentsTest {

	@Rule
	public final FreshSdk sdk = new FreshSdk();

	@Test
	public void configRequestCarriesSegmentsAbTestSessionsAndPurchases() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The values are stored before init, so the first config request after it must carry them.
		Chocolate.setCustomSegmentProperty(activity, "genre", "jazz");
		Chocolate.setTotalInAppPurchases(activity, 4.99f);
		ChocolateCore.setABTest(activity, "interstitial", new JSONObject("{\"group\":\"A\"}"));
		int mark = AdServerLog.mark();
		Chocolate.init(activity, "tunekast3-station");
		AdServerLog.await("init", () -> ChocolateCore.getInstance().isInitialized());
		new LVDOInterstitialAd(activity, null).loadAd(new LVDOAdRequest(activity));

		// Matches the logged POST line by the opening keys of its body; the JSON is then parsed
		// from the first brace onward.
		String request = "POST ssp2.ads.example/adserver/ssp/getconfig {\"apikey\":\"tunekast3-station\",\"ad_unit\":\"interstitial\"";
		AdServerLog.await("config request", () -> !AdServerLog.since(mark, request).isEmpty());
		String line = AdServerLog.since(mark, request).get(0);
		JSONObject body = new JSONObject(line.substring(line.indexOf('{')));
		assertEquals("jazz", body.getJSONObject("custom").getString("genre"));
		assertEquals("A", body.getJSONObject("ab_test").getString("group"));
		assertEquals(1, body.getInt("active_sessions"));
		// The purchase total is sent as a string.
		assertEquals("4.99", body.getString("in_app_purchase_amount"));
		// The reply's ab_test (stubs/adserver/data/getconfig/interstitial.json) replaces it.
		AdServerLog.await("ab test stored", () -> "B".equals(ChocolateCore.getABTest(activity, "interstitial").optString("group")));
	}

	@Test
	public void emptyKeyTypedAtRunTimeIsNotStored() {
		Context context = RuntimeEnvironment.getApplication();
		// An empty key built at run time, not taken from a constant, is not stored, which leaves
		// no properties at all.
		Chocolate.setCustomSegmentProperty(context, new String(""), "x");
		assertNull(Chocolate.getAllCustomSegmentProperties(context));
	}

	@Test
	public void segmentsSessionsAndAbTestAreStored() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Chocolate.captureContext(context);
		Chocolate.setCustomSegmentProperty(context, "a", "1");
		Chocolate.setCustomSegmentProperty(context, "b", "2");
		Chocolate.setCustomSegmentProperty(context, "c", "3");
		// A null value removes the key just as delete does, so only c is left.
		Chocolate.setCustomSegmentProperty(context, "a", null);
		Chocolate.deleteCustomSegmentProperty(context, "b");
		assertEquals("{\"c\":\"3\"}", Chocolate.getAllCustomSegmentProperties(context).toString());
		assertEquals("3", Chocolate.getCustomSegmentProperty(context, "c"));
		Chocolate.deleteAllCustomSegmentProperties(context);
		// With no properties left, the getter returns null rather than an empty object.
		assertNull(Chocolate.getAllCustomSegmentProperties(context));

		// A session counts once per 30 minutes.
		assertEquals(1, ChocolateCore.getSessionCount(context));
		ChocolateCore.incrementSession(context);
		ChocolateCore.incrementSession(context);
		assertEquals(1, ChocolateCore.getSessionCount(context));
		// Moving the stored last-session time back 31 minutes puts it outside the 30 minute
		// window, so the next increment counts.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("com.elmelia.ads.lw.LAST_SESSION", System.currentTimeMillis() - 31 * 60 * 1000).apply();
		ChocolateCore.incrementSession(context);
		assertEquals(2, ChocolateCore.getSessionCount(context));

		// The server's ab_test is kept for the ad unit until it says clear.
		ConfigNetworkJob job = new ConfigNetworkJob(null, null, new AdRequestBuilder("k", "rewardvideo", "320x480", "2.8.11"));
		String reply = "{\"auction_id\":\"a\",\"secret\":\"s\",\"tracker_endpoint\":\"t\",\"partners\":[],\"ab_test\":";
		job.handleResponse(reply + "{\"group\":\"A\"}}", new WebServiceResult());
		assertEquals("A", ChocolateCore.getABTest(context, "rewardvideo").getString("group"));
		assertNull(ChocolateCore.getABTest(context, "interstitial"));
		// A clear action removes the stored AB test.
		job.handleResponse(reply + "{\"action\":\"clear\"}}", new WebServiceResult());
		assertNull(ChocolateCore.getABTest(context, "rewardvideo"));

		// Unset fields stay out of the request.
		String body = new AdRequestBuilder("k", "interstitial", "320x480", "2.8.11").build();
		assertTrue(body, !body.contains("custom") && !body.contains("ab_test") && !body.contains("active_sessions")
				&& !body.contains("in_app_purchase_amount"));
	}
}
