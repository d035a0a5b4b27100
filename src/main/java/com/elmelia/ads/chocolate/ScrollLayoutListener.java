/*
 * Tracks where a mediated banner view is on screen and caps concurrent banner mediation requests
 * in a static counter. loadAdMediation takes a slot, at most 3 in flight, and starts a
 * BannerMediationAdapter bound to this object; the delegate listener frees the slot when the load
 * succeeds or fails. Layout and scroll callbacks measure how much of the winning ad view shows
 * inside its parent, fire one impression above 50%, and resume or pause the winning banner.
 * destroyView clears the adapter and unregisters these callbacks on the UI thread.
 */
package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elmelia.ads.chocolate.LVDOConstants.LVDOErrorCode;

import java.util.concurrent.atomic.AtomicInteger;

class ScrollLayoutListener implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener, ViewTreeObserver.OnScrollChangedListener {

    private BannerMediationAdapter mediationManager;
    private LVDOBannerAdListener listener;

    /**
     * Guards so resume and pause run once per change; both start false.
     */
    private boolean resumed;
    private boolean paused;
    private boolean attached;
    /**
     * Set true only once and not cleared in this class, so each instance fires at most one
     * impression.
     */
    private boolean viewableLogged;
    /**
     * Passed to the adapter as its prefetch flag when a load starts.
     */
    private boolean preload;

    private Activity activity;
    private LVDOAdSize adSize;

    public ScrollLayoutListener(Context context, LVDOAdSize lvdoAdSize, LVDOBannerAdListener listener) {
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.adSize = lvdoAdSize;
        Chocolate.captureContext(context);
        // With a null listener, this.listener stays null and loadAdMediation refuses to load.
        if (listener != null) {
            // delegate listener has special logic
            this.listener = new BannerListenerDelegate(listener);
        }
    }

