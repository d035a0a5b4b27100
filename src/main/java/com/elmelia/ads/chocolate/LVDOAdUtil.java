package com.elmelia.ads.chocolate;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import videocache.VideoProxy;

/**
 * Static helpers of the SDK: UI and worker threads, tracking, the stored api key, device and
 * network facts, raw resources and assets, and how much of a view is on screen.
 */
class LVDOAdUtil {

    private static final String TAG = "LVDOAdUtil";
    private static final String API_KEY = "com.elmelia.ads.lw.API_KEY";

    /**
     * The key saved by init in this process; getApiKey(Context) reads the stored one.
     */
    private static String apiKey;
    /**
     * getProxy creates this once, and the whole process then shares it.
     */
    private static VideoProxy proxy;

    interface ApiKeyCallback {
        void onApiKeyFound(String apiKey);

        void onApiKeyNotFound();
    }

    // Always posted, even from the UI thread, so the runnable runs after the caller returns.
    static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void runOnWorkerThread(Runnable runnable) {
        // Every call makes a new thread. Calls have no pool and no order between them.
        new Thread(runnable).start();
    }

    /**
     * The runnable runs on the UI thread after the delay.
     */
    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static void log(String tag, String message) {
        ChocolateLogger.d(tag, message);
    }

    /**
     * Stores the mediator's current status; it goes out with the next tracking post.
     */
    static void fireTrackEvent(Mediator mediator) {
        TrackingHelper.storeMediatorItem(mediator.mContext, mediator);
    }

    static void fireTrackEvent(Mediator mediator, String status) {
        TrackingHelper.storeMediatorStatus(mediator.mContext, mediator, status);
    }

    /**
     * The final tracking of an auction. A mediator that never answered is marked TIMEOUT, so a
     * late answer is tracked as SI_TO or UI_TO; then every mediator is stored and, unless one won,
     * the history is posted.
     */
    static void fireTrackEvent(List<Mediator> mediators, boolean prefetch, String adType) {
        // There is nothing to track, and no context either, because the context comes from the
        // first mediator.
        if (mediators == null || mediators.isEmpty()) {
            return;
        }
        log(TAG, "fireTrackEvent: " + adType + " prefetch: " + prefetch + " mediators: " + mediators.size());
        for (Mediator mediator : mediators) {
            // Only a mediator with no status yet is marked. A status that is already set is kept.
            if (mediator.getLVDOAdStatus() == null) {
                mediator.setLVDOAdStatus(LVDOConstants.BlockReason.TIMEOUT);
            }
        }
        // The first mediator's context is used for the whole list.
        TrackingHelper.sendAuctions(mediators.get(0).mContext, mediators);
    }

    /**
     * Stores the event (e.g. VI, CI, EXP) and posts the whole stored history at once.
     */
    static void fireImpressionOrClickTrack(Mediator mediator, String measure) {
        // Numbers go out as text, so a yield of 2.5 is sent as "2.5".
        TrackingHelper.sendAuctionItem(
                mediator.mContext,
                mediator.getAuctionId(),
                measure,
                mediator.mPartner.getPartnerId(),
                "" + mediator.mPartner.getYield(),
                "" + mediator.mPartner.getPriority(),
                "" + mediator.getResponseTime(),
                mediator.getAuctionSecret(),
                mediator.getTrackerEndpoint());
    }

