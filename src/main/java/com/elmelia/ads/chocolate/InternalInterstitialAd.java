/*
 * Manages the mediated interstitial behind one public ad object, with a prefetched ready ad and a
 * request throttle that are static and so shared by all instances. The constructor wraps the
 * caller's listener in one that refreshes the cache on load, clears the throttle and starts a
 * prefetch on dismissal or on a non-throttle failure, and hands the caller this instance's public
 * ad object. A load reuses this instance's own ready ad, takes over the cached ad's mediation
 * manager, or starts a fresh mediation request, in that order. show() checks the shown flag and
 * the expiry, then delegates to the mediation manager. prefetchAd loads on the UI thread into a
 * dummy ad whose callback stores the result in the cache.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.text.TextUtils;

import com.elmelia.ads.chocolate.LVDOConstants.LVDOErrorCode;

import java.util.concurrent.TimeUnit;

/**
 * Helper class that manages mediation and sits an abstraction between the mediation manager and
 * the Chocolate proxy class.  The proxy class is the actual public api that developers use.
 *
 */

class InternalInterstitialAd {

    /**
     * Source of the winner that is shown: a fresh manager, or the one taken from the cached ad in
     * loadAdInternal; clear() can set it back to null.
     */
    private InterstitialMediationManager mediationManager;
    /**
     * The wrapper built in the constructor, not the caller's listener; this is the listener handed
     * to mediation managers.
     */
    private LVDOInterstitialListener listener;
    /**
     * One ready ad for the whole process, filled by a successful prefetch or by a load while the
     * slot is empty or not ready.
     */
    private static LVDOInterstitialAd cachedAd;

    private LVDOInterstitialAd ad;
    /**
     * Absolute time in epoch milliseconds; 0 means no expiry, because isExpired returns false for
     * 0.
     */
    private long expiryTime;
    /**
     * Set by show() and cleared on each load that takes a cached ad or starts a fresh request;
     * isReady is false while it is true.
     */
    private boolean shown;
    /**
     * True from a prefetchAd call until the next fresh request; it only decides whether the
     * recycled track event fires when a cached ad is taken.
     */
    private static boolean prefetched;
    /**
     * Start time of the last accepted load across all instances; 0 lets the next load through at
     * once.
     */
    private static long lastRequestTime;

    /**
     * Partner of the last ad passed to show(); given to a prefetch as the excluded partner only
     * when the request allows all partners.
     */
    private static String skippedPartner;

    private Context context;


