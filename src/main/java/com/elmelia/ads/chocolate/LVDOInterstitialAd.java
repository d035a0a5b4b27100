/*
 * Public interstitial handle that forwards each call to one InternalInterstitialAd created in the
 * constructor. Package-private members give same-package code the internal ad's mediation manager
 * and expiry. Static hooks reach the internal class for prefetching, skipping a partner and
 * checking whether a request allows all partners.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

/**
 * Public interstitial ad. A thin proxy over InternalInterstitialAd, which does the work.
 */
public class LVDOInterstitialAd {

    private InternalInterstitialAd internalAd;

    public LVDOInterstitialAd(Context context, LVDOInterstitialListener listener) {
        // The wrapper passes itself in with the listener, whose callbacks take an
        // LVDOInterstitialAd rather than the internal ad.
        internalAd = new InternalInterstitialAd(context, listener, this);
    }

    public void loadAd(LVDOAdRequest adRequest) {
        internalAd.loadAd(adRequest);
    }

    public void show() {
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
        internalAd.clear();
    }

    public void pause() {
        internalAd.pause();
    }

    public void resume() {
        internalAd.resume();
    }

    InterstitialMediationManager getMediationManager() {
        return internalAd.getMediationManager();
    }

    void setMediationManager(InterstitialMediationManager mediationManager) {
        internalAd.setMediationManager(mediationManager);
    }

    long getAdExpiry() {
        return internalAd.getExpiry();
    }

    void setAdExpiry() {
        // Takes no argument despite the setter name; the expiry change is left to extendExpiry on
        // the internal ad.
        internalAd.extendExpiry();
    }

    static void internalPrefetch(Context context, LVDOAdRequest adRequest) {
        InternalInterstitialAd.prefetchAd(context, adRequest);
    }

    static void setSkipPartnerName(String partnerName) {
        InternalInterstitialAd.setSkippedPartner(partnerName);
    }

    static boolean allowPrefetchSkipping(LVDOAdRequest adRequest) {
        return InternalInterstitialAd.isAllPartnersAllowed(adRequest);
    }
}