    void loadAdMediation(LVDOAdRequest request) {
        if (listener == null) {
            ChocolateLogger.e(TAG,"loadAdMediation.  cannot do mediation w/out setting listener");
            return;
        }
        // Example: with 3 requests in flight, a fourth fails at once. No slot was taken, and the
        // delegate does not release one for this error.
        if (concurrentRequests.get() >= MAX_CONCURRENT_REQUESTS) {
            ChocolateLogger.e(TAG,"loadAdMediation. Too many concurrent inview mediation requests.");
            listener.onBannerAdFailed(null, LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            return;

        }
        acquireRequestSlot();
        mediationManager = new BannerMediationAdapter(activity, this);

        if (preload) {
            mediationManager.setPrefetch(true);
        }

        // The delegate is passed here, so the slot taken above is freed when the adapter reports
        // loaded or failed.
        mediationManager.loadAd(activity, request, listener);

    }

    public void loadAd(LVDOAdRequest request) {
        loadAdMediation(request);
    }

    public void destroyView() {
        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediationManager != null) {
                        mediationManager.clear();
                    }
                }
                catch (Exception e) {
                    ChocolateLogger.e(TAG,"destroyView() mediationManager.removeBannerViewListeners() failed", e);
                }
                // Listeners are removed while mediationManager is still set, because
                // removeViewListeners reaches the ad view through its winner.
                removeViewListeners();
                mediationManager = null;
            }
        });
    }

    private void removeViewListeners() {
        if (mediationManager != null && mediationManager.winner != null && mediationManager.winner.getAdView() != null) {
            try {
                View adView = mediationManager.winner.getAdView();
                adView.getViewTreeObserver().removeOnScrollChangedListener(this);
                adView.removeOnLayoutChangeListener(this);
                adView.removeOnAttachStateChangeListener(this);
                ChocolateLogger.d(TAG,"removeBannerViewListeners() Removed listeners");
            } catch (Exception e) {
                ChocolateLogger.e(TAG,"removeBannerViewListeners() Couldn't remove listeners", e);
            }
        }
    }

    public String getPartnerName(){
        return mediationManager != null ? mediationManager.getWinnerName() : "" ;
    }

    public String getAuctionId(){
        return mediationManager != null && mediationManager.winner != null ? mediationManager.winner.getAuctionId() : null;
    }

    public boolean hasPartnerName() {
        return !TextUtils.isEmpty(getPartnerName());
    }

    /**
     * src names the callback that triggered the check and is passed with the impression.
     */
    private void updateVisibility(String src) {
        if (mediationManager == null || mediationManager.winner == null || mediationManager.winner.getAdView() == null) {
            return;
        }

        View view = mediationManager.winner.getAdView();
        View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }

        // Example: at 60% visible and attached, the first call fires the impression and resumes
        // the banner if it is not already resumed.
        int percentViewable = LVDOAdUtil.getViewDisplayPercentage(view, parent);

        // if we haven't fired impression already, and we are greater than 50% of the view, and the view it attached... fire impression!
        if (!viewableLogged && attached && percentViewable > 50) {
            viewableLogged = true;
            mediationManager.fireBannerImpression(percentViewable, src);
        }

        // resume native banners when ad > 50% and view attached
        if (attached && percentViewable > 50 && !resumed) {
            // While attached at or below 50%, neither branch runs, so a resumed banner stays
            // resumed until it is detached.
            resumeNativeBanner();
        }
        // pause native banner when detached
        else if (!attached && !paused) {
            pauseNativeBanner();
        }
    }

    private void pauseNativeBanner() {
        try {
            mediationManager.winner.pause();
            // The flags change only if the partner's pause returned without throwing.
            paused = true;
            resumed = false;
            ChocolateLogger.d(TAG,"native banner pause.  partner: " + getPartnerName());
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "native banner pause failed", e);
        }
    }

    private void resumeNativeBanner() {
        try {
            mediationManager.winner.resume();
            paused = false;
            resumed = true;
            ChocolateLogger.d(TAG,"native banner resume.  partner: " + getPartnerName());
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "native banner resume failed", e);
        }
    }

    @Override
    public void onScrollChanged() {
        updateVisibility("onScrollChanged");
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateVisibility("onLayoutChange");
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Only the flag changes here; visibility is checked again on the next layout or scroll
        // callback.
        attached = true;
        // Dereferences mediationManager.winner without a null check, so a winner must
        // exist whenever this fires.
        View removed = LVDOBannerPartnerHelper.remove(mediationManager.winner.mPartner.getPartnerName());
        ChocolateLogger.d(TAG,"BannerCache. onViewAttachedToWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + removed);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        attached = false;
        View removed = LVDOBannerPartnerHelper.remove(mediationManager.winner.mPartner.getPartnerName());
        ChocolateLogger.d(TAG,"BannerCache. onViewDetachedFromWindow: " + mediationManager.winner.mPartner.getPartnerName() + " cache item removed: " + removed);
    }

    static void releaseRequestSlot() {
        // Example: a release at 0 gives -1 and is set back to 0, so extra releases cannot drive
        // the count negative.
        if (concurrentRequests.decrementAndGet() < 0) {
            concurrentRequests.set(0);
        }
    }

    private static void acquireRequestSlot() {
        concurrentRequests.incrementAndGet();
    }

    void setPreload(boolean preload) {
        this.preload = preload;
    }

    void pauseAd() {
        if(mediationManager != null && mediationManager.winner != null){
            // These call the winner's onPause and onResume, separate from the pause() and resume()
            // used by visibility tracking.
            mediationManager.winner.onPause();
        }
    }

    void resumeAd() {
        if(mediationManager != null && mediationManager.winner != null){
            mediationManager.winner.onResume();
        }
    }

    LVDOAdSize getAdSize(){
      return this.adSize;
    }

    private class BannerListenerDelegate implements LVDOBannerAdListener {

        BannerListenerDelegate(LVDOBannerAdListener listener) {
            this.delegate = listener;
        }

        LVDOBannerAdListener delegate;

        @Override
        public void onBannerAdLoaded(View ad) {
            ChocolateLogger.d(TAG,"loaded: " + getPartnerName() + " auction id: " + getAuctionId());
            // The slot is released before the caller's callback runs.
            releaseRequestSlot();
            delegate.onBannerAdLoaded(ad);
        }

        @Override
        public void onBannerAdFailed(View bannerAdView, LVDOErrorCode error) {
            ChocolateLogger.d(TAG,"failed to load: " + error.toString());
            delegate.onBannerAdFailed(bannerAdView, error);

            // This error comes from loadAdMediation's own check, which took no slot, so releasing
            // here would under-count.
            if (error != LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS) {
                releaseRequestSlot();
            }
        }


        @Override
        public void onBannerAdClicked(View ad) {
            ChocolateLogger.d(TAG,"clicked: " + getPartnerName() + " auction id: " + getAuctionId());
            delegate.onBannerAdClicked(ad);
        }

        @Override
        public void onBannerAdClosed(View ad) {
            ChocolateLogger.d(TAG,"closed: " + getPartnerName() + " auction id: " + getAuctionId());
            delegate.onBannerAdClosed(ad);
        }
    }


    private static final String TAG = "InternalBannerAd";
    private static final int MAX_CONCURRENT_REQUESTS = 3;
    /**
     * Static, so the limit covers all banners in the process.
     */
    private static AtomicInteger concurrentRequests = new AtomicInteger(0);
}
