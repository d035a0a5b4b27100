/*
 * Initializes the ad SDK once per process and keeps the shared settings and counters the ad code
 * reads. init saves the API key and sets the state to initializing. It then fetches the init
 * config on a background thread, retrying once after an IOException. The response is grouped into
 * partner lists by partner name, one mediator is initialized per group, and the callback is told
 * the result. A screen-on receiver is then registered and rewarded or interstitial ads are
 * prefetched. The static helpers keep custom segment properties, A/B test data, session counts and
 * impression caps and pacing in the default SharedPreferences.
 */
package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.iab.omid.library.chocolateplatform.Omid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Its instance fields are written both by the caller's thread in init and
 * by the background fetch thread.
 */
class ChocolateCore {
    static boolean testMode = false;
    static boolean autoClose = false;

    /**
     * Filled by parsePartnerList from the "AppSiteDetail" object of the config. Each one is null
     * when its value is missing, empty or the text "null".
     */
    static String appSiteDetail, appStoreUrl, category, publisherDomain, requester, appDomain, appName;
    /**
     * Replaced only when the config reports country US and state CA. It then takes the
     * "IABUSPrivacy_String" default preference, or "1NNN" when that preference is unset.
     */
    static String uspPrivacy = "1---";

    /**
     * Static, so the screen-on receiver is registered at most once per process, however many inits
     * succeed.
     */
    private static boolean screenReceiverRegistered = false;
    /**
     * 3,600,000 ms, and dayMillis is 86,400,000 ms; these are the two cap window lengths.
     */
    private static long hourMillis = 1000L * 60L * 60L;
    private static long dayMillis = hourMillis * 24L;

    private static ChocolateCore instance = new ChocolateCore();

    /**
     * Normal path is not_initialized, then initializing, then initialized or failed. The
     * IOException retry path goes back to not_initialized before retrying.
     */
    private enum InitState {
        not_initialized, initializing, initialized, failed
    }

    private InitState state = InitState.not_initialized;
    /**
     * One list per partner name, holding one Partner per config entry with that name. For example,
     * two entries with the same name for "interstitial" and "rewardvideo" form one list of two.
     * Cleared and rebuilt on each fetch that arrives in time.
     */
    private Map<String, List<Partner>> partnersByName = new HashMap<>(60);
    /**
     * Kept across calls, because a null callback argument does not clear it; retries reuse it.
     */
    private InitCallback initCallback;
    private LVDOAdRequest adRequest;
    /**
     * Counts IOException retries. Reaching 2 ends init as failed and resets it to 0. It is also
     * reset after a config is parsed.
     */
    private int retryCount;
    private Activity activity;
    /**
     * Reset at every init attempt, so the 7 second limit in fetchInitConfig is measured from the
     * latest retry, not the first call.
     */
    private long initStartTime;

    private ChocolateCore() {
    }

    static ChocolateCore getInstance() {
        return instance;
    }

