/*
 * Holds the VPAID ad lifecycle states and a static, mutable enabled flag.
 */
package com.elmelia.ads.chocolate;

class VpaidConstants {

    static enum AdState {
        ad_session_in_progress,
        ad_session_not_started,
        error,
        completed,
        cancelled
    }

    static boolean enabled = true;
}
