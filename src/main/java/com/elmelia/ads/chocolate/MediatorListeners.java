/*
 * Static helpers that attach each kind of mediation listener (banner, interstitial, preroll video
 * or rewarded video) to a mediator by calling the matching setter on it.
 */
package com.elmelia.ads.chocolate;

class MediatorListeners {
    static void setBannerListener(Mediator mediator, MediationBannerListener listener) {
        mediator.setBannerAdListener(listener);
    }

    static void setInterstitialListener(Mediator mediator, MediationInterstitialListener listener) {
        mediator.setInterstitialListener(listener);
    }

    static void setPrerollVideoListener(Mediator mediator, MediationPrerollVideoListener listener) {
        mediator.setPrerollVideoListener(listener);
    }

    static void setRewardVideoListener(Mediator mediator, MediationRewardVideoListener listener) {
        mediator.setRewardVideoListener(listener);
    }
}
