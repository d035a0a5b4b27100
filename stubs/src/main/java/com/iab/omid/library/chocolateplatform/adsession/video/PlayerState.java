// Stand-in for the Open Measurement SDK's video player state.
package com.iab.omid.library.chocolateplatform.adsession.video;

public enum PlayerState {
    NORMAL,
    FULLSCREEN
}
