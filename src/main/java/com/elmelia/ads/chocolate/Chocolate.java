package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * The SDK's public entry: init, test mode, custom segments and the user's data. The work is done
 * by ChocolateCore and SegmentPreferences.
 */
public class Chocolate {

    /**
     * Holding the application context statically keeps no activity alive. It stays null until
     * captureContext gets a non-null context.
     */
    private static Context applicationContext;

    private Chocolate() {
    }

    /**
     * With no callback given, the outcome of init is not reported to the app.
     */
    public static void init(Activity activity, String apiKey) {
        init(activity, apiKey, null, null);
    }

    public static void init(Activity activity, String apiKey, InitCallback callback) {
        init(activity, apiKey, null, callback);
    }

    /**
     * Every init overload ends here. adRequest and callback may be null.
     */
    public static void init(Activity activity, String apiKey, LVDOAdRequest adRequest, InitCallback callback) {
        ChocolateCore.getInstance().init(activity, apiKey, adRequest, callback);
    }

    static void captureContext(Context context) {
        // A null context leaves the previously captured context in place.
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * In test mode ads come from the SDK's own VAST files instead of the ad server.
     */
    public static boolean isTestModeEnabled() {
        return ChocolateCore.testMode;
    }

    public static void setTestModeEnabled(boolean enabled) {
        // This is a static flag shared by the whole process, and it applies to requests made after
        // the change.
        ChocolateCore.testMode = enabled;
    }

    public static JSONObject getAllCustomSegmentProperties(Context context) {
        return ChocolateCore.getAllCustomSegmentProperties(context);
    }

    public static void setCustomSegmentProperty(Context context, String property, String value) {
        ChocolateCore.setCustomSegmentProperty(context, property, value);
    }

    public static String getCustomSegmentProperty(Context context, String property) {
        return ChocolateCore.getCustomSegmentProperty(context, property);
    }

    public static void deleteCustomSegmentProperty(Context context, String property) {
        ChocolateCore.deleteCustomSegmentProperty(context, property);
    }

    public static void deleteAllCustomSegmentProperties(Context context) {
        ChocolateCore.deleteAllCustomSegmentProperties(context);
    }

    public static float getTotalInAppPurchases(Context context) {
        return SegmentPreferences.getTotalInAppPurchases(context);
    }

    public static void setTotalInAppPurchases(Context context, float total) {
        SegmentPreferences.setTotalInAppPurchases(context, total);
    }

    public static String getUserId(Context context) {
        return SegmentPreferences.getUserId(context);
    }

    public static void setUserId(Context context, String userId) {
        SegmentPreferences.setUserId(context, userId);
    }
}
