/*
 * Callbacks an LVDORewardedAd makes over its life: load success or failure, show success or
 * failure, dismissal and completion of the video.
 */
package com.elmelia.ads.chocolate;

/**
 * Events of an LVDORewardedAd, called on the UI thread.
 */
public interface RewardedAdListener {
    void onRewardedVideoLoaded(LVDORewardedAd ad);

    void onRewardedVideoFailed(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode);

    void onRewardedVideoShown(LVDORewardedAd ad);

    void onRewardedVideoShownError(LVDORewardedAd ad, LVDOConstants.LVDOErrorCode errorCode);

    void onRewardedVideoDismissed(LVDORewardedAd ad);

    void onRewardedVideoCompleted(LVDORewardedAd ad);
}
