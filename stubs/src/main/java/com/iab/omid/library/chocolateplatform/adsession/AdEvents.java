// Stand-in for the Open Measurement SDK's ad events: records the impression in
// AdSession.recordedEvents.
package com.iab.omid.library.chocolateplatform.adsession;

public final class AdEvents {
    private AdEvents() {
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents();
    }

    /**
     * Needs no started session, unlike the real SDK, which throws.
     */
    public void impressionOccurred() {
        AdSession.recordedEvents.add("impressionOccurred");
    }
}