    public InternalInterstitialAd(final Context context, final LVDOInterstitialListener interstitialListener, LVDOInterstitialAd ad) {

        Chocolate.captureContext(context);

        this.ad = ad;
        this.context = context;

        // Mediation reports its own ad object in each callback, but every forward passes
        // InternalInterstitialAd.this.ad, so the caller sees the public ad it holds.
        this.listener = new LVDOInterstitialListener() {

            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd) {
                // update cache

                if (cachedAd == null || !cachedAd.isReady()) {
                    // A ready cached ad is kept; only an empty or unusable slot takes this load's
                    // ad.
                    cachedAd = interstitialAd;
                }

                if(interstitialListener != null){
                    interstitialListener.onInterstitialLoaded(InternalInterstitialAd.this.ad);
                }

            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd interstitialAd, LVDOErrorCode errorCode) {
                // A throttled call leaves the throttle as it is and starts nothing.
                boolean throttled = errorCode == LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS;
                // With the timestamp at 0, the next loadAd passes the 10-second check at once.
                if (!throttled) lastRequestTime = 0;
                if(interstitialListener != null){
                    interstitialListener.onInterstitialFailed(InternalInterstitialAd.this.ad,errorCode);
                }
                // Every other failure starts a prefetch, reusing the last request or a default one
                // built from the context.
                if (!throttled) InternalInterstitialAd.prefetchAd(context, mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context));
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd interstitialAd) {

                if(interstitialListener != null){
                    interstitialListener.onInterstitialShown(InternalInterstitialAd.this.ad);
                }
            }

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd interstitialAd) {
                if(interstitialListener != null){
                    interstitialListener.onInterstitialClicked(InternalInterstitialAd.this.ad);
                }
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd interstitialAd) {
                // Clearing the throttle lets the app load again as soon as the ad is closed.
                lastRequestTime = 0;

                if(interstitialListener != null){
                    interstitialListener.onInterstitialDismissed(InternalInterstitialAd.this.ad);
                }

                // prefetch on dismissal
                InternalInterstitialAd.prefetchAd(context, mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context));

            }

        };


    }

    /**
     * Results arrive only through the wrapper listener. Order matters: the throttle first, then
     * this instance's ready ad, the SDK check, the cache, and a fresh request last.
     */
    private void loadAdInternal(final LVDOAdRequest request) {

        // allow at most one request every 10 seconds; the timestamp is reset on dismissal and on
        // any failure but this throttle's own
        if (System.currentTimeMillis() - lastRequestTime > 10000) {

            // Taken before any branch, so a recycled or cached result also starts the 10-second
            // window; failures reported through the wrapper reset it. Example: a load at t=0
            // reuses a ready ad, and a load at t=4000 ms gets TOO_MANY_MEDIATION_REQUESTS because
            // 4000 is not above 10000.
            lastRequestTime = System.currentTimeMillis();

            if (isReady()) {

                if(listener != null){
                    // the current ad is still ready: fire the recycled track event and report it as loaded
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                    listener.onInterstitialLoaded(ad);
                }

                return;
            }

            if (!ChocolateCore.getInstance().isInitialized()) {
                if(listener != null){
                    listener.onInterstitialFailed(ad, LVDOErrorCode.SDK_NOT_INITIALIZED);
                }
                return;
            }

            if (cachedAd != null && cachedAd.isReady() && listener!= null) {

                    // The cache is used only when the request is null or the request accepts the
                    // cached winner's partner; otherwise the cache stays as it is and a fresh
                    // request follows.
                    ChocolateLogger.i(TAG,"loadAd. found cached ad: " + cachedAd.getWinningPartnerName());

                    // use cached ad!
                    if(request == null || (request != null && request.isPartnerNameQualified(cachedAd.getWinningPartnerName()))) {


                        // we are using our prefetched ad... re-bind the listener!
                        mediationManager = cachedAd.getMediationManager();
                        // Rebinding sends the manager's later events to this instance's wrapper
                        // instead of the prefetch callback.
                        mediationManager.setListener(listener);
                        // The cached ad's expiry carries over, so its remaining lifetime still
                        // applies.
                        expiryTime = cachedAd.getAdExpiry();
                        shown = false;
                        // The ad it came from gives it up, and the cache is cleared, so no other
                        // instance can show the same ad.
                        cachedAd.setMediationManager(null);
                        cachedAd = null;

                        if (!prefetched) {
                            // fire recycle track event only when no prefetch is pending
                            LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                        }

                        listener.onInterstitialLoaded(ad);
                        return;
                    }

            }

            // no cache, do a vanilla request

            prefetched = false;
            // Reached when there is no usable cached ad or its partner is not accepted by the
            // request.
            shown = false;
            expiryTime = 0;
            resetSkippedPartner();
            // The new manager is tied to this.ad. expiryTime stays 0 here, so the ad does not
            // expire unless extendExpiry sets a time.
            mediationManager = new InterstitialMediationManager(context, ad);
            mediationManager.loadAd(context, request, listener);

        } else {
            if (listener != null) {
                // The wrapper sees this code, so the timestamp stays set and no prefetch starts.
                listener.onInterstitialFailed(ad, LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
        }

    }


    public void loadAd(final LVDOAdRequest request) {
        loadAdInternal(request);
    }

    /**
     * Prefetches an interstitial ad into the static cache on the UI thread.
     */
    static void prefetchAd(final Context context, final LVDOAdRequest request) {

        // Set before the runnable is posted, so a load running before it executes already sees a
        // pending prefetch.
        prefetched = true;

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ChocolateLogger.d(TAG, "interstitial prefetch...");

                // Unlike loadAdInternal, a null request here does not keep the cached ad; the
                // cached ad is kept only when a non-null request accepts its partner.
                if (cachedAd != null && cachedAd.isReady()) {
                    if(request != null && request.isPartnerNameQualified(cachedAd.getWinningPartnerName())) {
                        ChocolateLogger.d(TAG, "prefetch. interstitial ad already in cache: " + cachedAd.getWinningPartnerName());
                        return;
                    }
                    ChocolateLogger.d(TAG, "prefetch. " + cachedAd.getWinningPartnerName() + " in cache, but not qualified in partner list: " + (request != null ? request.getPartnerNames() : null));
                }

                // reset the skipped partner before prefetching
                resetSkippedPartner();

                // Only the load callback is overridden; a successful prefetch replaces the cache
                // without checking it.
                DummyInterstitialListener callback = new DummyInterstitialListener(){

                    @Override
                    public void onInterstitialLoaded(LVDOInterstitialAd interstitialAd) {
                        ChocolateLogger.i(TAG, "prefetch. success: " + interstitialAd.getWinningPartnerName());
                        cachedAd = interstitialAd;
                    }
                };


                // make a dummy ad object for callback purposes
                LVDOInterstitialAd dummyAd = new LVDOInterstitialAd(context, null);
                // create a mediation manager for the ad
                dummyAd.setMediationManager(new InterstitialMediationManager(context, dummyAd));

                // flag the mediation manager as prefetching
                dummyAd.getMediationManager().setPrefetch(true);

                // Example: partner names null, empty or containing PARTNER.ALL apply the
                // exclusion; a list of specific partners does not.
                if (isAllPartnersAllowed(request)) {
                    dummyAd.getMediationManager().setExcludedPartner(skippedPartner);
                }

                // make mediationRequest
                dummyAd.getMediationManager().loadAd(context, request, callback);


            }
        });


    }

    /**
     * Each failed outcome goes to the listener: AD_ALREADY_SHOWN, AD_EXPIRED, or INTERNAL_ERROR
     * when there is no winner or showing threw.
     */
    public void show() {

        // shown is set before showInterstitialAd() is called, so it stays true even if showInterstitialAd()
        // throws. Any later call gets AD_ALREADY_SHOWN.
        if (shown) {
            if (listener != null) {
                listener.onInterstitialFailed(ad, LVDOErrorCode.AD_ALREADY_SHOWN);
            }
            return;
        }

        // An empty winner name means no mediation result is held, so control falls through to
        // INTERNAL_ERROR.
        if (!TextUtils.isEmpty(getWinningPartnerName())) {
            // check if ad is expired
            if (isExpired()) {
                // The manager is told to expire the ad before AD_EXPIRED is reported; shown stays
                // false.
                mediationManager.expireAd();
                if (listener != null) {
                    listener.onInterstitialFailed(ad, LVDOErrorCode.AD_EXPIRED);
                }
                return;
            }

            // Stored in the static field before the show attempt; resetSkippedPartner clears it on
            // the next fresh load or prefetch.
            setSkippedPartner(getWinningPartnerName());

            try {
                shown = true;
                mediationManager.showInterstitialAd();
                return;

            } catch (Exception e) {
                ChocolateLogger.e(TAG, "show() interstitial failed", e);
            }


        }

        // Reached when there is no winner or when showInterstitialAd threw.
        ChocolateLogger.e(TAG, "Could not show interstitial ad.  winning partner -> " + getWinningPartnerName());

        if (listener != null) {
            listener.onInterstitialFailed(ad, LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    void resume() {
        if (mediationManager != null) {
            try {
                // Lifecycle calls are forwarded only while a manager exists; exceptions are logged
                // and not rethrown.
                mediationManager.resume();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "resume() failed", e);
            }
        }
    }

    void pause() {
        if (mediationManager != null) {
            try {
                mediationManager.pause();
            } catch (Exception e) {
                ChocolateLogger.e(TAG, "pause() failed", e);
            }
        }
    }

    void extendExpiry() {
        // Example: called at 1,000,000 ms, it sets 4,600,000 ms, 3,600,000 ms later.
        expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
    }

    private boolean isExpired() {
        return expiryTime != 0 ? System.currentTimeMillis() > expiryTime : false;
    }

    public String getWinningPartnerName(){
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    /**
     * All five conditions must hold; an exception while checking is logged and counted as not
     * ready.
     */
    public boolean isReady(){
        try {

            if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.isAdReadyToShow()
                    && !isExpired() && !TextUtils.isEmpty(getWinningPartnerName()) && !shown) {
                return true;
            }
            return false;

        }

        catch (Exception e) {
           ChocolateLogger.e(TAG, "isReady() failed: " + e);
        }

        return false;

    }

    static void setSkippedPartner(String partnerName) {
        skippedPartner = partnerName;
    }

    void setMediationManager(InterstitialMediationManager mediationManager){
        this.mediationManager = mediationManager;
    }

    InterstitialMediationManager getMediationManager(){
        return this.mediationManager;
    }

    long getExpiry() {
        return expiryTime;
    }

    public void clear() {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A ready ad is kept on clear; only a manager that is not ready is cleared and
                // dropped, on the UI thread.
                if (!isReady()) {

                    if (mediationManager != null) {
                        try {
                            mediationManager.clear();
                        } catch (Exception e) {
                            ChocolateLogger.e(TAG, "mediationManager.clear() failed ", e);
                        }
                        mediationManager = null;
                    }
                }

            }
        });

    }

    public static void resetSkippedPartner() {
        skippedPartner = null;
    }


    static boolean isAllPartnersAllowed(LVDOAdRequest request) {
        // True for a null request or a null or empty partner list; otherwise only a list
        // containing PARTNER.ALL allows all.
        if (request == null || (request != null && request.getPartnerNames() == null) || (request != null && request.getPartnerNames().isEmpty())) {
            return true;
        }

        if (request != null && request.getPartnerNames().contains(LVDOConstants.PARTNER.ALL)) {
            return true;
        }
        return false;
    }

    private static final String TAG = "InternalInterstitialAd";


}
