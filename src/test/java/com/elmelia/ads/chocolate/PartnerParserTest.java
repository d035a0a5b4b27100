package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartnerParserTest {

	private static List<Partner> parse(String json) throws Exception {
		return PartnerParser.parsePartners(new JSONArray(json));
	}

	@Test
	public void secureUrlPrecedence() throws Exception {
		List<Partner> p = parse("[{\"partner_name\":\"google\",\"secureadRequestURL\":\"https://s\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"google\",\"secureadRequestURL\":\"http://s\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"chocolate\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"Chocolate\",\"secureadRequestURL\":\"https://s\"},"
				+ "{\"partner_name\":\"google\",\"adRequestURL\":\"http://a\"}]");
		assertEquals("https://s", p.get(0).getAdURLSecure());
		assertTrue(p.get(0).isAdURLSecure());
		assertEquals("https://a", p.get(1).getAdURLSecure());
		assertTrue(p.get(1).isAdURLSecure());
		assertNull(p.get(2).getAdURLSecure());
		assertFalse(p.get(2).isAdURLSecure());
		assertTrue(p.get(3).isAdURLSecure());
		assertFalse(p.get(4).isAdURLSecure());
	}

	@Test
	public void laterKeysOverrideEarlierOnesAndNumbersAreRead() throws Exception {
		Partner p = parse("[{\"partner_name\":\"unity\",\"ad_placement\":\"p1\",\"placement_name\":\"p2\",\"placement_id\":\"p3\","
				+ "\"sdk_key\":\"k1\",\"app_signature\":\"k2\",\"adunit_id\":\"u1\",\"app_id\":\"u2\",\"game_id\":\"u3\","
				+ "\"priority\":\"3\",\"yield\":\"2.5\",\"efficiency\":\"0.5\",\"order\":4,\"type\":\"interstitial\"}]").get(0);
		assertEquals("p3", p.getAdPlacement());
		assertEquals("k2", p.getSdkKey());
		assertEquals("u3", p.getAdUnitId());
		assertEquals("u2", p.getAppId());
		assertEquals(3, p.getPriority());
		assertEquals(2.5f, p.getYield(), 0f);
		assertEquals(0.5f, p.getEfficiency(), 0f);
		assertEquals(4, p.getOrder());
		assertEquals("interstitial", p.getType());
		Partner q = parse("[{\"partner_name\":\"unity\",\"ad_placement\":\"p1\",\"placement_name\":\"p2\",\"adunit_id\":\"u1\"}]").get(0);
		assertEquals("p2", q.getAdPlacement());
		assertEquals("u1", q.getAdUnitId());
		assertEquals(-1f, q.getEfficiency(), 0f);
	}
}
