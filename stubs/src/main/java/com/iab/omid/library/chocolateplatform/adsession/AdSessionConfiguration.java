// Stand-in for the Open Measurement SDK's ad session configuration (who owns the impression and
// the video events).
package com.iab.omid.library.chocolateplatform.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
            boolean isolateVerificationScripts) {
        return new AdSessionConfiguration();
    }
}
