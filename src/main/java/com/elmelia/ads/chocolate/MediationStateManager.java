package com.elmelia.ads.chocolate;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide record of which partner has a request of which ad type in flight, so a partner
 * that allows no concurrent requests is kept out of a second auction.
 */
class MediationStateManager {

    /**
     * A concurrent set, since auctions on different threads may mark and clear partners at once.
     */
    private static final Set<String> inProgress = ConcurrentHashMap.newKeySet();

    private static String key(String partnerName, String adType) {
        // One entry per partner and ad type pair.
        return partnerName + "|" + adType;
    }

    static void setAdRequestInProgress(String partnerName, String adType, boolean inProgressFlag) {
        if (inProgressFlag) {
            inProgress.add(key(partnerName, adType));
        } else {
            inProgress.remove(key(partnerName, adType));
        }
    }

    static boolean isAdRequestInProgress(String partnerName, String adType) {
        return inProgress.contains(key(partnerName, adType));
    }

    /**
     * Clears every mediator of an auction, including ones never marked; removing an absent key
     * does nothing.
     */
    static void clearAdRequestInProgress(List<Mediator> mediators, String adType) {
        for (int i = 0; i < mediators.size(); i++) {
            setAdRequestInProgress(MediatorUtils.getPartnerName(mediators.get(i)), adType, false);
        }
    }
}
