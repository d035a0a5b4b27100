/*
 * Callbacks a preroll mediator uses to report its load, show, click and completion outcomes, each
 * naming itself and its ad view.
 */
package com.elmelia.ads.chocolate;

import android.view.View;

/**
 * Preroll events a mediator reports to its mediation manager.
 */
interface MediationPrerollVideoListener {
    void onPrerollAdLoaded(Mediator mediator, View adView);

    void onPrerollAdFailed(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode);

    void onPrerollAdShown(Mediator mediator, View adView);

    /**
     * Carries an error code, as the load failure does.
     */
    void onPrerollAdShownError(Mediator mediator, View adView, LVDOConstants.LVDOErrorCode errorCode);

    void onPrerollAdClicked(Mediator mediator, View adView);

    void onPrerollAdCompleted(Mediator mediator, View adView);
}
