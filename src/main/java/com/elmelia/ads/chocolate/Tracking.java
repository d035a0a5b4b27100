package com.elmelia.ads.chocolate;

import java.io.Serializable;

/**
 * One VAST Tracking element: its event code (see VASTXmlParser), its offset (progress events) and
 * its URL.
 */
class Tracking implements Serializable {

    /**
     * Tracking is serialized inside the VASTXmlParser intent extra, so it must stay Serializable
     * with a fixed UID.
     */
    private static final long serialVersionUID = 1L;

    private final int event;
    /**
     * The raw offset attribute text, or null; VASTXmlParser.offsetToSeconds converts it.
     */
    private final String offset;
    private final String url;

    Tracking(int event, String offset, String url) {
        this.event = event;
        this.offset = offset;
        this.url = url;
    }

    int getEvent() {
        return event;
    }

    String getOffset() {
        return offset;
    }

    String getUrl() {
        return url;
    }
}
