/*
 * Runs mediation for preroll video ads on top of AdMediationManager. loadAd stores the app's
 * listener and starts a sized load through the base class. Partner events come back through the
 * MediationPrerollVideoListener methods, which clear per-partner in-progress flags, hand fill and
 * no-fill results to the base class, and forward events to the listener. showWinner reports a load
 * only once, guarded by adShown. showPrerollAd then plays the winner into the prerollAd container,
 * tracks the impression and drops the winner from AdCache.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.view.View;

class PrerollMediationManager extends AdMediationManager implements MediationPrerollVideoListener {

    private PreRollVideoAd prerollAd;
    private PrerollAdListener listener;
    /**
     * Set by the first showWinner and reset only in releaseRequest, so later winners do not report
     * a second load.
     */
    private boolean adShown = false;

    PrerollMediationManager(Context context, PreRollVideoAd prerollAd) {
        super(context);
        this.prerollAd = prerollAd;
    }

    void setPrerollAd(PreRollVideoAd prerollAd) {
        this.prerollAd = prerollAd;
    }

    void loadAd(Context context, LVDOAdRequest request, LVDOAdSize adSize, PrerollAdListener listener) {
        // The in-progress flags below are keyed by adType, so adType must be set before the load
        // starts.
        this.adType = "preroll";
        this.listener = listener;
        super.loadBannerWithSize(context, request, adSize);
    }

    @Override
    public void onPrerollAdLoaded(Mediator mediator, View adView) {
        //handle prefetch logic here if it is prefetch,
        //if it is prefetch, set in progress back to false. so future call can move on
        if (isPrefetch()) {
            // Only a prefetch clears its flag on load. A regular load keeps the flag set until
            // completion, failure or clear.
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }
        onMediatorFill(mediator);
        onViewResponse(mediator, adView);
    }

    @Override
    public void onPrerollAdClicked(Mediator mediator, View adView) {
        ChocolateLogger.d("medlogs", "Preroll Clicked from : " + mediator);
        // The click is tracked before the listener hears of it.
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.BlockReason.CLICK_IMPRESSION.getValue());

        if (listener != null) {
            listener.onPrerollAdClicked(adView);
        }
    }

    @Override
    public void onPrerollAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode) {
        // A failure clears the flag whether or not this was a prefetch.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        onMediatorNoFill(mediator, errorCode);
        onViewResponse(mediator, adView);
    }

    @Override
    public void onPrerollAdCompleted(Mediator mediator, View adView) {
        ChocolateLogger.d("medlogs", "Preroll Ad Completed for partner..." + mediator);
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        if (listener != null)
            listener.onPrerollAdCompleted(adView);
        // After playback the container is emptied on the UI thread.
        removeAdViews();
    }
    
    @Override
    public void onPrerollAdShown(Mediator mediator, View adView) {
        ChocolateLogger.d(PrerollMediationManager.class.getSimpleName(), "onPrerollAdShown()");
        // With no listener set, this event is dropped.
        if (listener != null)
            listener.onPrerollAdShown(adView);
    }

    @Override
    public void onPrerollAdShownError(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode) {
        if (listener != null)
            listener.onPrerollAdShownError(adView);
    }

    @Override
    protected void showWinner(Mediator winner) {
        ChocolateLogger.d("prefetch_preroll", "Preroll Mediation manager... load ad to show.");

        // When prerollAd is null, nothing happens and adShown stays false. The expiry is set
        // before the listener is told the ad is loaded.
        if (prerollAd != null) {
            if (!adShown) {
                adShown = true;
                prerollAd.setAdExpiry();
                if (listener != null) {
                    listener.onPrerollAdLoaded(prerollAd);
                }
            }
        }
    }

    @Override
    protected void releaseRequest(LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        super.releaseRequest(errorCode, mediator);
        ChocolateLogger.d("prefetch_preroll","Ad is failed to play.."+errorCode.toString()+"...is Ad shown..."+adShown);
        // Both branches report the failure. The only difference is that resetting adShown lets a
        // later winner report a load again.
        if(adShown){
            notifyFailed(prerollAd, errorCode);
            adShown = false;
        }else {
            notifyFailed(prerollAd, errorCode);
        }

    }

    @Override
    protected void startMediator(Partner partner, Mediator mediator) {
        // Only registers this manager as the mediator's preroll listener.
        MediatorListeners.setPrerollVideoListener(mediator, this);
    }

    @Override
    public void clear() {
        // Releases the mediators and clears their in-progress flags.
        if (mediators != null && !mediators.isEmpty()) {
            // Uses the mediators list inherited from the base class.
            LVDOAdUtil.clearResources(mediators);
            //Mark all the partners requesting state false
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
        removeAdViews();
    }

    // removes the ad views from the preroll container on the UI thread
    private void removeAdViews() {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prerollAd != null) {
                    prerollAd.removeAllViews();
                }
            }
        });
    }

    private void notifyFailed(final View adView, final LVDOConstants.LVDOErrorCode errorCode) {
        // Posted to the UI thread. The listener is read when the runnable runs, so a listener set
        // in between receives the call.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrerollAdFailed(adView, errorCode);
                }
            }
        });
    }

    void showPrerollAd() {
        // Needs a winner whose ad is ready. Otherwise the listener gets INTERNAL_ERROR on the UI
        // thread.
        if (winner != null && winner.isAdReadyToShow()) {

            ChocolateLogger.d("PrerollMediationManager", "Showing preroll ad from for partner ::" + winner);
            // Tracking and the impression count run before playback starts.
            LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.BlockReason.VIEW_IMPRESSION.getValue());
            ChocolateCore.recordImpression(context, adType, adControl, dailyLimit);
            winner.showPreRollAd(prerollAd);
            // The cache key always uses PREROLL_320_480, whatever size was passed to loadAd.
            AdCache.remove(winner, "preroll" + LVDOAdSize.PREROLL_320_480.toString());

        } else {
            ChocolateLogger.d("PrerollMediationManager", "showPrerollAd error");
            notifyFailed(prerollAd, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        }
    }

    void setListener(PrerollAdListener listener) {
        this.listener = listener;
    }

}
