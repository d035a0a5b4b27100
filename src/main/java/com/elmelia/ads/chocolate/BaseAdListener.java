package com.elmelia.ads.chocolate;

import android.view.View;

/**
 * Turns the events of the SDK's own ad views into the mediation listener calls of one mediator.
 * Which calls reach anyone depends on the listener it was built with; the others do nothing.
 */
class BaseAdListener {
    /**
     * Banner calls pass this mediator. Interstitial and rewarded calls pass the mediator they are
     * given instead.
     */
    Mediator mMediator;
    private MediationBannerListener bannerListener;
    private MediationInterstitialListener interstitialListener;
    private MediationRewardVideoListener rewardVideoListener;

    /**
     * The partner is not kept. Each constructor sets just one listener, so an instance serves only
     * one ad type. Calls meant for the other two types are dropped silently.
     */
    BaseAdListener(Mediator mediator, Partner partner, MediationBannerListener listener) {
        mMediator = mediator;
        bannerListener = listener;
    }

    BaseAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
        mMediator = mediator;
        interstitialListener = listener;
    }

    BaseAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener listener) {
        mMediator = mediator;
        rewardVideoListener = listener;
    }

    /**
     * Native view events are reported to the banner listener.
     */
    void onNativeLoaded(View view) {
        if (bannerListener != null) {
            bannerListener.onBannerAdLoaded(mMediator, view);
        }
    }

    void onNativeAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
        if (bannerListener != null) {
            bannerListener.onBannerAdFailed(mMediator, view, errorCode);
        }
    }

    void onNativeAdClicked(View view) {
        if (bannerListener != null) {
            bannerListener.onBannerAdClicked(mMediator, view);
        }
    }

    void onNativeAdClosed(View view) {
        if (bannerListener != null) {
            bannerListener.onBannerAdClosed(mMediator, view);
        }
    }

    /**
     * This reaches a listener only when the instance was built with the interstitial constructor.
     */
    void onInterstitialLoaded(Mediator mediator, Object ad) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialLoaded(mediator, ad);
        }
    }

    void onInterstitialFailed(Mediator mediator, Object ad, LVDOConstants.LVDOErrorCode errorCode) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialFailed(mediator, ad, errorCode);
        }
    }

    void onInterstitialShown(Mediator mediator, Object ad) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShown(mediator, ad);
        }
    }

    void onInterstitialClicked(Mediator mediator, Object ad) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialClicked(mediator, ad);
        }
    }

    void onInterstitialDismissed(Mediator mediator, Object ad) {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialDismissed(mediator, ad);
        }
    }

    /**
     * This reaches a listener only when the instance was built with the rewarded constructor.
     */
    void onRewardedVideoLoaded(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) {
            rewardVideoListener.onRewardedVideoLoaded(mediator, ad);
        }
    }

    void onRewardedVideoShown(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) {
            rewardVideoListener.onRewardedVideoShown(mediator, ad);
        }
    }

    /**
     * A rewarded ad that fails on screen is reported as a playback error.
     */
    void onRewardedVideoShownError(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) {
            rewardVideoListener.onRewardedVideoShownError(mediator, ad,
                    LVDOConstants.LVDOErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    void onRewardedVideoCompleted(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) {
            rewardVideoListener.onRewardedVideoCompleted(mediator, ad);
        }
    }

    void onRewardedVideoDismissed(Mediator mediator, Object ad) {
        if (rewardVideoListener != null) {
            rewardVideoListener.onRewardedVideoDismissed(mediator, ad);
        }
    }

    /*
     * Events of a playing full-screen video (PrerollAdView's ad callback). The activity that
     * shows the video overrides them to pass the events on; here they have no one to reach.
     */
    void onAdShown(View view) {
    }

    /**
     * This is empty here, so the event is lost unless a subclass overrides it.
     */
    void onAdClicked(View view) {
    }

    void onAdClosed(View view) {
    }

    void onAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
    }
}
