/*
 * Holds one parsed VAST response for a ChocolateAdMediator and turns it into a playable preroll
 * view: a VpaidPlayer when the response is VPAID, otherwise a PrerollAdView. loadAd builds and
 * configures the view and reports it loaded at once, and showAd later attaches it to the host
 * PreRollVideoAd and starts playback. Player events go to the mediator's mPrerollVideoListener
 * with the mediator as source, while pause, resume and destroy act on whichever view exists.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.view.View;

class PrerollAdController implements VpaidPlayer.AdStateListener {
    private ChocolateAdMediator mediator;
    private Context context;
    private PrerollAdView prerollAdView;
    private VpaidPlayer vpaidAdView;
    private VASTXmlParser vastParser;

    PrerollAdController(ChocolateAdMediator mediator) {
        this.mediator = mediator;
        this.context = mediator.mContext;
    }

    /**
     * Loaded is reported to the mediator's listener as soon as the view is built, before anything
     * plays; in the non-VPAID branch the view's own loaded and failed events are only logged.
     */
    void loadAd(VASTXmlParser vastParser) {
        this.vastParser = vastParser;
        if (vastParser.isVpaid) {
            vpaidAdView = new VpaidPlayer(context);

            vpaidAdView.setListeners(this,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mediator.mPrerollVideoListener.onPrerollAdClicked(mediator, vpaidAdView);
                        }
                    });

            // The VPAID player is set to be skippable with sound on, and setClearOnDestroy is
            // turned off.
            vpaidAdView.setSkippable(true);
            vpaidAdView.setMuted(false);
            vpaidAdView.setClearOnDestroy(false);
            vpaidAdView.setVastXml(vastParser.vastXml);

            mediator.mPrerollVideoListener.onPrerollAdLoaded(mediator, vpaidAdView);
        } else {
            prerollAdView = new PrerollAdView(context, vastParser, "preroll");
            prerollAdView.setPrerollAdListener(new PrerollAdListener() {
                @Override
                public void onPrerollAdLoaded(View adView) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdLoaded");
                }

                @Override
                public void onPrerollAdFailed(View adView, LVDOConstants.LVDOErrorCode errorCode) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdFailed");
                }

                @Override
                public void onPrerollAdShownError(View adView) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdShownError");
                    mediator.mPrerollVideoListener.onPrerollAdShownError(
                            mediator, prerollAdView, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                }

                @Override
                public void onPrerollAdShown(View adView) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdShown");
                    mediator.mPrerollVideoListener.onPrerollAdShown(mediator, prerollAdView);
                }

                @Override
                public void onPrerollAdClicked(View adView) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdClicked");
                    mediator.mPrerollVideoListener.onPrerollAdClicked(mediator, prerollAdView);
                }

                @Override
                public void onPrerollAdCompleted(View adView) {
                    ChocolateLogger.i("ChocolatePrerollAd", "onPrerollAdCompleted");
                    mediator.mPrerollVideoListener.onPrerollAdCompleted(mediator, prerollAdView);
                }
            });
            // Passing the mediator as progress listener lets priority and price from playback
            // reach its onProgress methods.
            prerollAdView.setProgressListener(mediator);
            mediator.mPrerollVideoListener.onPrerollAdLoaded(mediator, prerollAdView);
        }
    }

    void showAd(PreRollVideoAd video) {
        // loadAd must have run first; a null host or no parsed response is reported as
        // INTERNAL_ERROR through onPrerollAdFailed.
        if (video == null || vastParser == null) {
            mediator.mPrerollVideoListener.onPrerollAdFailed(mediator, video, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            return;
        }

        video.removeAllViews(); //clear other preroll ads

        if (vastParser.isVpaid) {
            video.addView(vpaidAdView);
            // The VPAID web view is created only after the player has been attached to the host.
            vpaidAdView.createWebView();
        } else {
            video.addView(prerollAdView);
            // Playback starts from position 0.
            prerollAdView.playVastVideoAd(0L);
        }
    }

    public boolean isAdReady() {
        // True once loadAd has built either view, and false again after destroy.
        return prerollAdView != null || vpaidAdView != null;
    }

    /**
     * Nulling the views makes isAdReady false and turns pause and resume into no-ops.
     */
    public void destroy() {
        if (prerollAdView != null) {
            prerollAdView.cleanup();
            prerollAdView.removeAllViews();
            prerollAdView = null;
        }

        if (vpaidAdView != null) {
            vpaidAdView.destroy();
            vpaidAdView.removeAllViews();
            vpaidAdView = null;
        }
    }

    @Override
    public void onVPAIDAdStateChanged(VpaidConstants.AdState state) {
        // Error and cancelled are reported as completed, so the listener can't tell them apart;
        // any other state is ignored.
        switch (state) {
            case ad_session_in_progress:
                mediator.mPrerollVideoListener.onPrerollAdShown(mediator, vpaidAdView);
                break;
            case error:
            case cancelled:
            case completed:
                mediator.mPrerollVideoListener.onPrerollAdCompleted(mediator, vpaidAdView);
                break;
        }
    }

    void pause() {
        // When a VPAID player exists it is chosen over the plain preroll view; resume follows the
        // same order.
        if (vpaidAdView != null) {
            vpaidAdView.pause();
        } else if(prerollAdView != null) {
            prerollAdView.onPauseAd();
        }
    }

    void resume() {
        if (vpaidAdView != null) {
            vpaidAdView.resume();
        } else if(prerollAdView != null) {
            prerollAdView.onResumeAd();
        }
    }

}
