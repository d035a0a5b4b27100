/*
 * Loads and shows one preroll video ad, taking one of two paths depending on the ad size. When the
 * size is both auto-height and full-width, loadAd skips mediation and starts
 * ChocolatePrerollActivity at once. In that case closeReceiver turns the local broadcasts the
 * activity sends into listener callbacks. Any other size goes through a PrerollMediationManager,
 * after a 10 s throttle that all instances share through a static load time. A static cached ad,
 * filled by prefetch or by a finished load, can be handed to the next loadAd whose request accepts
 * its partner. show, pause, resume and destroyView act only once loadAd has stored a size that is
 * not auto-height full-width.
 */
package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class InternalPrerollAd {
    /**
     * Shared by every instance: one ad whose mediation manager already holds a loaded winner,
     * waiting to be handed to a loader. It is filled by prefetch and by the loader's wrapper
     * listener, and emptied when a loader takes it.
     */
    private static PreRollVideoAd cachedAd;
    /**
     * Set by prefetch and cleared by each fresh mediated load; while it is set, taking the cached
     * ad fires no RECYCLED tracking event.
     */
    private static boolean prefetchRequested;
    /**
     * Static, so the 10 s throttle in loadAd spans all instances, not just this one.
     */
    private static long lastLoadTime;
    private PrerollAdListener listener;
    private PrerollMediationManager mediationManager;
    private PreRollVideoAd ad;
    private LVDOAdSize adSize;
    private LVDOAdRequest adRequest;
    /**
     * Epoch milliseconds after which the ad counts as expired; 0 means no timer has started, and
     * isExpired then reports false.
     */
    private long expiryTime;
    /**
     * Set when show hands the ad to the manager; once set, isReady is false for good, so loadAd
     * cannot recycle a shown ad.
     */
    private boolean alreadyShown;
    private Context context;

    public InternalPrerollAd(Context context, PreRollVideoAd ad) {
        Chocolate.captureContext(context);
        this.context = context;
        this.ad = ad;
        // Makes the ad view fill its parent RelativeLayout, centered in it.
        centerInParent(ad);
    }

    private void centerInParent(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);
    }

    public boolean isReady() {
        // Ready means a manager with a non-empty winner name, no passed expiry and no earlier
        // show; the winner itself is not asked whether its ad can play.
        return mediationManager != null && !TextUtils.isEmpty(mediationManager.getWinnerName())
                && !isExpired() && !alreadyShown;
    }

    void loadAd(final LVDOAdRequest adRequest, LVDOAdSize adSize, final PrerollAdListener callerListener) {
        // The auto-height, full-width case takes the direct activity path, which is not throttled
        // and creates no mediation manager.
        if (isAutoHeightFullWidth(adSize)) {
            launchDirect(adRequest, adSize, callerListener);
        } else if (System.currentTimeMillis() - lastLoadTime <= 10000) {
            ChocolateLogger.w("PreRollVideoAd", "loadAd called too quickly from previous loadAd");
            if (callerListener != null) {
                callerListener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.TOO_MANY_MEDIATION_REQUESTS);
            }
        } else {
            // Recorded before the ready check, so even a call answered by recycling the current ad
            // starts a new 10 s window.
            lastLoadTime = System.currentTimeMillis();
            this.adRequest = adRequest;
            this.adSize = adSize;

            // An ad already loaded on this instance and not yet shown is reported again instead of
            // loading a new one; with no caller listener the call returns silently.
            if (isReady()) {
                if (callerListener != null) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                    callerListener.onPrerollAdLoaded(ad);
                }
                return;
            }

            // Wraps the caller's listener so that each callback reports this instance's ad,
            // whatever view the manager passes, and so that a finished load can fill the shared
            // cache.
            listener = new PrerollAdListener() {
                @Override
                public void onPrerollAdLoaded(View view) {
                    // Only an empty cache, or one whose ad is no longer ready, is replaced, so a
                    // ready prefetched ad is kept.
                    if (cachedAd == null || !cachedAd.isReady()) {
                        cachedAd = (PreRollVideoAd) view;
                    }

                    if (callerListener != null) {
                        callerListener.onPrerollAdLoaded(ad);
                    }
                }

                @Override
                public void onPrerollAdShownError(View view) {
                    if (callerListener != null) {
                        callerListener.onPrerollAdShownError(ad);
                    }
                }

                @Override
                public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
                    if (callerListener != null) {
                        callerListener.onPrerollAdFailed(ad, errorCode);
                    }
                }

                @Override
                public void onPrerollAdShown(View view) {
                    if (callerListener != null) {
                        callerListener.onPrerollAdShown(ad);
                    }
                }

                @Override
                public void onPrerollAdClicked(View view) {
                    if (callerListener != null) {
                        callerListener.onPrerollAdClicked(ad);
                    }
                }

                @Override
                public void onPrerollAdCompleted(View view) {
                    if (callerListener != null) {
                        callerListener.onPrerollAdCompleted(ad);
                    }
                }


            };

            // reuse the cached ad if its partner qualifies for this request
            if (cachedAd != null && cachedAd.isReady() && listener != null &&
                    (adRequest == null || (adRequest != null && adRequest.isPartnerNameQualified(cachedAd.getWinningPartnerName())))) {

                ChocolateLogger.i("PreRollVideoAd", "loadAd() found cached ad: " + cachedAd.getWinningPartnerName());
                // The manager moves over from the cached ad: callbacks now go to this instance's
                // wrapper, and the manager plays through this instance's ad view.
                setMediationManager(cachedAd.getMediationManager());
                mediationManager.setListener(listener);
                mediationManager.setPrerollAd(ad);
                // Expiry comes from the cached ad, so its window keeps counting from when that ad
                // was loaded, not from this hand-over.
                expiryTime = cachedAd.getAdExpiry();
                alreadyShown = false;
                // The ad it came from gives it up, and the cache is cleared, so the same ad goes to
                // only one loader.
                cachedAd.setMediationManager(null);
                cachedAd = null;

                if (!prefetchRequested) {
                    LVDOAdUtil.fireTrackEvent(mediationManager.winner, LVDOConstants.BlockReason.RECYCLED.getValue());
                }
                listener.onPrerollAdLoaded(ad);
                return;
            }

            // No usable cached ad: reset state and start a new manager for this ad. Results arrive
            // through the wrapper listener, and expiryTime stays 0 until startExpiryTimer is
            // called.
            prefetchRequested = false;
            alreadyShown = false;
            expiryTime = 0;
            mediationManager = new PrerollMediationManager(context, ad);
            mediationManager.loadAd(context, this.adRequest, this.adSize, this.listener);
        }
    }


    /**
     * Both flags are needed; an auto-height size that is not full-width goes through mediation.
     */
    private static boolean isAutoHeightFullWidth(LVDOAdSize adSize) {
        return adSize.isAutoHeight() && adSize.isFullWidth();
    }

    /**
     * Relays the full-screen activity's local broadcasts to listener; it is registered by
     * startFullScreenActivity and removed after Close, Fail or a failed launch.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            ChocolateLogger.d("PreRollVideoAd", "onReceive ");
            // Callbacks are moved to the UI thread, whatever thread delivered the broadcast.
            LVDOAdUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String event = intent.getStringExtra("ChocolateLocalBroadcastMessage");
                    ChocolateLogger.i("PreRollVideoAd", "" + event);
                    triggerListener(event);

                    if (event.equals("Close") || event.equals("Fail")) {
                        unregisterCloseReceiver();
                    }
                }

            });
        }

        // Maps event names to callbacks, passing a null view: Load becomes onPrerollAdShown, Close
        // becomes onPrerollAdCompleted and Fail becomes a NO_FILL failure. Names not listed are
        // ignored.
        private void triggerListener(String event) {
            ChocolateLogger.d("PreRollVideoAd", "triggerListener() " + event);
            if (listener != null) {
                switch (event) {
                    case "Fail":
                        listener.onPrerollAdFailed(null, LVDOConstants.LVDOErrorCode.NO_FILL);
                        unregisterCloseReceiver();
                        break;
                    case "Click":
                        listener.onPrerollAdClicked(null);
                        break;
                    case "Load":
                        listener.onPrerollAdShown(null);
                        break;
                    case "Close":
                        listener.onPrerollAdCompleted(null);
                        unregisterCloseReceiver();
                        break;
                    case "ShownError":
                        listener.onPrerollAdShownError(null);
                }

            }
        }
    };

    /**
     * The receiver is registered before the activity starts, so no broadcast from it is missed.
     * A failure to start it unregisters the receiver and is reported as INTERNAL_ERROR.
     */
    private void startFullScreenActivity() {

        try {
            ChocolateLogger.i("PreRollVideoAd", "startFullScreenPrerollActivity");
            LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver,
                    new IntentFilter("com.elmelia.ads.lw.CHOCOLATE_BROADCAST"));
            Intent intent = new Intent(context, ChocolatePrerollActivity.class);
            // The request travels with the intent as an extra so the started activity receives it.
            intent.putExtra("extra_chocolate_ad_request", adRequest);
            context.startActivity(intent);
            // Only an Activity context can suppress the transition animation; other contexts skip
            // this step.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        } catch (Throwable e) {
            ChocolateLogger.e("PreRollVideoAd", "", e);
            unregisterCloseReceiver();
            if (listener != null) {
                listener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        }

    }

    /**
     * Unregistering a receiver that is no longer registered does nothing, so the repeated calls
     * from onReceive and triggerListener are harmless, and the next launch registers it again.
     */
    private void unregisterCloseReceiver() {
        if (closeReceiver != null && context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
                ChocolateLogger.d("PreRollVideoAd", "unregisterReceiver()");
            } catch (Exception e) {
                ChocolateLogger.e("PreRollVideoAd", "Exception : " + e);
            }
        }
    }

    private void launchDirect(LVDOAdRequest adRequest, LVDOAdSize adSize, PrerollAdListener callerListener) {
        this.adRequest = adRequest;
        this.adSize = adSize;
        // The caller's listener is used as is, with no wrapper, so the null views sent by
        // closeReceiver reach it unchanged.
        listener = callerListener;
        startFullScreenActivity();
    }


    /**
     * Loads an ad into the shared cache in the background for a later loadAd; the auto-height,
     * full-width size has no mediation, so there is nothing to prefetch.
     */
    public static void prefetch(final Context context, final LVDOAdRequest adRequest, final LVDOAdSize adSize) {
        if (isAutoHeightFullWidth(adSize)) {
            return;
        } else {
            // Set even when the cache already holds a ready ad, so taking that ad later fires no
            // RECYCLED event.
            prefetchRequested = true;

            if (cachedAd != null && cachedAd.isReady()) {
                ChocolateLogger.i("PreRollVideoAd", "prefetch() preroll ad already in cache: " + cachedAd.getWinningPartnerName());
                return;
            }

            PrerollAdListener listener = new PrerollAdListener() {
                @Override
                public void onPrerollAdLoaded(View view) {
                    PreRollVideoAd ad = (PreRollVideoAd) view;
                    ChocolateLogger.i("PreRollVideoAd", "prefetch() preroll ad success. saved " + ad.getWinningPartnerName());
                    // Overwrites the cache unconditionally; failures are only logged and leave the
                    // cache as it was.
                    cachedAd = ad;
                }

                @Override
                public void onPrerollAdShownError(View view) {
                }

                @Override
                public void onPrerollAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
                    ChocolateLogger.i("PreRollVideoAd", "prefetch() preroll ad failed: " + errorCode);
                }

                @Override
                public void onPrerollAdShown(View view) {
                }

                @Override
                public void onPrerollAdClicked(View view) {
                }

                @Override
                public void onPrerollAdCompleted(View view) {
                }

            };

            // A fresh ad view owns its own manager, flagged as a prefetch, and becomes the cache
            // entry once loaded; this load bypasses the loadAd throttle.
            PreRollVideoAd ad = new PreRollVideoAd(context);
            ad.setMediationManager(new PrerollMediationManager(context, ad));
            ad.getMediationManager().setPrefetch(true);

            ad.getMediationManager().loadAd(context, adRequest, adSize, listener);
        }
    }


    /**
     * Show the preroll video ad.  If the ad has expired, is not ready or was already shown,
     * the listener is told that the ad failed.
     *
     */
    public void show() {
        // Does nothing when loadAd has stored no size, as after a throttled call, or on the
        // auto-height, full-width path.
        if (adSize != null && !isAutoHeightFullWidth(adSize)) {

            if (isExpired()) {
                if (mediationManager != null) {
                    // The manager is told the ad expired before the failure is reported.
                    mediationManager.expireAd();
                }
                if (listener != null) {
                    listener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.AD_EXPIRED);
                }
            } else if (!isReady()) {
                ChocolateLogger.e("PreRollVideoAd", "Ad not ready. winner: [" + getWinningPartnerName()
                        + "]  isExpired? " + isExpired()
                        + " manager: " + mediationManager
                        + " this: " + this
                        + " expireDate: " + new Date(expiryTime)
                        + " isAlreadyShown: " + alreadyShown);
                if (listener != null) {

                    // alreadyShown separates a second show from any other reason for not being
                    // ready, such as having no winner.
                    if (alreadyShown) {
                        listener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.AD_ALREADY_SHOWN);
                    } else {
                        listener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                    }
                }
            } else {
                try {
                    // Marked shown before the call, so a throw from showPrerollAd still leaves the
                    // ad unusable and is reported as VIDEO_PLAYBACK_ERROR.
                    alreadyShown = true;
                    mediationManager.showPrerollAd();
                } catch (Exception e) {
                    ChocolateLogger.e("PreRollVideoAd", "PreRoll not good", e);
                    if (listener != null) {
                        listener.onPrerollAdFailed(ad, LVDOConstants.LVDOErrorCode.VIDEO_PLAYBACK_ERROR);
                    }
                }
            }
        }
    }

    void startExpiryTimer() {
        // Sixty minutes from now in epoch milliseconds: started at 1,000,000 it gives 4,601,000,
        // and isExpired turns true from 4,601,001.
        expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(60);
    }

    long getExpiryTime() {
        return expiryTime;
    }

    private boolean isExpired() {
        return expiryTime != 0 && System.currentTimeMillis() > expiryTime;  // past expiration
    }

    /**
     * Returns the name of the winning partner or an empty string if no ad currently exists.
     *
     * @return name of the winning partner or an empty string if no ad currently exists.
     */
    public String getWinningPartnerName() {
        return mediationManager != null ? mediationManager.getWinnerName() : "";
    }


    /**
     * Destroy the view.  Releases the mediation manager unless it holds a ready ad.
     */
    public void destroyView() {
        // Only a manager without a ready ad gets clear(); a ready one is left in place.
        if (adSize != null && !isAutoHeightFullWidth(adSize)) {
            // Readiness is checked when the runnable runs on the UI thread, not when destroyView
            // is called.
            LVDOAdUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isReady()) {
                        if (mediationManager != null) {
                            try {
                                mediationManager.clear();
                            } catch (Exception e) {
                                ChocolateLogger.e("PreRollVideoAd", "destroyView failed", e);
                            }
                        }
                    }
                }

            });
        }
    }

    Mediator getMediator() {
        // Returns the winning mediator, or null while there is no manager or no winner.
        if (mediationManager != null && mediationManager.winner != null) {
            return mediationManager.winner;
        } else {
            return null;
        }
    }

    PrerollMediationManager getMediationManager() {
        return mediationManager;
    }

    void setMediationManager(PrerollMediationManager mediationManager) {
        this.mediationManager = mediationManager;
    }

    void pause() {
        // Forwarded only on the mediated path and only once a winner exists; otherwise it does
        // nothing.
        if (adSize != null && !isAutoHeightFullWidth(adSize)) {
            if (mediationManager != null && mediationManager.winner != null) {
                mediationManager.winner.onPause();
            }
        }
    }

    void resume() {
        if (adSize != null && !isAutoHeightFullWidth(adSize)) {
            if (mediationManager != null && mediationManager.winner != null) {
                mediationManager.winner.onResume();
            }
        }
    }

}
