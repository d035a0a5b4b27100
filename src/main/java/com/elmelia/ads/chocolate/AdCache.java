/*
 * Keeps fetchers keyed by a uid string in one static Hashtable shared across the process, logging
 * each put, get and remove. Removal happens only for a mediator whose partner name equals the
 * CHOCOLATE partner; for any other partner the entry stays in place and null is returned.
 */
package com.elmelia.ads.chocolate;

import java.util.Hashtable;
import java.util.Map;

final class AdCache {

    private static Map<String, VastAdFetcher> cache = new Hashtable<>(10);

    static void put(String uid, VastAdFetcher fetchTask) {
        // A second put for the same uid replaces the earlier fetcher, which is only logged.
        // Hashtable rejects null keys and values, so a null uid or fetcher throws
        // NullPointerException.
        VastAdFetcher prev = cache.put(uid, fetchTask);
        ChocolateLogger.i("ChocolateAdCache",
                "put: " + uid + " ChocolateAdFetcherTask: " + fetchTask + " previous entry: " + prev);
    }

    static VastAdFetcher remove(Mediator mediator, String uid) {
        if (!MediatorUtils.getPartnerName(mediator).equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            return null;
        }
        VastAdFetcher fetcher = cache.remove(uid);
        ChocolateLogger.i("ChocolateAdCache",
                "remove: " + uid + " removed entry: " + fetcher);
        return fetcher;
    }

    static VastAdFetcher get(String uid) {
        VastAdFetcher entry = cache.get(uid);
        ChocolateLogger.i("ChocolateAdCache",
                "get: " + uid + " entry: " + entry);
        return entry;
    }
}
