package com.elmelia.ads.chocolate;

/**
 * Values shared across the SDK: the device's advertising state, the error codes reported to the
 * app, the tracker's measure codes and the partner names an app can ask for.
 */
public class LVDOConstants {

    /**
     * Advertising id of the device; empty until the first mediation manager has looked it up.
     */
    static String ADIDENTIFIER;

    /**
     * The device's limit-ad-tracking setting, read again by every mediation manager.
     */
    static boolean IS_DEVICE_DO_NOT_TRACK;

    public enum LVDOErrorCode {
        INTERNAL_ERROR,
        NO_FILL,
        SECURITY_ERROR,
        NETWORK_ERROR,
        TOO_MANY_MEDIATION_REQUESTS,
        SDK_NOT_INITIALIZED,
        AD_EXPIRED,
        AD_ALREADY_SHOWN,
        VIDEO_PLAYBACK_ERROR
    }

    /**
     * A mediator's status in an auction and the events tracked for it. getValue() is the
     * "measure" code the tracker receives.
     */
    enum BlockReason {
        /**
         * getValue() is what the tracker receives, so changing a string changes the reported
         * measure, not just a name.
         */
        WON("WIN"),
        AD_AVAILABLE("SI"),
        /**
         * Each after-auction status differs from its plain one only by the "_TO" suffix of its
         * code.
         */
        AD_AVAILABLE_AFTER_AUCTION("SI_TO"),
        AD_NOT_AVAILABLE("UI"),
        AD_NOT_AVAILABLE_AFTER_AUCTION("UI_TO"),
        TIMEOUT("TO"),
        CONCURRENT_REJECT("CR"),
        RECYCLED("RC"),
        VIEW_IMPRESSION("VI"),
        CLICK_IMPRESSION("CI"),
        AD_EXPIRE_EVENT("EXP"),
        /**
         * These three send their own constant names as codes.
         */
        BLKED_CAP("BLKED_CAP"),
        BLKED_PACING("BLKED_PACING"),
        BLKED_AD_CONTROL("BLKED_AD_CONTROL");

        private final String value;

        BlockReason(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Partners an app can restrict a request to. toString() is the partner name as the server
     * data spells it.
     */
    public enum PARTNER {
        /**
         * Compare partners by toString(), not name(): name() gives "ALL" while the server data
         * spells "all".
         */
        ALL("all"),
        CHOCOLATE("chocolate");

        private final String partnerName;

        PARTNER(String partnerName) {
            this.partnerName = partnerName;
        }

        @Override
        public String toString() {
            return partnerName;
        }
    }
}