    /**
     * With server-to-server rewards on, calls the auction's reward-complete URL with the reward
     * details (identifier, reward name, amount, secret key: InternalRewardedAd.getRewardParams).
     */
    static void fireRewardAdCompleteTrack(Mediator mediator, List<String> rewardDetails, boolean serverFlag) {
        String url = mediator.getRewardAdCompleteUrl();
        // No call is made when server rewards are off, when there is no URL, or when there are no
        // details.
        if (!serverFlag || TextUtils.isEmpty(url) || rewardDetails == null) {
            log(TAG, "fireRewardAdCompleteTrack: no server callback. serverFlag: " + serverFlag + " url: " + url);
            return;
        }
        String[] names = {"ad_identifier", "reward_name", "reward_amount", "secret_key"};
        StringBuilder builder = new StringBuilder(url);
        // The loop stops at the shorter list. With three details only the first three names are
        // sent, and a fifth detail is ignored.
        for (int i = 0; i < names.length && i < rewardDetails.size(); i++) {
            String value = rewardDetails.get(i);
            // The first parameter gets '?' unless the URL already holds one. For example, u with
            // details x and y becomes u?ad_identifier=x&reward_name=y. A null value is sent empty,
            // and Uri.encode escapes reserved characters.
            builder.append(builder.indexOf("?") < 0 ? '?' : '&').append(names[i]).append('=')
                    .append(Uri.encode(value != null ? value : ""));
        }
        new TrackingRequest(mediator.mContext).fireTrackers(builder.toString());
    }

    /**
     * Queues one tracker GET; AdTrackerTask tells the queue when it is done.
     */
    static void executeHttpGet(String url, String partner, String insecureUrl) {
        log(TAG, "executeHttpGet: " + partner + " " + url);
        EventQueueManager queue = EventQueueManager.getInstance();
        queue.enqueue(new AdTrackerTask(queue, url, insecureUrl));
    }

    /**
     * This is null until saveApiKey, or a findApiKey that found a key, has run in this process.
     */
    static String getApiKey() {
        return apiKey;
    }

