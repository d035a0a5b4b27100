/*
 * Runs banner ad mediation on top of the shared AdMediationManager flow. loadAd stores the
 * caller's listener and requests an "inview" ad sized by the scroll layout listener, and
 * startMediator registers this adapter as each mediator's banner callback. Partner callbacks clear
 * the partner's in-progress flag and report a fill or no-fill to the base class. When a winner is
 * shown, its view gets the layout listener for scroll, layout and attach events, goes to the
 * caller and leaves the cache. fireBannerImpression fires impressions later, once a winner exists.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.view.View;

class BannerMediationAdapter extends AdMediationManager implements MediationBannerListener {

    private LVDOBannerAdListener adListener;
    /**
     * Supplies the ad size at load time and is attached to the winning view in showWinner.
     */
    private ScrollLayoutListener layoutListener;

    BannerMediationAdapter(Context context, ScrollLayoutListener layoutListener) {
        super(context);
        this.layoutListener = layoutListener;
    }

    public void loadAd(Context context, LVDOAdRequest request, LVDOBannerAdListener listener) {
        // Set before loading, so that the callbacks below mark and clear in-progress state under
        // "inview".
        this.adType = "inview";
        adListener = listener;
        loadAdWithSize(context, request, layoutListener.getAdSize());
    }

    @Override
    public void onBannerAdLoaded(Mediator mediator, View adView) {
        // For a load, the flag is cleared here only on prefetch; for other requests, showWinner
        // clears it.
        if (isPrefetch()) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }
        onMediatorFill(mediator);
        onViewResponse(mediator, adView);
    }

    @Override
    public void onBannerAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode) {

        // A failure always clears the flag, then reports a no-fill with the partner's error code.
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        onMediatorNoFill(mediator, errorCode);
        onViewResponse(mediator, adView);
    }

    @Override
    public void onBannerAdClicked(Mediator mediator, View adView) {
        ChocolateLogger.d("medlogs", "Banner Clicked from : " + mediator);
        LVDOAdUtil.fireImpressionOrClickTrack(mediator, LVDOConstants.BlockReason.CLICK_IMPRESSION.getValue());
        adListener.onBannerAdClicked(adView);
    }

    @Override
    public void onBannerAdClosed(Mediator mediator, View adView) {
        MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        ChocolateLogger.d("medlogs", "Banner Closed from : " + mediator);
        adListener.onBannerAdClosed(adView);
    }

    @Override
    protected void showWinner(Mediator mediator) {
        try {
            View winnerAdView = mediator.getAdView();
            winnerAdView.getViewTreeObserver().addOnScrollChangedListener(layoutListener);
            winnerAdView.addOnLayoutChangeListener(layoutListener);
            winnerAdView.addOnAttachStateChangeListener(layoutListener);
            // The view's listeners are wired even when no caller listener is set.
            if(adListener != null) {
                adListener.onBannerAdLoaded(winnerAdView);
                ChocolateLogger.i("BannerMediationManager", "onBannerAdLoaded " + winnerAdView);
            }
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
            // The shown ad leaves the cache under the same "inview" key that adType uses.
            AdCache.remove(mediator, "inview");
        } catch (Exception ex) {
            ChocolateLogger.e("BannerMediationManager", "loadWinner: ", ex);
            // Any exception while wiring or delivering the view reaches the caller as
            // INTERNAL_ERROR through releaseRequest.
            releaseRequest(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, mediator);
        }
    }

    @Override
    protected void releaseRequest(LVDOConstants.LVDOErrorCode error, Mediator mediator) {
        super.releaseRequest(error, mediator);
        if (adListener != null) {
            // The winner's view, if any, is passed back with the error; with no winner, the caller
            // gets null.
            View adView = winner != null ? winner.getAdView() : null;
            adListener.onBannerAdFailed(adView, error);
        }
    }

    @Override
    protected void startMediator(Partner partner, Mediator mediator) {
        // Registers this adapter so the mediator's banner events arrive at the callbacks above.
        MediatorListeners.setBannerListener(mediator, this);
    }

    // Releases the mediators of the previous request and clears their in-progress state
    @Override
    protected void clear() {
        if (mediators != null && !mediators.isEmpty()) {
            LVDOAdUtil.clearResources(mediators);
            MediationStateManager.clearAdRequestInProgress(mediators, adType);
        }
    }

    void fireBannerImpression(int percentVisible, String trigger) {
        // An impression needs a winner; without one, the call only logs a warning.
        if (winner == null) {
            ChocolateLogger.w("BannerMediationManager", "fireBannerImpression() failed. mWinnerMediator is null");
            return;
        }
        // percentVisible and trigger are used only in the log line below.
        ChocolateCore.recordImpression(context, adType, adControl, dailyLimit);
        LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.BlockReason.VIEW_IMPRESSION.getValue());
        winner.fireMediatorImpressionEvent();
        ChocolateLogger.d("BannerMediationManager", "Fire banner impression: " + percentVisible + "% visible.  Source: " + trigger + " Winning partner: " + winner);
    }
}
