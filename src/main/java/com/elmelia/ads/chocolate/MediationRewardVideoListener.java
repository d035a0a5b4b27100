package com.elmelia.ads.chocolate;

/**
 * Rewarded-video events a mediator reports to its mediation manager; rewardVideo is the partner's
 * ad object.
 */
interface MediationRewardVideoListener {
    void onRewardedVideoLoaded(Mediator mediator, Object rewardVideo);

    void onRewardedVideoFailed(Mediator mediator, Object rewardVideo, LVDOConstants.LVDOErrorCode errorCode);

    void onRewardedVideoShown(Mediator mediator, Object rewardVideo);

    /**
     * Show errors come apart from load failures, so a fill that later fails to play can be told
     * from no fill.
     */
    void onRewardedVideoShownError(Mediator mediator, Object rewardVideo, LVDOConstants.LVDOErrorCode errorCode);

    void onRewardedVideoDismissed(Mediator mediator, Object rewardVideo);

    void onRewardedVideoCompleted(Mediator mediator, Object rewardVideo);
}