    static String getApiKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(API_KEY, null);
    }

    static void saveApiKey(Context context, String key) {
        // The memory copy is set at once. apply() writes to disk in the background, while
        // preference reads in this process already see the new key.
        apiKey = key;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(API_KEY, key).apply();
    }

    /**
     * Reads the stored key on a worker thread and answers there.
     */
    static void findApiKey(final Context context, final ApiKeyCallback callback) {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                String key = getApiKey(context);
                // Only a key that is found replaces the memory copy. When no key is found, the
                // copy is left as it was.
                if (key != null) {
                    apiKey = key;
                    // Both callbacks run on the worker thread, so post to the UI thread before
                    // touching views.
                    callback.onApiKeyFound(key);
                } else {
                    callback.onApiKeyNotFound();
                }
            }
        });
    }

    static boolean isInternetAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    static String getInternetConnectionTypeString(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only these three types are named. Any other type, such as VPN or Bluetooth, is reported
        // as "unknown".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            default:
                return "unknown";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active; both callers check for that.
        return manager.getActiveNetworkInfo();
    }

    /**
     * The system's low-memory flag; false before any context was captured.
     */
    static boolean isLowMemory() {
        Context context = Chocolate.getApplicationContext();
        if (context == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.lowMemory;
    }

    /**
     * Tablet by the screen size class of the configuration: large or bigger.
     */
    static boolean isDeviceTabletDeprecated(Context context) {
        // The mask keeps only the size bits, so large and xlarge both count as tablet.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tablet by the physical screen: a diagonal of 7 inches or more.
     */
    static boolean isDeviceRealTablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each side is measured in inches. For example, 1200 px at 200 dpi is 6 in and 1920 px at
        // 200 dpi is 9.6 in, a diagonal of about 11.3 in, so the device is a tablet.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height) >= 7.0;
    }

    /**
     * OpenRTB device type: "5" tablet, "4" phone.
     */
    static String getDeviceType(Context context) {
        return isDeviceRealTablet(context) ? "5" : "4";
    }

    /**
     * The ANDROID_ID, or "na" when the device has none.
     */
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null for this id.
        return id != null ? id : "na";
    }

    /**
     * Blocks on Play services; call it off the UI thread.
     */
    static String getGooglePlayServicesAdvertisingId(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    static String getStringFromRawRes(Context context, int resId) {
        try {
            return readStream(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            ChocolateLogger.e(TAG, "getStringFromRawRes() failed", e);
            return null;
        }
    }

    static String getStringFromAssets(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            ChocolateLogger.e(TAG, "getStringFromAssets() failed: " + fileName, e);
            return null;
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The content is decoded as UTF-8 only after all of it is read. A multi-byte character
            // split across two buffer reads therefore stays intact.
            return out.toString("UTF-8");
        }
    }

    /**
     * The topmost view above this one, or null when it has no parent view.
     */
    static View getViewParent(View view) {
        View top = null;
        ViewParent parent = view.getParent();
        // The walk stops at the first parent that is not a View, which is the view root. A
        // detached view gives null.
        while (parent instanceof View) {
            top = (View) parent;
            parent = top.getParent();
        }
        return top;
    }

    /**
     * Percent of the view's area that is on screen inside the parent's visible area, from the
     * global visible rects of both; 0 when either is not visible.
     */
    static int getViewDisplayPercentage(View view, View parent) {
        Rect viewRect = new Rect();
        Rect parentRect = new Rect();
        // If either rect is not visible, or the two do not overlap, the result is 0. Otherwise
        // intersect() replaces viewRect with the overlap.
        if (!view.getGlobalVisibleRect(viewRect) || !parent.getGlobalVisibleRect(parentRect)
                || !viewRect.intersect(parentRect)) {
            return 0;
        }
        // Long math keeps large areas from overflowing int. For example, a 1080x960 visible part
        // of a 1080x1920 view gives 50.
        long visibleArea = (long) viewRect.width() * viewRect.height();
        return (int) (visibleArea * 100 / ((long) view.getWidth() * view.getHeight()));
    }

    static void clearResources(List<Mediator> mediators) {
        for (Mediator mediator : mediators) {
            // One mediator failing to clear does not stop the others from clearing.
            try {
                mediator.clear();
            } catch (Throwable t) {
                ChocolateLogger.e(TAG, "clear() failed: " + MediatorUtils.getPartnerName(mediator), t);
            }
        }
    }

    static boolean startsWithHttp(String url) {
        // The check ignores case and also matches https.
        return url != null && url.toLowerCase(Locale.US).startsWith("http");
    }

    /**
     * 0 for text that is not a number.
     */
    static int parseInt(String value) {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42, while "4.2" gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String getUTCNowTimestamp() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // result is in UTC, with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The targeting of a Chocolate ad request as JSON text: the custom segment properties, with
     * age and gender from the request. "{}" means none.
     */
    static String getStringFinalTargetParams(LVDOAdRequest request, Context context) {
        JSONObject params = Chocolate.getAllCustomSegmentProperties(context);
        // A null from the segment store becomes an empty object, so the result is at least "{}".
        if (params == null) {
            params = new JSONObject();
        }
        try {
            // Values from the request overwrite segment properties of the same name.
            if (request != null && request.getAge() != null) {
                params.put("age", request.getAge());
            }
            if (request != null && request.getGender() != null) {
                // Any gender other than MALE is sent as "f".
                params.put("gender", request.getGender() == LVDOAdRequest.LVDOGender.MALE ? "m" : "f");
            }
        } catch (JSONException e) {
            ChocolateLogger.e(TAG, "getStringFinalTargetParams() failed", e);
        }
        return params.toString();
    }

    /**
     * Every error a partner answers with is a no-fill (UI) for the tracker.
     */
    static LVDOConstants.BlockReason adStatusFrom(LVDOConstants.LVDOErrorCode errorCode) {
        // The error code is not read, so every error maps to this one status.
        return LVDOConstants.BlockReason.AD_NOT_AVAILABLE;
    }

    /**
     * The method is synchronized so that two threads calling at the same time cannot create two
     * proxies.
     */
    static synchronized VideoProxy getProxy(Context context) {
        if (proxy == null) {
            proxy = new VideoProxy(context.getApplicationContext());
        }
        return proxy;
    }
}
