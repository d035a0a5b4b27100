package com.elmelia.ads.chocolate;

import android.content.Context;

import java.util.List;

/**
 * Public rewarded video ad. A thin proxy over InternalRewardedAd, which does the work.
 */
public class LVDORewardedAd {

    private InternalRewardedAd internalAd;

    public LVDORewardedAd(Context context, RewardedAdListener listener) {
        // This wrapper is handed in so callbacks can report the object the app holds.
        internalAd = new InternalRewardedAd(context, listener, this);
    }

    public void loadAd(LVDOAdRequest adRequest) {
        internalAd.loadAd(adRequest);
    }

    /**
     * Show the rewarded video.
     *
     * @throws IllegalArgumentException if a server-to-server callback is required and secretKey is empty.
     */
    public void show(String secretKey, String adIdentifier, String rewardName, String rewardAmount) throws IllegalArgumentException {
        // All four values pass through unchanged; the exception comes from the internal show().
        internalAd.show(secretKey, adIdentifier, rewardName, rewardAmount);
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
        internalAd.destroy();
    }

    public void pause() {
        internalAd.pause();
    }

    public void resume() {
        internalAd.resume();
    }

    List<String> getRewardDetails() {
        return internalAd.getRewardParams();
    }

    RewardedMediator getMediationManager() {
        return internalAd.getMediationManager();
    }

    void setMediationManager(RewardedMediator mediationManager) {
        internalAd.setMediationManager(mediationManager);
    }

    long getAdExpiry() {
        return internalAd.getExpiryTime();
    }

    /**
     * Takes no value; starting the internal expiry timer is what sets the expiry.
     */
    void setAdExpiry() {
        internalAd.startExpiryTimer();
    }

    /**
     * Static: no LVDORewardedAd or app listener exists here, so results go to the given callback.
     */
    static void internalPrefetch(Context context, LVDOAdRequest adRequest, DummyRewardedListener callback) {
        InternalRewardedAd.prefetch(context, adRequest, callback);
    }

    static void setSkipPartnerName(String partnerName) {
        // Stored process-wide, so it affects every rewarded ad, not one instance.
        InternalRewardedAd.setSkipTag(partnerName);
    }
}
