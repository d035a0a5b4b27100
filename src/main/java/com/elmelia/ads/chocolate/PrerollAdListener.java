package com.elmelia.ads.chocolate;

import android.view.View;

/**
 * Events of a preroll ad. The view is the PreRollVideoAd the app loaded.
 */
public interface PrerollAdListener {
    void onPrerollAdLoaded(View adView);

    void onPrerollAdFailed(View adView, LVDOConstants.LVDOErrorCode errorCode);

    void onPrerollAdShown(View adView);

    /**
     * Unlike the failed callback, this one carries no error code.
     */
    void onPrerollAdShownError(View adView);

    void onPrerollAdClicked(View adView);

    void onPrerollAdCompleted(View adView);
}
