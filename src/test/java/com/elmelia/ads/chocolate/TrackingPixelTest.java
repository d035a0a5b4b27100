/*
 * Checks that tracker URLs go out with their macros filled in and a signature, and how that
 * signature and the device macros are computed. The first test fires real requests and reads them
 * back from the server log after a mark; the second calls applyMacros directly.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingPixelTest {

	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void trackerAndImpressionGoOutWithMacrosAndSignature() throws Exception {
		Chocolate.captureContext(context);
		// The nanosecond nonce tags both URLs, so only this run's log lines match.
		String n = "" + System.nanoTime();
		int mark = AdServerLog.mark();
		new TrackingRequest(context).fireTrackers(
				"https://ads-server.example/track/start?n=" + n + "&di=[vdo_di]&dnt=[vdo_dnt]&ts=[vdo_ts]&t=1&sign=[vdo_sign]");
		LVDOAdUtil.executeHttpGet("https://ads-server.example/track/impression?n=" + n, "chocolate", null);
		// Waits until both requests carrying the nonce have been logged after the mark.
		AdServerLog.await("pixels", () -> AdServerLog.since(mark, n).size() == 2);

		assertEquals(1, AdServerLog.since(mark, "GET ads-server.example/track/impression?n=" + n).size());
		// Log lines begin with the method and a space, so dropping the four characters of "GET "
		// and adding the scheme rebuilds the URL that was sent.
		String url = "https://" + AdServerLog.since(mark, "GET ads-server.example/track/start?n=" + n).get(0).substring(4);
		assertTrue(url, url.matches(".*&di=[^&\\[]+&dnt=[01]&ts=\\d{10}&t=1&sign=[0-9a-f]{32}"));
		// The signature is the code's own over the filled-in values.
		assertEquals(url, AdUrlBuilder.applyMacros(url.replaceFirst("sign=.*", "sign=[vdo_sign]"), context));
	}

	@Test
	public void signatureCoversTheQueryBeforeTAndMacrosFollowTheDeviceSettings() {
		String a = sign("https://x.example/p?a=1&t=2&s=[vdo_sign]");
		assertTrue(a, a.matches("[0-9a-f]{32}"));
		assertNotEquals(a, sign("https://x.example/p?a=2&t=2&s=[vdo_sign]"));
		// Changing t from 2 to 3 leaves the signature alone, while changing a from 1 to 2 alters
		// it, so only the query before t is signed.
		assertEquals(a, sign("https://x.example/p?a=1&t=3&s=[vdo_sign]"));
		// Without a t parameter, the signature macro becomes empty.
		assertEquals("https://x.example/p?a=1&s=", AdUrlBuilder.applyMacros("https://x.example/p?a=1&s=[vdo_sign]", context));
		assertNull(AdUrlBuilder.applyMacros(null, context));

		try {
			LVDOConstants.IS_DEVICE_DO_NOT_TRACK = true;
			LVDOConstants.ADIDENTIFIER = "ifa-1";
			// With do-not-track set, dnt becomes 1, di becomes the ad identifier and du becomes
			// the text na.
			assertEquals("dnt=1&di=ifa-1&du=na", AdUrlBuilder.applyMacros("dnt=[vdo_dnt]&di=[vdo_di]&du=[vdo_du]", context));
		} finally {
			LVDOConstants.IS_DEVICE_DO_NOT_TRACK = false;
			LVDOConstants.ADIDENTIFIER = null;
		}
	}

	private String sign(String url) {
		String signed = AdUrlBuilder.applyMacros(url, context);
		return signed.substring(signed.indexOf("&s=") + 3);
	}
}
