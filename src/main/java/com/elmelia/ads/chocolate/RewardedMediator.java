/*
 * Runs mediation for one rewarded video ad. loadRewardedAd stores the caller's listener and starts
 * the shared auction in AdMediationManager, and startMediator registers this object so each
 * partner reports back through the MediationRewardVideoListener callbacks here. A load result
 * reaches the listener at most once: through showWinner on success or releaseRequest on failure,
 * with the shared handled flag deciding which one gets through. After the winner is shown, the
 * shown, completed, dismissed and error callbacks update impression and reward tracking and are
 * forwarded to the listener on the UI thread. clear drops the ad and the listener, so callbacks
 * still queued after it reach nobody.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class RewardedMediator extends AdMediationManager implements MediationRewardVideoListener {
    private LVDORewardedAd rewardedAd;
    private RewardedAdListener listener;
    /**
     * Reward details sent with the completion tracker; null until showRewardedAd or
     * onRewardedVideoCompleted fills it.
     */
    private List<String> rewardDetails;
    /**
     * Set by whichever of showWinner or releaseRequest runs first; the other then skips its
     * listener callback, so the listener hears at most one of loaded or failed for this request.
     */
    private boolean handled;

    RewardedMediator(Context context, LVDORewardedAd rewardedAdObject) {
        super(context);
        this.context = context;
        rewardedAd = rewardedAdObject;
    }

    //Mediation Manager implementation
    void loadRewardedAd(LVDOAdRequest adRequest, RewardedAdListener rewardedVideoListener) {
        // Same key that showRewardedAd passes to AdCache.remove; keep the two equal.
        adType = "rewardvideo";
        // The listener is stored before the load starts because showWinner and releaseRequest read
        // it once partners answer.
        listener = rewardedVideoListener;
        super.loadRewardedAd(context, adRequest);
    }

    /**
     * Swaps in a new listener and ad object without restarting mediation; callbacks that run
     * afterwards use the new pair.
     */
    void setListener(RewardedAdListener rewardedVideoListener, LVDORewardedAd rewardedAdObject) {
        listener = rewardedVideoListener;
        rewardedAd = rewardedAdObject;
    }

    void showRewardedAd() {
        try {
            if (rewardedAd != null) {
                // Copies the ad's reward details now, so the completion tracker reports them as
                // they were at show time even if the ad's own list changes later.
                rewardDetails = new ArrayList<>(rewardedAd.getRewardDetails());
            }

            // Any exception in this block is logged and falls through to releaseRequest below with
            // an internal error. That includes an exception from a winner that was never set.
            if (winner.isAdReadyToShow()) {
                winner.showRewardedAd();
                AdCache.remove(winner, "rewardvideo");
                return;
            }
        } catch (Exception e) {
            ChocolateLogger.e("RewardedMediationManager", "showRewardedAd() failed", e);
        }
        // Reached only when the winner was not ready or showing threw. If showWinner already set
        // handled, only the base release runs and the listener gets no failure callback.
        releaseRequest(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, winner);
    }

    //implementation for MediationRewardVideoListener callbacks
    @Override
    public void onRewardedVideoLoaded(final Mediator mediator, final Object rewardVideo) {
        // On a prefetch the partner's in-progress flag is cleared once it fills. On failure the
        // flag is cleared whether or not the load was a prefetch.
        if (isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }

        try {
            onMediatorFill(mediator);
        } catch (Exception e) {
            ChocolateLogger.e("RewardedMediationManager", "onRewardedVideoLoaded() failed. mediator: " + mediator + " rewardAd: " + rewardVideo, e);
        }

        // Called outside the try, so the base class still receives this partner's response even
        // when fill handling threw.
        onViewResponse(mediator, null);
    }

    @Override
    public void onRewardedVideoFailed(final Mediator mediator, final Object rewardVideo, final LVDOConstants.LVDOErrorCode errorCode) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);

        try {
            onMediatorNoFill(mediator, errorCode);
        } catch (Exception e) {
            ChocolateLogger.e("RewardedMediationManager", "onRewardedVideoFailed() failed. mediator: " + mediator + " rewardAd: " + rewardVideo + " errorCode: " + errorCode, e);
        }

        onViewResponse(mediator, null);
    }

    @Override
    public void onRewardedVideoShown(final Mediator mediator, final Object rewardVideo) {
        try {
            // Records the impression with adControl and dailyLimit before firing the partner's
            // view-impression tracker and notifying the listener.
            ChocolateCore.recordImpression(context, adType, adControl, dailyLimit);
            ChocolateLogger.d("medlogs", "Rewarded Ad Shown from : " + mediator);
            LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.BlockReason.VIEW_IMPRESSION.getValue());
            // The listener is read inside the runnable when it runs on the UI thread. If clear()
            // ran in between, the listener is null and the callback is skipped.
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewardedVideoShown(rewardedAd);
                    }
                }
            });
        } catch (Exception e) {
            ChocolateLogger.e("RewardedMediationManager", "onRewardedVideoShown() failed. mediator: " + mediator + " rewardAd: " + rewardVideo, e);
        }
    }

    @Override
    public void onRewardedVideoShownError(final Mediator mediator, Object rewardAd, final LVDOConstants.LVDOErrorCode errorCode) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Shown Error From : " + mediator);
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoShownError(rewardedAd, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoDismissed(final Mediator mediator, final Object rewardAdObject) {
        ChocolateLogger.d("medlogs", "Rewarded Ad Dismissed from : " + mediator);
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        LVDORewardedAd.setSkipPartnerName(null);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoDismissed(rewardedAd);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted(final Mediator mediator, Object rewardVideo) {
        try {
            // Used when completion arrives without showRewardedAd having taken its copy. The list
            // is used as returned, not copied.
            if (rewardDetails == null && rewardedAd != null) {
                rewardDetails = rewardedAd.getRewardDetails();
            }
            ChocolateLogger.d("medlogs", "Rewarded Completed from : " + mediator);
            LVDOAdUtil.fireRewardAdCompleteTrack(mediator, rewardDetails, serverFlag);
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        ChocolateLogger.d("RewardedMediationManager", "mLvdoRewardedAdListener: " + listener);
                        listener.onRewardedVideoCompleted(rewardedAd);
                    }
                }
            });
        } catch (Exception e) {
            ChocolateLogger.e("RewardedMediationManager", "onRewardedVideoCompleted() failed. mediator: " + mediator + " rewardAd: " + rewardVideo, e);
        }
    }

    @Override
    protected void showWinner(Mediator mediator) {
        if (handled) {
            return;
        }

        handled = true;
        // Without an ad object there is nothing to report a load on, so the request is released
        // with an internal error. Because handled is already true, releaseRequest only does the
        // base release and the listener hears nothing.
        if (rewardedAd == null) {
            ChocolateLogger.e("medlogs", "loadWinner() failed since mLvdoRewardedAd is null");
            releaseRequest(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, mediator);
            return;
        }

        rewardedAd.setAdExpiry();
        ChocolateLogger.d("medlogs", "Rewarded AD Winner from : " + mediator);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoLoaded(rewardedAd);
                }
            }
        });
    }

    @Override
    protected void releaseRequest(final LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        // The base release runs on every call, repeated ones included; only the listener
        // notification is limited to the first outcome.
        super.releaseRequest(errorCode, mediator);

        if (handled) {
            return;
        }

        handled = true;

        ChocolateLogger.d("medlogs", "Reward AD Error From : " + errorCode);

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoFailed(rewardedAd, errorCode);
                }
            }
        });
    }

    @Override
    protected void startMediator(Partner partner, Mediator mediator) {
        // Only registers this object as the partner's rewarded listener; no partner load is
        // started here.
        MediatorListeners.setRewardVideoListener(mediator, this);
    }

    @Override
    protected void clear() {
        // Partner resources and in-progress flags are freed only when mediators exist; the ad and
        // the listener are dropped either way.
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }

        rewardedAd = null;
        listener = null;
    }

    /**
     * Resumes the winning partner's ad if there is one, and pause pauses it.
     */
    public void resume() {
        if (winner != null) {
            winner.resume();
        }
    }

    public void pause() {
        if (winner != null) {
            winner.pause();
        }
    }
}
