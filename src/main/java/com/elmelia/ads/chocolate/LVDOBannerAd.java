package com.elmelia.ads.chocolate;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Public in-view banner ad: shows the winning ad view inside itself. A thin proxy over
 * ScrollLayoutListener, which runs the mediation and tracks the view. The context must be an
 * Activity.
 */
public class LVDOBannerAd extends RelativeLayout {

    private ScrollLayoutListener internalAd;

    public LVDOBannerAd(Context context, LVDOAdSize adSize, final LVDOBannerAdListener listener) {
        super(context);
        // Callbacks report this banner; a loaded winner view is shown in it first.
        internalAd = new ScrollLayoutListener(context, adSize, listener == null ? null : new LVDOBannerAdListener() {
            @Override
            public void onBannerAdLoaded(View ad) {
                // Clearing first keeps a single ad view in the banner when a later load delivers a
                // new winner.
                removeAllViews();
                addView(ad);
                // The app's listener gets this banner rather than the partner's view, and only
                // after the view is attached.
                listener.onBannerAdLoaded(LVDOBannerAd.this);
            }

            @Override
            public void onBannerAdFailed(View ad, LVDOConstants.LVDOErrorCode errorCode) {
                listener.onBannerAdFailed(LVDOBannerAd.this, errorCode);
            }

            @Override
            public void onBannerAdClicked(View ad) {
                listener.onBannerAdClicked(LVDOBannerAd.this);
            }

            @Override
            public void onBannerAdClosed(View ad) {
                listener.onBannerAdClosed(LVDOBannerAd.this);
            }
        });
    }

    public void loadAd(LVDOAdRequest adRequest) {
        internalAd.loadAd(adRequest);
    }

    public void destroy() {
        internalAd.destroyView();
    }

    public void pause() {
        internalAd.pauseAd();
    }

    public void resume() {
        internalAd.resumeAd();
    }
}
