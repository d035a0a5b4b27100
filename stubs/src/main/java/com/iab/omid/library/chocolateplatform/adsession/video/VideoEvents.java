// Stand-in for the Open Measurement SDK's video events: each event is recorded, by its method's
// name ("videoStart" and the duration in seconds for start), in AdSession.recordedEvents.
package com.iab.omid.library.chocolateplatform.adsession.video;

import com.iab.omid.library.chocolateplatform.adsession.AdSession;

public final class VideoEvents {
    private VideoEvents() {
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        return new VideoEvents();
    }

    public void loaded(VastProperties vastProperties) {
        AdSession.recordedEvents.add("loaded");
    }

    /**
     * This stub ignores the volume and accepts any duration or volume, unlike the Open Measurement
     * SDK, which rejects a non-positive duration or a volume outside 0 to 1.
     */
    public void start(float duration, float videoPlayerVolume) {
        AdSession.recordedEvents.add("videoStart " + duration);
    }

    public void firstQuartile() {
        AdSession.recordedEvents.add("firstQuartile");
    }

    public void midpoint() {
        AdSession.recordedEvents.add("midpoint");
    }

    public void thirdQuartile() {
        AdSession.recordedEvents.add("thirdQuartile");
    }

    public void complete() {
        AdSession.recordedEvents.add("complete");
    }

    public void pause() {
        AdSession.recordedEvents.add("pause");
    }

    public void resume() {
        AdSession.recordedEvents.add("resume");
    }

    public void skipped() {
        AdSession.recordedEvents.add("skipped");
    }

    public void volumeChange(float videoPlayerVolume) {
        AdSession.recordedEvents.add("volumeChange");
    }

    public void playerStateChange(PlayerState playerState) {
        AdSession.recordedEvents.add("playerStateChange " + playerState);
    }
}
