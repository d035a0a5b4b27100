/*
 * Tests ConfigNetworkJob's parsing of the auction config reply into AuctionInfo: cap, pace,
 * ad_enabled, the S2S spellings, and the rewriting of the reward URL. It also checks the error
 * codes for insecure or unusable bodies. Two tests reach below the parser: a NetworkJobThread
 * whose first request outlasts its timeout, to show that the answers are handled one at a time and
 * reported once, and HttpMessage against a local HTTP server, to show that a multi-byte body is
 * decoded whole.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConfigNetworkJobTest {

	/**
	 * No listener is set; only handleResponse is called on this job.
	 */
	private final ConfigNetworkJob job = new ConfigNetworkJob(null, "https://ssp2.ads.example/adserver/ssp/getconfig", null);

	private WebServiceResult handle(String body) {
		WebServiceResult result = new WebServiceResult();
		job.handleResponse(body, result);
		return result;
	}

	/** A valid reply with the given extra fields. */
	private AuctionInfo parse(String fields) {
		WebServiceResult result = handle("{\"auction_id\":\"a1\",\"secret\":\"s1\",\"tracker_endpoint\":\"https://t.example/trk\","
				+ "\"partners\":[{\"partner_name\":\"chocolate\",\"priority\":\"1\"}]" + fields + "}");
		assertEquals(0, result.getResultCode());
		return (AuctionInfo) result.getData();
	}

	@Test
	public void capLimitIsClampedAndReadFromTextAndIntervalIsHourOrDay() {
		// A limit of 50000 is expected to be clamped to 43000, and "12" is read from text. A
		// non-numeric limit gives 0, any interval but hour or day gives null, and a missing cap
		// gives 0 and null.
		AuctionInfo info = parse(",\"cap\":{\"limit\":50000,\"interval\":\"hour\"}");
		assertEquals(43000, info.getCapLimit());
		assertEquals(AuctionInfo.CapInterval.hour, info.getCapInterval());
		info = parse(",\"cap\":{\"limit\":\"12\",\"interval\":\"day\"}");
		assertEquals(12, info.getCapLimit());
		assertEquals(AuctionInfo.CapInterval.day, info.getCapInterval());
		info = parse(",\"cap\":{\"limit\":\"abc\",\"interval\":\"week\"}");
		assertEquals(0, info.getCapLimit());
		assertNull(info.getCapInterval());
		info = parse("");
		assertEquals("a1", info.getAuctionId());
		assertEquals("s1", info.getSecret());
		assertEquals("https://t.example/trk", info.getTrackerEndPoint());
		assertEquals(1, info.getPartners().size());
		assertEquals(0, info.getCapLimit());
		assertNull(info.getCapInterval());
	}

	@Test
	public void paceAndAdEnabled() {
		// Pace is read as a number or as text. Only false or "false" turns ads off; a missing or
		// unknown value leaves them on. The reward URL's http is expected to come back as https.
		assertEquals(5, parse(",\"pace\":5").getPace());
		assertEquals(7, parse(",\"pace\":\"7\"").getPace());
		assertTrue(parse("").isAdEnabled());
		assertFalse(parse(",\"ad_enabled\":false").isAdEnabled());
		assertFalse(parse(",\"ad_enabled\":\"false\"").isAdEnabled());
		assertTrue(parse(",\"ad_enabled\":\"maybe\"").isAdEnabled());
		assertEquals("https://r.example/done", parse(",\"reward_ad_complete_url\":\"http://r.example/done\"").getRewardAdCompleteUrl());
	}

	@Test
	public void s2sSpellings() {
		// Yes, TRUE and y count as enabled in any case. When both keys are present the value under
		// S2S decides, and with neither key S2S is off.
		assertTrue(parse(",\"S2S\":\"Yes\"").isS2SEnabled());
		assertTrue(parse(",\"s2s\":\"TRUE\"").isS2SEnabled());
		assertFalse(parse(",\"s2s\":\"no\"").isS2SEnabled());
		assertFalse(parse(",\"S2S\":\"false\",\"s2s\":\"true\"").isS2SEnabled());
		assertTrue(parse(",\"S2S\":\"y\",\"s2s\":\"false\"").isS2SEnabled());
		assertFalse(parse("").isS2SEnabled());
	}

	@Test
	public void aSlowRequestAndItsRetryFillAndReportTheResultOnce() throws Exception {
		Chocolate.captureContext(RuntimeEnvironment.getApplication());
		CountDownLatch retried = new CountDownLatch(1);
		// Counted down by each answer entering handleResponse. Only if both were inside together
		// would it reach zero before the 1-second wait times out.
		CountDownLatch overlapped = new CountDownLatch(2); // both answers in handleResponse at once
		AtomicInteger calls = new AtomicInteger(), inside = new AtomicInteger(), most = new AtomicInteger(), reports = new AtomicInteger();
		// The listener counts reports. The first request blocks until the retry has sent its own,
		// so both answers arrive close together.
		NetworkJobThread slow = new NetworkJobThread(result -> reports.incrementAndGet(), "https://ssp2.ads.example/slow", 777) {
			@Override
			String sendRequest(String url) throws Exception {
				if (calls.incrementAndGet() == 1) {
					retried.await(10, TimeUnit.SECONDS); // answers only once the 5 s timeout's retry has asked too
				} else {
					retried.countDown();
				}
				return "{}";
			}

			@Override
			void handleResponse(String response, WebServiceResult webServiceResult) {
				// most keeps the highest number of answers inside handleResponse at one time; 1
				// means they were handled one after another.
				most.accumulateAndGet(inside.incrementAndGet(), Math::max);
				overlapped.countDown();
				try {
					overlapped.await(1, TimeUnit.SECONDS); // the other answer would get here meanwhile
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				inside.decrementAndGet();
			}
		};
		slow.execute();
		// join waits for the thread, and the sleep lets the retry's later answer arrive before
		// counting.
		slow.join();
		Thread.sleep(300); // the retry's answer comes after the first one's
		// Two requests were sent, their handling never overlapped, and the listener heard one
		// result.
		assertEquals(2, calls.get());
		assertEquals(1, most.get());
		assertEquals(1, reports.get());
	}

	@Test
	public void aBodyIsDecodedWholeAcrossReads() throws Exception {
		Chocolate.captureContext(RuntimeEnvironment.getApplication());
		String body = "\u20ac".repeat(10_000); // three bytes each, so 8 KB reads split some
		// Port 0 lets the system choose a free port, and the body is sent with its exact byte
		// length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			// HttpMessage.get must return the same string, with no character garbled where a read
			// boundary splits its bytes.
			assertEquals(body, new HttpMessage("http://127.0.0.1:" + server.getAddress().getPort() + "/").get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void insecureAndBadJsonAreErrors() {
		// Null and "insecure" in any case give result code 2, SECURITY_ERROR and no data.
		for (String body : new String[]{null, "insecure", "INSECURE"}) {
			WebServiceResult result = handle(body);
			assertEquals(2, result.getResultCode());
			assertEquals(LVDOConstants.LVDOErrorCode.SECURITY_ERROR, result.getErrorCode());
			assertNull(result.getData());
		}
		// Malformed JSON and a reply with no partners list both give INTERNAL_ERROR.
		for (String body : new String[]{"{not json", "{\"auction_id\":\"a\",\"secret\":\"s\",\"tracker_endpoint\":\"t\"}"}) {
			WebServiceResult result = handle(body);
			assertEquals(2, result.getResultCode());
			assertEquals(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, result.getErrorCode());
			assertNull(result.getData());
		}
	}
}
