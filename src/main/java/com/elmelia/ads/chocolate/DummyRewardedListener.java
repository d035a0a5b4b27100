/*
 * Implements each RewardedAdListener callback by writing one debug log line that names the
 * callback. It keeps no state and does not read the ad or the error code it receives.
 */
package com.elmelia.ads.chocolate;

class DummyRewardedListener implements RewardedAdListener {

    @Override
    public void onRewardedVideoLoaded(LVDORewardedAd ad) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoLoaded");
    }

    @Override
    public void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoFailed");
    }

    @Override
    public void onRewardedVideoShown(LVDORewardedAd ad) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoShown");
    }

    @Override
    public void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoShownError");
    }

    @Override
    public void onRewardedVideoDismissed(LVDORewardedAd ad) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoDismissed");
    }

    @Override
    public void onRewardedVideoCompleted(LVDORewardedAd ad) {
        ChocolateLogger.d("DummyRewardedListener", "onRewardedVideoCompleted");
    }

    /**
     * Empty because the class holds no state to clear.
     */
    void reset() {

    }
}
