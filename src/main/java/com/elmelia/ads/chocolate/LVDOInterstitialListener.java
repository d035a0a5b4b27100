/*
 * Callbacks an app implements for interstitial events; each passes the LVDOInterstitialAd that
 * raised it.
 */
package com.elmelia.ads.chocolate;

/**
 * Events of an LVDOInterstitialAd, called on the UI thread.
 */
public interface LVDOInterstitialListener {
    void onInterstitialLoaded(LVDOInterstitialAd lvdoInterstitialAd);

    /**
     * errorCode tells why the ad failed, as an LVDOErrorCode value.
     */
    void onInterstitialFailed(LVDOInterstitialAd lvdoInterstitialAd, LVDOConstants.LVDOErrorCode errorCode);

    void onInterstitialShown(LVDOInterstitialAd lvdoInterstitialAd);

    void onInterstitialClicked(LVDOInterstitialAd lvdoInterstitialAd);

    void onInterstitialDismissed(LVDOInterstitialAd lvdoInterstitialAd);
}
