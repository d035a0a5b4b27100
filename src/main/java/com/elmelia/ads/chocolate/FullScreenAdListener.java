/*
 * Turns FullScreenAd events into BaseAdListener callbacks on either the interstitial or the
 * rewarded video path, chosen by the constructor. The no-argument constructor passes a null
 * mediator, partner and listener, and leaves rewarded false.
 */
package com.elmelia.ads.chocolate;

class FullScreenAdListener extends BaseAdListener {

  private boolean rewarded;

  FullScreenAdListener() {
    super(null, null, (MediationInterstitialListener)null);
  }

  FullScreenAdListener(Mediator mediator, Partner partner, MediationInterstitialListener listener) {
    super(mediator, partner, listener);
    rewarded = false;
  }

  FullScreenAdListener(Mediator mediator, Partner partner, MediationRewardVideoListener listener) {
    super(mediator, partner, listener);
    rewarded = true;

  }
public void notifyLoaded(FullScreenAd ad){
  if (rewarded) {
    onRewardedVideoLoaded(mMediator, ad);
  } else {
    onInterstitialLoaded(mMediator, ad);
  }
}
  public void notifyError(FullScreenAd ad, LVDOConstants.LVDOErrorCode errorCode){
    if (rewarded) {
      onRewardedVideoShownError(mMediator, ad);
    } else {
      onInterstitialFailed(mMediator, ad, errorCode);
    }

  }
  /**
   * Uses the interstitial callback even when rewarded is true.
   */
  public void notifyClicked(FullScreenAd ad){
    onInterstitialClicked(mMediator, ad);
  }
  public void notifyShown(FullScreenAd ad){
    if (rewarded) {
      onRewardedVideoShown(mMediator, ad);
    } else {
      onInterstitialShown(mMediator, ad);
    }
  }
  /**
   * For a rewarded ad, completion is reported before dismissal on every close.
   */
  public void notifyDismissed(FullScreenAd ad){
    if (rewarded) {
      onRewardedVideoCompleted(mMediator, ad);
      onRewardedVideoDismissed(mMediator, ad);
    } else {
      onInterstitialDismissed(mMediator, ad);
    }
  }
}
