// Stand-in for the Open Measurement SDK's ad session: it measures nothing. Every event told to a
// session, to its AdEvents or to its VideoEvents is added, in order, to recordedEvents, where a
// test can read it.
package com.iab.omid.library.chocolateplatform.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSession {
    /** Events of all sessions, oldest first, e.g. "start", "impressionOccurred", "firstQuartile". */
    public static final List<String> recordedEvents = Collections.synchronizedList(new ArrayList<String>());

    private AdSession() {
    }

    /**
     * Needs no Omid activation here; the real SDK throws before activation.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession();
    }

    public void start() {
        recordedEvents.add("start");
    }

    public void finish() {
        recordedEvents.add("finish");
    }

    public void registerAdView(View adView) {
        recordedEvents.add("registerAdView");
    }

    public void addFriendlyObstruction(View view) {
        recordedEvents.add("addFriendlyObstruction");
    }
}
