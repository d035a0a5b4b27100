package com.elmelia.ads.chocolate;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Public preroll video ad: the container the winning preroll is shown in. A thin proxy over
 * InternalPrerollAd, which does the work.
 */
public class PreRollVideoAd extends RelativeLayout {

    private InternalPrerollAd internalAd;

    public PreRollVideoAd(Context context) {
        super(context);
        // Created after super() so this view is fully built when handed over as the container.
        internalAd = new InternalPrerollAd(context, this);
    }

    public void loadAd(LVDOAdRequest adRequest, LVDOAdSize adSize, PrerollAdListener listener) {
        // Size and listener come with each load, not the constructor as for the other formats.
        internalAd.loadAd(adRequest, adSize, listener);
    }

    public void showAd() {
        internalAd.show();
    }

    public boolean isReady() {
        return internalAd.isReady();
    }

    /**
     * @return name of the winning partner, or an empty string if no ad exists.
     */
    public String getWinningPartnerName() {
        return internalAd.getWinningPartnerName();
    }

    public void destroy() {
        // Destroying maps to destroyView().
        internalAd.destroyView();
    }

    public void pause() {
        internalAd.pause();
    }

    public void resume() {
        internalAd.resume();
    }

    PrerollMediationManager getMediationManager() {
        return internalAd.getMediationManager();
    }

    void setMediationManager(PrerollMediationManager mediationManager) {
        internalAd.setMediationManager(mediationManager);
    }

    long getAdExpiry() {
        return internalAd.getExpiryTime();
    }

    void setAdExpiry() {
        // Takes no value; it starts the internal expiry timer.
        internalAd.startExpiryTimer();
    }
}
