/*
 * Checks how MediatorUtils.selectWinner picks among chocolate mediators built from partner JSON.
 * Only mediators with an ad compete, the lower priority number wins, yield breaks priority ties,
 * and the result is null when none can win.
 */
package com.elmelia.ads.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediatorUtilsTest {

	/**
	 * Builds each mediator through the real partner parser and factory, with priority and yield
	 * given as JSON strings, then sets whether it has an ad.
	 */
	private static Mediator mediator(int priority, float yield, boolean hasAd) throws Exception {
		Partner partner = PartnerParser.parsePartner(new JSONObject("{\"partner_name\":\"chocolate\",\"priority\":\""
				+ priority + "\",\"yield\":\"" + yield + "\"}"));
		Mediator m = MediatorFactory.createMediator(partner, RuntimeEnvironment.getApplication());
		m.setHasAd(hasAd);
		return m;
	}

	@Test
	public void winnerIsByPriorityThenYieldAmongMediatorsWithAnAd() throws Exception {
		// Trace: lowPriority has the top yield, 9, but its priority 2 loses to priority 1. noAd is
		// skipped despite its yield of 3. Among the rest, best's yield of 2 beats lowYield's 1.
		// Only the winner is marked WON, and the losers keep a null status.
		Mediator lowPriority = mediator(2, 9f, true), best = mediator(1, 2f, true);
		Mediator noAd = mediator(1, 3f, false), lowYield = mediator(1, 1f, true);
		List<Mediator> list = new ArrayList<>(Arrays.asList(lowPriority, lowYield, noAd, best));
		assertSame(best, MediatorUtils.selectWinner(list));
		assertEquals(LVDOConstants.BlockReason.WON, best.getLVDOAdStatus());
		assertNull(lowYield.getLVDOAdStatus());

		// With equal priority and yield either one may win, so both are accepted.
		Mediator tieA = mediator(1, 2f, true), tieB = mediator(1, 2f, true);
		Mediator w = MediatorUtils.selectWinner(new ArrayList<>(Arrays.asList(lowPriority, tieA, tieB)));
		assertTrue(w == tieA || w == tieB);

		// A priority 2 mediator wins when the only priority 1 one has no ad. When no mediator has
		// an ad, or the list is empty or null, the result is null.
		assertSame(lowPriority, MediatorUtils.selectWinner(new ArrayList<>(Arrays.asList(noAd, lowPriority))));
		assertNull(MediatorUtils.selectWinner(new ArrayList<>(Arrays.asList(noAd, mediator(0, 5f, false)))));
		assertNull(MediatorUtils.selectWinner(new ArrayList<>(Arrays.asList(noAd))));
		assertNull(MediatorUtils.selectWinner(new ArrayList<>()));
		assertNull(MediatorUtils.selectWinner(null));
	}
}
