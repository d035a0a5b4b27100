package com.elmelia.ads.chocolate;

import android.view.View;

/**
 * Banner events a mediator reports to its mediation manager.
 */
interface MediationBannerListener {
    /**
     * The mediator comes first so the manager can tell which auction entry reported.
     */
    void onBannerAdLoaded(Mediator mediator, View adView);

    void onBannerAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode);

    void onBannerAdClicked(Mediator mediator, View adView);

    void onBannerAdClosed(Mediator mediator, View adView);
}
