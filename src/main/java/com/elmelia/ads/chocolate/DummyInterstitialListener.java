package com.elmelia.ads.chocolate;

/**
 * A default dummy view listener to meet null check scenario during view callbacks. This avoids if
 * the listener is not set by the caller of the view and not to break the flow.
 */
class DummyInterstitialListener implements LVDOInterstitialListener {
  @Override
  public void onInterstitialLoaded(LVDOInterstitialAd lvdoInterstitialAd) {
    ChocolateLogger.d("DummyInterstialListener", "onInterstitialLoaded");
  }

  @Override
  public void onInterstitialFailed(
      LVDOInterstitialAd lvdoInterstitialAd, LVDOConstants.LVDOErrorCode errorCode) {
    ChocolateLogger.d("DummyInterstialListener", "onInterstitialFailed");
  }

  @Override
  public void onInterstitialShown(LVDOInterstitialAd lvdoInterstitialAd) {
    ChocolateLogger.d("DummyInterstialListener", "onInterstitialShown");
  }

  @Override
  public void onInterstitialClicked(LVDOInterstitialAd lvdoInterstitialAd) {
    ChocolateLogger.d("DummyInterstialListener", "onInterstitialClicked");
  }

  @Override
  public void onInterstitialDismissed(LVDOInterstitialAd lvdoInterstitialAd) {
    ChocolateLogger.d("DummyInterstialListener", "onInterstitialDismissed");
  }
}
