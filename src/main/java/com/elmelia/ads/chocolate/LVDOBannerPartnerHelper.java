/*
 * Process-wide cache of banner views keyed by partner name; remove() returns and drops the cached
 * view, or null.
 */
package com.elmelia.ads.chocolate;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Banner views cached by partner name.
 */
class LVDOBannerPartnerHelper {

    private static final Map<String, View> bannerCache = new HashMap<>();

    static synchronized View remove(String partnerName) {
        return bannerCache.remove(partnerName);
    }
}
