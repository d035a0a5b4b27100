package com.elmelia.ads.chocolate;

/**
 * Interstitial events a mediator reports to its mediation manager; tag is the partner's ad object.
 */
interface MediationInterstitialListener {
    /**
     * Every event names its mediator, so results from several partners in one auction stay apart.
     */
    void onInterstitialLoaded(Mediator mediator, Object tag);

    void onInterstitialFailed(Mediator mediator, Object tag, LVDOConstants.LVDOErrorCode errorCode);

    void onInterstitialShown(Mediator mediator, Object tag);

    void onInterstitialClicked(Mediator mediator, Object tag);

    void onInterstitialDismissed(Mediator mediator, Object tag);
}
