/*
 * Adapts native-ad view events to the base listener: each public handle method passes its view,
 * plus the error code on failure, straight to the matching onNative callback inherited from
 * BaseAdListener.
 */
package com.elmelia.ads.chocolate;

import android.view.View;

class NativeAdListener extends BaseAdListener {

    NativeAdListener(Mediator mediator, Partner partner, MediationBannerListener listener) {
        super(mediator, partner, listener);
    }

    /**
     * Creates a listener without mediator, partner or banner listener.
     */
    NativeAdListener(){
        // The cast fixes which base constructor the null third argument is passed to.
        super(null, null, (MediationBannerListener) null);
    }

    public void handleLoaded(View view) {
        onNativeLoaded(view);
    }

    public void handleFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
        onNativeAdFailed(view, errorCode);
    }

    public void handleClicked(View view) {
        onNativeAdClicked(view);
    }

    public void handleClosed(View view) {
        onNativeAdClosed(view);
    }
}
