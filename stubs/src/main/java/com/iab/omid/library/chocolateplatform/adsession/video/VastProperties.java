// Stand-in for the Open Measurement SDK's VAST properties of a loaded video ad.
package com.iab.omid.library.chocolateplatform.adsession.video;

public final class VastProperties {
    private VastProperties() {
    }

    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean isAutoPlay,
            Position position) {
        return new VastProperties();
    }
}
