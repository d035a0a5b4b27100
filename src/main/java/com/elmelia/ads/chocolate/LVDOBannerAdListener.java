package com.elmelia.ads.chocolate;

import android.view.View;

/**
 * Events of an in-view banner. The view is the winning partner's ad view.
 */
public interface LVDOBannerAdListener {
    /**
     * The public banner passes itself here, not the partner's view.
     */
    void onBannerAdLoaded(View bannerAdView);

    void onBannerAdFailed(View bannerAdView, LVDOConstants.LVDOErrorCode errorCode);

    void onBannerAdClicked(View bannerAdView);

    void onBannerAdClosed(View bannerAdView);
}
