/*
 * Parses VAST documents from raw resources and inline strings and checks what the parser exposes:
 * media and click URLs, impressions, wrapper tag URIs, VPAID detection, skip offsets, tracking
 * events mapped to player codes, verification resources, priority and price. Wrapper tag URIs
 * reach the test through the callback passed to the constructor and are collected in wrapperUrls.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VASTXmlParserTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Receives each wrapper ad tag URI the parser reports; JUnit creates a new list for each test
	 * method.
	 */
	private final List<String> wrapperUrls = new ArrayList<>();

	private VASTXmlParser parse(String xml) throws Exception {
		// The first argument is the callback the parser calls with a wrapper's tag URI.
		return new VASTXmlParser(wrapperUrls::add, xml);
	}

	private VASTXmlParser raw(int id) throws Exception {
		return parse(LVDOAdUtil.getStringFromRawRes(context, id));
	}

	private static final String T = "https://ads-server.example/track/";

	@Test
	public void inlineVast2And4GiveMediaClicksImpressionsAndNoWrapper() throws Exception {
		// vast2 and vast4 must give identical media, click, click-tracking and impression values.
		for (int id : new int[]{R.raw.vast2, R.raw.vast4}) {
			VASTXmlParser p = raw(id);
			assertFalse(p.hasWrapper());
			assertFalse(p.isVpaid);
			assertEquals("https://ads-server.example/media/video.mp4", p.getMediaFileUrl());
			assertEquals("https://ads-server.example/landing", p.getClickThroughUrl());
			assertEquals(Arrays.asList(T + "click"), p.getClickTrackingUrls());
			assertArrayEquals(new String[]{T + "impression"}, p.getImpressions());
		}
		// Neither inline document calls the wrapper callback.
		assertTrue(wrapperUrls.isEmpty());
		assertNull(raw(R.raw.vast2).getSkipOffset());
		assertEquals("00:00:05", raw(R.raw.vast4).getSkipOffset());
	}

	@Test
	public void wrapperReportsItsTagUrlAndVpaidIsDetected() throws Exception {
		VASTXmlParser w = parse("<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI><![CDATA[ https://x.example/inline.xml ]]>"
				+ "</VASTAdTagURI><Impression>https://x.example/wi</Impression></Wrapper></Ad></VAST>");
		assertTrue(w.hasWrapper());
		// The CDATA text is reported with its surrounding spaces trimmed.
		assertEquals(Arrays.asList("https://x.example/inline.xml"), wrapperUrls);
		assertArrayEquals(new String[]{"https://x.example/wi"}, w.getImpressions());
		// A wrapper has no media file URL of its own.
		assertNull(w.getMediaFileUrl());

		VASTXmlParser v = raw(R.raw.vast_vpaid);
		assertTrue(v.isVpaid);
		assertFalse(v.hasWrapper());
		// A VPAID ad also reports no plain media file URL.
		assertNull(v.getMediaFileUrl());
	}

	@Test
	public void skipOffsetInClockTimeAndPercent() throws Exception {
		VASTXmlParser p = raw(R.raw.vast2);
		assertEquals(5, p.offsetToSeconds(10, "00:00:05"));
		// Clock time is hours, minutes and seconds with the fraction dropped: 1×3600 + 2×60 + 5 =
		// 3725.
		assertEquals(3725, p.offsetToSeconds(10, "01:02:05.750"));
		// A percent is taken of the first argument, the duration: 50% of 10 is 5.
		assertEquals(5, p.offsetToSeconds(10, "50%"));
		// 25% of 30 is 7.5, which is truncated to 7.
		assertEquals(7, p.offsetToSeconds(30, "25%"));
		assertEquals(-1, p.offsetToSeconds(10, null));
		// A bare number, null, or non-numeric clock fields all give -1.
		assertEquals(-1, p.offsetToSeconds(10, "5"));
		assertEquals(-1, p.offsetToSeconds(10, "aa:bb:cc"));
	}

	@Test
	public void trackingEventsGetThePlayersCodes() throws Exception {
		VASTXmlParser p = raw(R.raw.vast4);
		String[] names = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "skip"};
		int[] codes = {2, 3, 4, 5, 6, 9, 10, 13};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(names[i], Arrays.asList(T + names[i]), p.getTrackingUrls(codes[i]));
		}
		assertEquals(Arrays.asList(T + "close"), p.getTrackingUrls(12));
		assertEquals(Arrays.asList(T + "progress"), p.getTrackingUrls(14));
		Tracking progress = p.getTrackingEvents().get(5);
		assertEquals(14, progress.getEvent());
		// The progress event keeps its offset attribute alongside its code 14.
		assertEquals("00:00:05", progress.getOffset());
		assertEquals(10, p.getTrackingEvents().size());

		// Seven Tracking elements give five events: fullscreen and playerExpand both map to 11,
		// exitFullscreen to 16, volumeChange to 15 and close to 12. creativeView and the start
		// with a blank URL are not kept.
		VASTXmlParser q = parse("<VAST><Ad><InLine><Creatives><Creative><Linear><TrackingEvents>"
				+ "<Tracking event=\"fullscreen\">u11</Tracking><Tracking event=\"playerExpand\">u11b</Tracking>"
				+ "<Tracking event=\"exitFullscreen\">u16</Tracking><Tracking event=\"volumeChange\">u15</Tracking>"
				+ "<Tracking event=\"close\">u12</Tracking><Tracking event=\"creativeView\">u0</Tracking>"
				+ "<Tracking event=\"start\"> </Tracking></TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>");
		assertEquals(Arrays.asList("u11", "u11b"), q.getTrackingUrls(11));
		assertEquals(Arrays.asList("u16"), q.getTrackingUrls(16));
		assertEquals(Arrays.asList("u15"), q.getTrackingUrls(15));
		assertEquals(Arrays.asList("u12"), q.getTrackingUrls(12));
		assertEquals(5, q.getTrackingEvents().size());
	}

	@Test
	public void verificationResourcesInVast4OrAnExtension() throws Exception {
		assertEquals(1, raw(R.raw.vast4).getVerificationScriptResources().size());
		assertEquals(1, raw(R.raw.vast_verifications_extension).getVerificationScriptResources().size());
		assertEquals(0, raw(R.raw.vast2).getVerificationScriptResources().size());
		// Only the verification with a JavaScriptResource counts; the one with only parameters is
		// dropped.
		VASTXmlParser p = parse("<VAST><Ad><InLine><AdVerifications><Verification vendor=\"a\">"
				+ "<VerificationParameters>x</VerificationParameters></Verification>"
				+ "<Verification vendor=\"b\"><JavaScriptResource>https://b.example/v.js</JavaScriptResource></Verification>"
				+ "</AdVerifications></InLine></Ad></VAST>");
		assertEquals(1, p.getVerificationScriptResources().size());
	}

	@Test
	public void priorityAndPriceFromTheResponseElseZeroAndMinusOne() throws Exception {
		// vast4 supplies a priority of 5 and a price of 1.5.
		VASTXmlParser p = raw(R.raw.vast4);
		assertEquals(5, p.getPriority());
		assertEquals(1.5f, p.getPrice(), 0f);
		VASTXmlParser none = raw(R.raw.vast2);
		assertEquals(0, none.getPriority());
		assertEquals(-1f, none.getPrice(), 0f);
		// Text that isn't a number falls back to the same defaults as a missing element: priority
		// 0 and price -1.
		VASTXmlParser bad = parse("<VAST><Ad><InLine><Pricing>n/a</Pricing><Extensions><Extension>"
				+ "<Priority>high</Priority></Extension></Extensions></InLine></Ad></VAST>");
		assertEquals(0, bad.getPriority());
		assertEquals(-1f, bad.getPrice(), 0f);
	}
}
