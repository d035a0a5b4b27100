// Stand-in for the Open Measurement SDK's video ad position.
package com.iab.omid.library.chocolateplatform.adsession.video;

public enum Position {
    STANDALONE
}
