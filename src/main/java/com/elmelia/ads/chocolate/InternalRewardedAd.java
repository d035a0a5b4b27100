/*
 * Loads and shows a rewarded video ad for one LVDORewardedAd through a RewardedMediator. loadAd
 * follows a fixed order: a 10 s throttle shared by all instances, then reuse of this instance's
 * own unshown ad, an SDK initialization check, reuse of a static cached ad left by a prefetch or
 * an earlier load, and finally a fresh mediated load. The internal listener relays callbacks with
 * this instance's ad. After a dismissal, or a failure other than the throttle, it also clears the
 * throttle and prefetches the next ad into the cache. show stores the reward settings that
 * getRewardParams later returns, and records the shown partner in the static skip tag.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class InternalRewardedAd {

    /**
     * Static ad with a loaded winner, shared by all instances; loadAd takes it and clears it,
     * while prefetch and the internal listener fill it.
     */
    private static LVDORewardedAd cachedAd;
    /**
     * Name of the partner whose ad was last shown; static, so it outlives the instance that set
     * it.
     */
    private static String skipTag;
    private static boolean prefetchRequested;
    /**
     * Static; reset to 0 after a dismissal or an unthrottled failure, which lets the next loadAd
     * through at once.
     */
    private static long lastLoadTime;
    private Context context;
    private LVDORewardedAd rewardedAd;
    private RewardedAdListener listener;
    /**
     * Reward settings from the last show call; getRewardParams replaces empty ones with defaults.
     */
    private String adIdentifier = "";
    private String secretKey = "";
    private String rewardName = "";
    private String rewardAmount = "";
    private boolean alreadyShown;
    private long expiryTime;
    private RewardedMediator mediationManager;

    public InternalRewardedAd(Context context, RewardedAdListener externalListener, LVDORewardedAd rewardedAd) {
        Chocolate.captureContext(context);
        this.rewardedAd = rewardedAd;
        this.context = context;

        // Forwards callbacks with this wrapper's rewardedAd. Dismissal and any failure but the rate
        // limit's own also reset the rate limit and start a prefetch with the last request, or a
        // fresh one when there is no manager.
        listener = new RewardedAdListener() {

            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd ad) {
                // A ready cached ad is kept; only an empty or spent cache takes this one.
                if (cachedAd == null || !cachedAd.isReady()) {
                    cachedAd = ad;
                }

                if (externalListener != null) {
                    externalListener.onRewardedVideoLoaded(rewardedAd);
                }
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode) {
                // A throttled call leaves the throttle as it is and starts nothing.
                boolean throttled = errorCode == LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS;
                if (!throttled) lastLoadTime = 0;
                if (externalListener != null) {
                    externalListener.onRewardedVideoFailed(rewardedAd, errorCode);
                }

                // The prefetch reuses the manager's last request; with no manager, a new default
                // request is built.
                LVDOAdRequest request = mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context);
                if (!throttled) prefetch(context, request, null);
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd ad) {
                if (externalListener != null) {
                    externalListener.onRewardedVideoShown(rewardedAd);
                }
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode) {
                if (externalListener != null) {
                    externalListener.onRewardedVideoShownError(rewardedAd, errorCode);
                }
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd ad) {
                lastLoadTime = 0;
                if (externalListener != null) {
                    externalListener.onRewardedVideoDismissed(rewardedAd);
                }

                prefetch(context, mediationManager != null ? mediationManager.adRequest : new LVDOAdRequest(context), null);
            }

            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd ad) {
                if (externalListener != null) {
                    externalListener.onRewardedVideoCompleted(rewardedAd);
                }
            }

        };
    }

    void loadAd(LVDOAdRequest adRequest) {
        // 10 s limit. The rejection goes through the internal listener, which leaves lastLoadTime
        // as it is, so every call within the 10 s is rejected.
        if (System.currentTimeMillis() - lastLoadTime <= 10000) {
            if (listener != null) {
                listener.onRewardedVideoFailed(rewardedAd, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
            return;
        } else {
            // Taken before the later checks, so any accepted call, even one answered by recycling,
            // opens a new 10 s window.
            lastLoadTime = System.currentTimeMillis();
        }

        if (isReady()) {
            if (listener != null) {
                // Passing through the internal listener also lets this instance's ad fill an empty
                // or spent cache.
                LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                listener.onRewardedVideoLoaded(rewardedAd);
            }
            return;
        }

        if (!ChocolateCore.getInstance().isInitialized()) {
            if (listener != null) {
                // This failure goes through the internal listener, so it resets the throttle and
                // starts a prefetch.
                listener.onRewardedVideoFailed(rewardedAd, LVDOConstants.LVDOErrorCode.SDK_NOT_INITIALIZED);
            }
            return;
        }

        // load cached ad
        if (cachedAd != null && cachedAd.isReady() && listener != null) {
            ChocolateLogger.i("InternalRewardedAd", "loadAd. found cached ad: " + cachedAd.getWinningPartnerName());
            if (adRequest == null || (adRequest != null && adRequest.isPartnerNameQualified(cachedAd.getWinningPartnerName()))) {
                mediationManager = cachedAd.getMediationManager();
                mediationManager.setListener(listener, rewardedAd);
                // Expiry is inherited from the cached ad, so its 60-minute window keeps counting
                // from that ad's own load.
                expiryTime = cachedAd.getAdExpiry();
                alreadyShown = false;
                // The ad it came from gives it up, and the cache is cleared, so only one instance
                // can show it.
                cachedAd.setMediationManager(null);
                cachedAd = null;
                if (!prefetchRequested) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                }
                listener.onRewardedVideoLoaded(rewardedAd);
                return;
            }
        }

        // Fresh load: the earlier state is cleared, and expiryTime stays 0 until startExpiryTimer
        // runs.
        prefetchRequested = false;
        alreadyShown = false;
        expiryTime = 0;

        clearSkipTag();

        mediationManager = new RewardedMediator(context, rewardedAd);
        mediationManager.loadRewardedAd(adRequest, listener);
    }

    static void prefetch(final Context context, final LVDOAdRequest adRequest, final DummyRewardedListener callback) {
        // Set at once, before the posted work runs, so a cache hand-over in loadAd fires no
        // RECYCLED event until a fresh load clears the flag.
        prefetchRequested = true;

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChocolateLogger.d("InternalRewardedAd", "rewarded prefetch...");

                // Unlike in loadAd, a null request does not match the cached ad here, so a new
                // prefetch starts.
                if (cachedAd != null && cachedAd.isReady()) {

                    if (adRequest != null && adRequest.isPartnerNameQualified(cachedAd.getWinningPartnerName())) {
                        ChocolateLogger.d("InternalRewardedAd", "prefetch. rewarded ad already in cache: " + cachedAd.getWinningPartnerName());
                        return;
                    } else {
                        ChocolateLogger.d("InternalRewardedAd", "prefetch. " + cachedAd.getWinningPartnerName() +
                                " in cache, but not qualified in partner list: " + (adRequest != null ? adRequest.getPartnerNames() : null));
                    }
                }

                clearSkipTag();

                DummyRewardedListener listener = new DummyRewardedListener() {
                    @Override
                    public void onRewardedVideoLoaded(LVDORewardedAd rewardedAd) {
                        ChocolateLogger.i("InternalRewardedAd", "prefetch. success: " + rewardedAd.getWinningPartnerName());
                        // Replaces the cache unconditionally; callback.reset runs on success and
                        // on failure alike.
                        cachedAd = rewardedAd;
                        if (callback != null) {
                            callback.reset();
                        }
                    }

                    @Override
                    public void onRewardedVideoFailed(LVDORewardedAd rewardedAd, LVDOConstants.LVDOErrorCode errorCode) {
                        if (callback != null) {
                            callback.reset();
                        }
                    }
                };

                // A new ad with no external listener owns a manager flagged as a prefetch; this
                // load is not throttled.
                LVDORewardedAd rewardedAd = new LVDORewardedAd(context, null);
                rewardedAd.setMediationManager(new RewardedMediator(context, rewardedAd));
                rewardedAd.getMediationManager().setPrefetch(true);

                // let the prefetch skip the partner whose ad was last shown
                if (LVDOInterstitialAd.allowPrefetchSkipping(adRequest)) {
                    rewardedAd.getMediationManager().setExcludedPartner(skipTag);
                }

                rewardedAd.getMediationManager().loadRewardedAd(adRequest, listener);
            }
        });
    }

    /**
     * Show the rewarded video.
     *
     * @param secretKey    - key for the server-to-server callback.
     * @param adIdentifier - placement name; LVDOConstants.ADIDENTIFIER is used when empty.
     * @param rewardName   - name of the reward; "coin" is used when empty.
     * @param rewardAmount - amount of the reward; "1" is used when empty.
     * @throws IllegalArgumentException if a server-to-server callback is required and secretKey is empty.
     */

    public void show(String secretKey, String adIdentifier, String rewardName, String rewardAmount) throws IllegalArgumentException {
        if (alreadyShown) {
            if (listener != null) {
                listener.onRewardedVideoFailed(rewardedAd, LVDOConstants.LVDOErrorCode.AD_ALREADY_SHOWN);
            }
            return;
        }

        // Stored before any check, so getRewardParams reflects these arguments even when the show
        // fails.
        this.adIdentifier = adIdentifier;
        this.secretKey = secretKey;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;

        // With no winner name, execution falls through to the shown-error report below.
        if (!TextUtils.isEmpty(getWinningPartnerName())) {
            if (isExpired()) {
                mediationManager.expireAd();
                if (listener != null) {
                    listener.onRewardedVideoFailed(rewardedAd, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
                }
                return;
            }

            // With the server-to-server flag set, an empty secret key throws before the ad is
            // marked shown, so the ad stays showable.
            if (mediationManager.serverFlag) {

                if (TextUtils.isEmpty(secretKey)) {
                    throw new IllegalArgumentException("Please enter valid secret key for getting server-to-server callback.");
                }
            }

            // The skip tag is set before the show call, whether or not that call succeeds.
            setSkipTag(getWinningPartnerName());

            try {
                // Set before showRewardedAd(). On an exception the ad stays marked shown, and
                // ShownError with INTERNAL_ERROR follows.
                alreadyShown = true;
                mediationManager.showRewardedAd();
                return;
            } catch (Exception e) {
                ChocolateLogger.e("InternalRewardedAd", "showRewardAd() failed", e);
            }
        }

        // Reached when there is no winner or showRewardedAd threw. It is reported through
        // onRewardedVideoShownError, not onRewardedVideoFailed, so no prefetch starts.
        ChocolateLogger.e("InternalRewardedAd", "Could not show rewarded ad.  winning partner -> " + getWinningPartnerName());

        if (listener != null) {
            listener.onRewardedVideoShownError(rewardedAd, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }


    List<String> getRewardParams() {
        // Fixed order: identifier, reward name, amount, secret key. For example, show("k", "", "",
        // "5") yields [LVDOConstants.ADIDENTIFIER, "coin", "5", "k"]; the secret key gets no
        // default.
        List<String> params = new ArrayList<>(4);
        params.add(TextUtils.isEmpty(adIdentifier) ? LVDOConstants.ADIDENTIFIER : adIdentifier);
        params.add(TextUtils.isEmpty(rewardName) ? "coin" : rewardName);
        params.add(TextUtils.isEmpty(rewardAmount) ? "1" : rewardAmount);
        params.add(secretKey);
        return params;
    }

    void resume() {
        if (mediationManager != null) {
            try {
                mediationManager.resume();
            } catch (Exception e) {
                ChocolateLogger.e("InternalRewardedAd", "resume() failed", e);
            }
        }
    }

    void pause() {
        if (mediationManager != null) {
            try {
                mediationManager.pause();
            } catch (Exception e) {
                ChocolateLogger.e("InternalRewardedAd", "pause() failed", e);
            }
        }
    }

    void startExpiryTimer() {
        // Sixty minutes from now in epoch milliseconds; an expiryTime of 0 means the timer never
        // started, and isExpired treats that as not expired.
        expiryTime = TimeUnit.MINUTES.toMillis(60) + System.currentTimeMillis();
    }

    long getExpiryTime() {
        return expiryTime;
    }

    private boolean isExpired() {
        return expiryTime != 0 && System.currentTimeMillis() > expiryTime;  // past expiration
    }

    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }

    public boolean isReady() {
        try {
            // Unlike the preroll check, this also asks the winner whether its ad can play; any
            // exception from these calls yields false.
            return mediationManager != null
                    && mediationManager.winner != null
                    && mediationManager.winner.isAdReadyToShow()
                    && !isExpired()
                    && !TextUtils.isEmpty(getWinningPartnerName())
                    && !alreadyShown;
        } catch (Exception e) {
            ChocolateLogger.e("InternalRewardedAd", "isReady() failed", e);
        }
        return false;
    }

    static void setSkipTag(String skipTag) {
        InternalRewardedAd.skipTag = skipTag;
    }

    /**
     * On the UI thread: a manager without a ready ad gets clear() and is dropped; one with a
     * ready ad is kept.
     */
    public void destroy() {
        LVDOAdUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isReady()) {
                    if (mediationManager != null) {
                        try {
                            mediationManager.clear();
                        } catch (Exception e) {
                            ChocolateLogger.e("InternalRewardedAd", "mediationManager.clear() failed ", e);
                        }
                        // Once the manager is dropped, getWinningPartnerName returns "" and show
                        // reports a shown error.
                        mediationManager = null;
                    }
                }

            }

        });
    }

    RewardedMediator getMediationManager() {
        return mediationManager;
    }

    void setMediationManager(RewardedMediator mediationManager) {
        this.mediationManager = mediationManager;
    }

    public static void clearSkipTag() {
        skipTag = null;
    }
}