    /**
     * Returns at once; the result arrives through the callback. A null adRequest keeps the one
     * from an earlier call, so retries reuse it.
     */
    void init(final Activity activity, final String apiKey, final LVDOAdRequest adRequest, final InitCallback callback) {
        if (!TextUtils.isEmpty(apiKey)) {
            LVDOAdUtil.saveApiKey(activity, apiKey);
        }

        Chocolate.captureContext(activity);

        ChocolateLogger.d("ChocolateInternal", "init()");
        if (callback != null) {
            this.initCallback = callback;
        }
        this.adRequest = (adRequest != null) ? adRequest : this.adRequest;
        this.activity = activity;

        // Allows at most two fetch attempts. The first IOException raises retryCount to 1 and
        // retries. A second raises it to 2, so the next call lands here and reports failure.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (initCallback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }
        // A second call during a running fetch starts no new thread. Its callback, adRequest and
        // activity were already stored above, so the running fetch uses them.
        if (state == InitState.initializing) {
            ChocolateLogger.w("ChocolateInternal", "init alreadying initializing: " + apiKey);
            return;
        }

        // Set before the thread starts, so isInitializing is true as soon as init returns.
        initStartTime = System.currentTimeMillis();
        state = InitState.initializing;

        Thread thread = new Thread() {
            public void run() {
                try {
                    ChocolateLogger.d("ChocolateInternal", "getInitConfig() retryCount: " + retryCount);
                    fetchInitConfig(ChocolateCore.this.activity, apiKey);
                } catch (IOException ex) {
                    // An IOException counts as one retry; state is set back to not_initialized
                    // first so the recursive init is not blocked by the initializing check.
                    retryCount += 1;
                    state = InitState.not_initialized;

                    // The retry runs on the background thread and starts a fresh thread of its own
                    // through init.
                    init(ChocolateCore.this.activity, apiKey, adRequest, initCallback);
                } catch (Throwable ex) {
                    // Any other failure, such as bad JSON or a missing "partner_name" or
                    // "ad_format", marks init failed with no retry. The error is reported on the
                    // UI thread.
                    ChocolateLogger.e("ChocolateInternal", "Chocolate.init() failed", ex);
                    state = InitState.failed;
                    LVDOAdUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onError("init failed. please try again.");
                            }
                        }
                    });
                }
            }
        };
        // The config fetch runs on a low priority background thread so init returns at once.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        // OMID activation runs on the caller's thread right after the fetch starts and does not
        // depend on its result; failures are only logged.
        try {
            String version = Omid.getVersion();
            boolean activated = Omid.activateWithOmidApiVersion(version, activity.getApplication());
            ChocolateLogger.e("ChocolateInternal", "OMID activateWithOmidApiVersion.  activated: " + activated);
        } catch (Throwable ex) {
            ChocolateLogger.e("ChocolateInternal", "OMID init failed", ex);
        }
    }

    /**
     * The URL is built from the API key. The response comes through CachedHttpMessage, and any
     * IOException goes up to init's retry handler.
     */
    private void fetchInitConfig(Activity activity, String apiKey) throws IOException, JSONException, Exception {
        String url = "https://ads-server.example/adserver/ssp/getinitconfig/" + apiKey + "/2.8.11";
        String responseString = new CachedHttpMessage(activity, apiKey, url).get();
        long elapsed = System.currentTimeMillis() - initStartTime;
        // A response that arrives late, for example after 7,500 ms, is dropped and init fails
        // without a retry, even though data came back.
        if (elapsed > 7000) {
            ChocolateLogger.e("ChocolateInternal", "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            state = InitState.failed;
            if (initCallback != null) {
                initCallback.onError("init failed. please try again.");
            }
            return;
        }
        List<JSONObject> list = parsePartnerList(responseString);

        partnersByName.clear();
        for (int count = 0; count < list.size(); count++) {
            JSONObject jsonObject = list.get(count);
            // Entries for the SDK's own CHOCOLATE partner are skipped, so they never get a
            // mediator.
            if (!jsonObject.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                Partner partner = PartnerParser.parsePartner(jsonObject);
                // The type is the ad_format text before the first '|', for example "rewardvideo".
                partner.setType(extractAdFormat(jsonObject.getString("ad_format")));
                if (partnersByName.containsKey(partner.getPartnerName())) {
                    partnersByName.get(partner.getPartnerName()).add(partner);
                } else {
                    List<Partner> partnersList = new ArrayList<>(3);
                    partnersList.add(partner);
                    partnersByName.put(partner.getPartnerName(), partnersList);
                }
            }
        }
        // Reset here so that a later init starts with its full retry budget.
        retryCount = 0;

        initPartners(activity);
    }

    /**
     * Returns null for a missing value, an empty string, or any case or padding of "null", for
     * example " NULL ". Otherwise it returns the string as stored, untrimmed.
     */
    private static String optNullableString(JSONObject json, String name) {
        if (json != null && name != null) {
            String string = json.optString(name, null);
            return (TextUtils.isEmpty(string)) ? null : (string.trim().toLowerCase().equals("null") ? null : string);
        }
        return null;
    }

    /**
     * Partner entries sit under the keys "0", "1", and so on, read until the first missing index.
     * For example, keys "0", "1" and "3" give two entries. Errors in the privacy and AppSiteDetail
     * part are logged and ignored. A response that is not a JSON object, or an index that is not
     * an object, throws.
     */
    static List<JSONObject> parsePartnerList(String responseString) throws Exception {
        JSONObject mainJson = new JSONObject(responseString);
        try {
            if (mainJson.has("StateCode") && mainJson.has("CountryCode")) {
                String countryCode = mainJson.getString("CountryCode").toUpperCase();
                String stateCode = mainJson.getString("StateCode").toUpperCase();
                if (countryCode.equals("US") && stateCode.equals("CA")) {
                    // Read on a worker thread, so uspPrivacy can change after this method has
                    // returned.
                    LVDOAdUtil.runOnWorkerThread(new Runnable() {
                        public void run() {
                            uspPrivacy = PreferenceManager.getDefaultSharedPreferences(Chocolate.getApplicationContext()).getString("IABUSPrivacy_String", "1NNN");
                        }
                    });
                }
            }
            if (mainJson.has("AppSiteDetail")) {
                JSONObject json = mainJson.getJSONObject("AppSiteDetail");
                appDomain = optNullableString(json, "AppDomain");
                appName = optNullableString(json, "AppName");
                appSiteDetail = optNullableString(json, "AppSiteDetail");
                appStoreUrl = optNullableString(json, "AppStoreUrl");
                category = optNullableString(json, "Category");
                publisherDomain = optNullableString(json, "PublisherDomain");
                requester = optNullableString(json, "Requester");
            }
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "", ex);
        }

        String objectName;
        List<JSONObject> list = new ArrayList<>(60);

        int count = 0;
        while (mainJson.has(objectName = "" + count)) {
            list.add(mainJson.getJSONObject(objectName));
            count += 1;
        }

        return list;
    }

    /**
     * For example, "interstitial|x" gives "interstitial". A value without '|' makes substring
     * throw, and init's Throwable handler turns that into a failed init.
     */
    private String extractAdFormat(String adFormat) {
        return adFormat.substring(0, adFormat.indexOf('|'));
    }

    private void initPartners(Activity activity) {
        // An empty partner list still counts as success.
        if (partnersByName.size() == 0) {
            ChocolateLogger.w("ChocolateInternal", "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (initCallback != null) {
                initCallback.onSuccess();
            }
            return;
        }

        for (String key : partnersByName.keySet()) {
            List<Partner> partners = partnersByName.get(key);
            // The mediator comes from the first partner of each group and gets the whole list. A
            // null mediator is skipped. A throwing mediator is logged, and the rest still run and
            // success is still reported.
            Mediator mediator = MediatorFactory.createMediator(partners.get(0), activity);
            if (mediator != null) {
                try {
                    mediator.init(activity, partners);
                } catch (Throwable ex) {
                    ChocolateLogger.e("ChocolateInternal", "mediator.init failed: " +
                            MediatorUtils.getPartnerName(mediator), ex);
                }
            }
        }

        // Saved before state and callback, so an onSuccess handler already sees the timestamp.
        saveInitTimestamp(activity);
        state = InitState.initialized;

        if (initCallback != null) {
            initCallback.onSuccess();
        }

        if (!screenReceiverRegistered) {
            screenReceiverRegistered = true;
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                activity.getApplicationContext().registerReceiver(new ScreenOnReceiver(), intentFilter);
            } catch (Throwable ex) {
                ChocolateLogger.e("ChocolateInternal", "failed to register receiver: ", ex);
            }
        }

        // Prefetch ads for the ad formats the partners support
        if (hasPartnerOfType(partnersByName, "rewardvideo") && hasPartnerOfType(partnersByName, "interstitial")) {
            // When both formats exist, the interstitial prefetch runs only when this listener's
            // reset() is called, rather than at the same time.
            LVDORewardedAd.internalPrefetch(activity, getAdRequest(activity), new DummyRewardedListener() {
                @Override
                void reset() {
                    LVDOInterstitialAd.internalPrefetch(activity, getAdRequest(activity));
                }
            });
        } else if (hasPartnerOfType(partnersByName, "rewardvideo")) {
            LVDORewardedAd.internalPrefetch(activity, getAdRequest(activity), new DummyRewardedListener());
        } else if (hasPartnerOfType(partnersByName, "interstitial")) {
            LVDOInterstitialAd.internalPrefetch(activity, getAdRequest(activity));
        }
    }

    /**
     * Builds a new default request on each call when none was supplied.
     */
    private LVDOAdRequest getAdRequest(Activity activity) {
        return (adRequest == null) ? new LVDOAdRequest(activity) : adRequest;
    }

    private void saveInitTimestamp(Activity activity) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putLong("com.elmelia.ads.lw.INIT_TIMESTAMP", System.currentTimeMillis()).apply();
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "markSuccessTimestamp() failed", ex);
        }
    }

    boolean isInitialized() {
        return state == InitState.initialized;
    }

    boolean isInitializing() {
        return state == InitState.initializing;
    }

    /**
     * Reads the JSON object stored under one preference key, changes one property and writes the
     * whole object back. An empty property name does nothing. Stored text that fails to parse is
     * logged and left unchanged.
     */
    static void setCustomSegmentProperty(Context context, String property, String value) {
        try {
            if (!TextUtils.isEmpty(property)) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
                JSONObject jobj = (json != null) ? new JSONObject(json) : new JSONObject();
                if (jobj.has(property) && value == null) {
                    jobj.remove(property);
                } else {
                    jobj.put(property, value);
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", jobj.toString()).apply();
            }
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "setCustomSegmentProperty() failed", ex);
        }
    }

    /**
     * Rewrites the stored object even when the property is absent, so with nothing stored this
     * writes "{}".
     */
    static void deleteCustomSegmentProperty(Context context, String property) {
        try {
            if (!TextUtils.isEmpty(property)) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String json = prefs.getString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
                JSONObject jobj = (json != null) ? new JSONObject(json) : new JSONObject();

                if (jobj.has(property)) {
                    jobj.remove(property);
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", jobj.toString()).apply();
            }
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "deleteCustomSegmentProperty() failed", ex);
        }
    }

    /**
     * Removes every property at once by deleting the whole preference key.
     */
    static void deleteAllCustomSegmentProperties(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS").apply();
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "deleteAllCustomSegmentProperties() failed", ex);
        }
    }

    /**
     * Returns null when nothing is stored, when the property is missing, or when the stored text
     * fails to parse.
     */
    static String getCustomSegmentProperty(Context context, String property) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);

            if (json == null) {
                return null;
            }

            JSONObject jobj = new JSONObject(json);

            return jobj.optString(property, null);
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "getCustomSegmentProperty() failed", ex);
            return null;
        }
    }

    /**
     * Returns null rather than an empty object when no property has ever been set.
     */
    static JSONObject getAllCustomSegmentProperties(Context context) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);

            if (json == null) {
                return null;
            } else {
                return new JSONObject(json);
            }
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "getAllCustomSegmentProperties() failed", ex);
            return null;
        }
    }

    /**
     * Each test is kept under its own key, made from a fixed prefix plus testName.
     */
    static JSONObject getABTest(Context context, String testName) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString("com.elmelia.ads.lw.AB_TEST_" + testName, null);

            if (json == null) {
                return null;
            }
            return new JSONObject(json);
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "getABTest() failed", ex);
            return null;
        }
    }

    /**
     * An "action" of "clear" deletes the test. Any other data is stored whole, including its
     * "action" field. Null data is ignored.
     */
    static void setABTest(Context context, String testName, JSONObject data) {
        if (data != null) {
            try {
                if (data.optString("action", "").equals("clear")) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .remove("com.elmelia.ads.lw.AB_TEST_" + testName).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("com.elmelia.ads.lw.AB_TEST_" + testName, data.toString()).apply();
                }
            } catch (Exception ex) {
                ChocolateLogger.e("ChocolateInternal", "setABTest() failed", ex);
            }
        }
    }

    /**
     * A session is counted only when more than 1,800,000 ms (30 minutes) have passed since the
     * last counted start. The very first call always counts. Calls at minutes 0, 20 and 40 count
     * at 0 and 40, because the call at 20 does not move the start.
     */
    static void incrementSession(Context context) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            long start = prefs.getLong("com.elmelia.ads.lw.LAST_SESSION", 0);
            if ((System.currentTimeMillis() - start) > 30 * 60 * 1000) {  //start of new session
                int count = prefs.getInt("com.elmelia.ads.lw.SESSION_COUNT", 0);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("com.elmelia.ads.lw.SESSION_COUNT", count + 1)
                        .putLong("com.elmelia.ads.lw.LAST_SESSION", System.currentTimeMillis())
                        .apply();
            }
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "incrementSession() failed", ex);
        }
    }

    /**
     * Returns 1 both before any session is counted and after the first one.
     */
    static int getSessionCount(Context context) {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getInt("com.elmelia.ads.lw.SESSION_COUNT", 1);
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateInternal", "incrementSession() failed", ex);
            return 1;
        }
    }


    /**
     * Returns null to allow the ad. The checks run in order: ad control, then frequency cap, then
     * pacing. An exception is logged and returns null, which allows the ad.
     */
    static LVDOConstants.BlockReason shouldSkipAd(Context ctx, String adType,
                                                   AuctionInfo.CapInterval capInterval, int maxImpr, int pacing, boolean adCtrlFlag) {
        if (!adCtrlFlag) {
            return LVDOConstants.BlockReason.BLKED_AD_CONTROL;
        }
        try {
            if (capInterval != null && maxImpr > 0) {
                // Example: an hourly cap with maxImpr 3, a window started 20 minutes ago and a
                // count of 3 returns BLKED_CAP.
                long capDurationMillis =
                        (capInterval == AuctionInfo.CapInterval.hour) ? hourMillis : dayMillis;
                long capStartMillis = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getLong(adType + "_" + "chocolate" + "_start_ts", 0);

                // The cap window starts at the first impression and is not moved forward; once it
                // is older than the interval the count no longer blocks until recordImpression
                // starts a new window.
                if (capStartMillis > 0) {
                    if (System.currentTimeMillis() - capStartMillis
                            < capDurationMillis) {
                        int imprCount = PreferenceManager.getDefaultSharedPreferences(ctx)
                                .getInt(adType + "_" + "chocolate" + "_impr_count", 0);
                        if (imprCount >= maxImpr) {
                            return LVDOConstants.BlockReason.BLKED_CAP;
                        }
                    }
                }
            }

            if (pacing > 0) {
                // A stored value of 0, meaning no recorded impression, makes the difference huge,
                // so pacing never blocks the first ad.
                long lastMillis = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getLong(adType + "_" + "last_chocolate" + "_ts", 0);
                getImpressionCount(ctx, adType);

                // pacing is in minutes, for example pacing 5 blocks for 300,000 ms after the last
                // impression. The multiply is done in long, so large values do not overflow.
                if ((System.currentTimeMillis() - lastMillis) < pacing * 60L * 1000) {
                    return LVDOConstants.BlockReason.BLKED_PACING;
                }
            }
        } catch (Throwable ex) {
            ChocolateLogger.e("ChocolateInternal", "shouldSkipAd() failed", ex);
        }

        return null;
    }

    /**
     * The stored count is reset only by recordImpression, so after a cap window expires this still
     * returns the old window's count.
     */
    static int getImpressionCount(Context ctx, String adType) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt(adType + "_" + "chocolate" + "_impr_count", 0);
    }

    /**
     * Inside a live window the count goes up by one. Otherwise a new window starts at now with a
     * count of 1. For example, a daily cap whose window began 25 hours ago restarts.
     */
    static void recordImpression(Context ctx, String adType,
                                  AuctionInfo.CapInterval capInterval, int maxImpr) {
        try {
            long nowTime = System.currentTimeMillis();
            if (capInterval != null && maxImpr > 0) {

                long capDurationMillis =
                        (capInterval == AuctionInfo.CapInterval.hour) ? hourMillis : dayMillis;
                long capStartMillis = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getLong(adType + "_" + "chocolate" + "_start_ts", 0);

                if (capStartMillis > 0) {
                    if (nowTime - capStartMillis < capDurationMillis) {
                        int imprCount = PreferenceManager.getDefaultSharedPreferences(ctx)
                                .getInt(adType + "_" + "chocolate" + "_impr_count", 0);

                        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                .putInt(adType + "_" + "chocolate" + "_impr_count", imprCount + 1).apply();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                .putLong(adType + "_" + "chocolate" + "_start_ts", nowTime)
                                .putInt(adType + "_" + "chocolate" + "_impr_count", 1)
                                .apply();
                    }
                } else {
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                            .putLong(adType + "_" + "chocolate" + "_start_ts", nowTime)
                            .putInt(adType + "_" + "chocolate" + "_impr_count", 1)
                            .apply();
                }
            }
            // Written on every impression, even without a cap, because shouldSkipAd's pacing check
            // reads it.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putLong(adType + "_" + "last_chocolate" + "_ts", nowTime)
                    .apply();

        } catch (Throwable ex) {
            ChocolateLogger.e("ChocolateInternal", "recordImpression() failed", ex);
        }
    }


    /**
     * A type match in any partner list returns true. Any exception, such as a null type, is
     * swallowed and gives false.
     */
    private static boolean hasPartnerOfType(Map<String, List<Partner>> partnersByName,
                                            String type) {
        try {
            for (String partnerName : partnersByName.keySet()) {
                for (Partner p : partnersByName.get(partnerName)) {
                    if (p.getType().equals(type)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
