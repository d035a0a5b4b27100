// Stand-in for the Open Measurement SDK (no registry serves it): it measures nothing; the ad
// session records the events it is told of (see adsession.AdSession.recordedEvents).
package com.iab.omid.library.chocolateplatform;

import android.content.Context;

public final class Omid {
    private Omid() {
    }

    public static String getVersion() {
        return "1.0-stand-in";
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        return getVersion().equals(version);
    }
}
