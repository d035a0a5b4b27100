/*
 * Checks PartnerParser on JSON arrays of partners: which ad URL counts as the secure one, and how
 * numeric fields given as strings are read.
 */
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
		// By index: 0 keeps its https secure URL. 1 has an http secure URL, so its https
		// adRequestURL is used. 2, the own chocolate partner with only an adRequestURL, has no
		// secure URL and is not secure. 3, written Chocolate with an https secure URL, is secure.
		// 4, another partner with only an http URL, is not secure. 5, with no name, counts as
		// secure.
		List<Partner> p = parse("[{\"partner_name\":\"google\",\"secureadRequestURL\":\"https://s\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"google\",\"secureadRequestURL\":\"http://s\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"chocolate\",\"adRequestURL\":\"https://a\"},"
				+ "{\"partner_name\":\"Chocolate\",\"secureadRequestURL\":\"https://s\"},"
				+ "{\"partner_name\":\"google\",\"adRequestURL\":\"http://a\"},"
				+ "{\"adRequestURL\":\"https://a\"}]");
		assertEquals("https://s", p.get(0).getAdURLSecure());
		assertTrue(p.get(0).isAdURLSecure());
		assertEquals("https://a", p.get(1).getAdURLSecure());
		assertTrue(p.get(1).isAdURLSecure());
		assertNull(p.get(2).getAdURLSecure());
		assertFalse(p.get(2).isAdURLSecure());
		assertTrue(p.get(3).isAdURLSecure());
		assertFalse(p.get(4).isAdURLSecure());
		assertTrue(p.get(5).isAdURLSecure()); // no partner name: not the own partner
	}

	@Test
	public void numbersAreReadAndEfficiencyDefaultsToUnset() throws Exception {
		Partner p = parse("[{\"partner_name\":\"unity\",\"priority\":\"3\",\"yield\":\"2.5\",\"efficiency\":\"0.5\","
				+ "\"type\":\"interstitial\"}]").get(0);
		assertEquals(3, p.getPriority());
		assertEquals(2.5f, p.getYield(), 0f);
		assertEquals(0.5f, p.getEfficiency(), 0f);
		assertEquals("interstitial", p.getType());
		// A partner without an efficiency field reads -1, which marks the value as unset rather
		// than zero.
		assertEquals(-1f, parse("[{\"partner_name\":\"unity\"}]").get(0).getEfficiency(), 0f);
	}
}
