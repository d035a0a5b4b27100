/*
 * Stores two segment values in the app's default shared preferences: a running in-app purchase
 * total and a user id. Each setter is paired with a getter on the same key, and every failure is
 * only logged.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.preference.PreferenceManager;

class SegmentPreferences {

    private final static String INAPPPURCHASES = "com.elmelia.ads.lw.total-inapp-purchases";
    private final static String CHOCOLATE_USERID = "com.elmelia.ads.lw.chocolate_userid";

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value.
     */
    public static void setTotalInAppPurchases(Context context, float value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putFloat(INAPPPURCHASES, value)
                    .apply();
        } catch (Exception e) {
            ChocolateLogger.e("SegmentsAB", "setTotalInAppPurchases() failed", e);
        }
    }

    /**
     * Returns 0 both when no total was ever stored and when reading fails, so callers cannot tell
     * those cases apart.
     */
    public static float getTotalInAppPurchases(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat(INAPPPURCHASES, 0);
        } catch (Exception e) {
            ChocolateLogger.e("SegmentsAB", "getTotalInAppPurchases() failed", e);
        }
        return 0;
    }

    public static void setUserId(Context context, String value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(CHOCOLATE_USERID, value)
                    .apply();
        } catch (Exception e) {
            ChocolateLogger.e("SegmentsAB", "setUserId() failed", e);
        }
    }

    /**
     * Returns null both when no id is stored and when the read fails.
     */
    public static String getUserId(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(CHOCOLATE_USERID, null);
        } catch (Exception e) {
            ChocolateLogger.e("SegmentsAB", "getTotalInAppPurchases() failed", e);
        }
        return null;
    }

}
