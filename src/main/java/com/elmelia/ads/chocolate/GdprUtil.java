package com.elmelia.ads.chocolate;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads whether GDPR applies from the IAB TCF key that a consent tool keeps in the default shared
 * preferences (1 applies, 0 or missing does not).
 */
class GdprUtil {

    static boolean isGdprRequired(Context context) {
        // Any value other than 1 means not required, including the default 0 used when the key is
        // absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }
}
