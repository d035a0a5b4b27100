// Stand-in for the Open Measurement SDK's integration partner (the SDK that integrates it).
package com.iab.omid.library.chocolateplatform.adsession;

public final class Partner {
    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        return new Partner();
    }
}
