/*
 * Runs ad mediation for one LVDOInterstitialAd: loadAd stores the caller's listener and hands the
 * request to the superclass, and startMediator registers this object as each mediator's
 * interstitial listener so fill, failure, show, click and dismiss events come back here. The first
 * of showWinner or releaseRequest to run sets completed, so at most one load outcome reaches the
 * listener. Every listener call is posted to the UI thread and null-checked, because clear can
 * null the listener and the ad at any time.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

class InterstitialMediationManager extends AdMediationManager
    implements MediationInterstitialListener {
  /**
   * Only this class can write this flag and nothing here resets it, so after one load outcome
   * later outcomes stay silent.
   */
  private boolean completed;
  private LVDOInterstitialListener listener;

  private LVDOInterstitialAd interstitialAd;

  InterstitialMediationManager(Context context, LVDOInterstitialAd interstitialAd) {
    super(context);
    this.interstitialAd = interstitialAd;
  }

  void setListener(LVDOInterstitialListener listener) {
    this.listener = listener;
  }

  /**
   * adType is set before the superclass call because later callbacks use it as the key for
   * MediationStateManager flags and impression recording.
   */
  void loadAd(
      Context context,
      LVDOAdRequest request,
      LVDOInterstitialListener listener) {
    adType = "interstitial";
    this.listener = listener;
    super.loadInterstitialAd(context, request);
  }

  /**
   * A missing or not-ready winner is released as NO_FILL, but once a load has completed,
   * releaseRequest runs only the superclass part and onInterstitialFailed is not called.
   */
  void showInterstitialAd() {
    if (winner != null && winner.isAdReadyToShow()) {
      winner.showInterstitialAd();
      // The shown winner is removed from the interstitial cache at once, so it is not handed out
      // again.
      AdCache.remove(winner, "interstitial");
    } else {
      releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, winner);
    }
  }

  @Override
  public void onInterstitialLoaded(Mediator mediator, Object tag) {
    // On a fill, only prefetch requests clear the in-progress flag here, whereas failure and
    // dismissal clear it in every case.
    if (isPrefetch()) {
      MediationStateManager.setAdRequestInProgress(
          MediatorUtils.getPartnerName(mediator),
          adType,
          false);
    }
    onMediatorFill(mediator);
    onViewResponse(mediator, null);
  }

  @Override
  public void onInterstitialFailed(
      Mediator mediator, Object tag, LVDOConstants.LVDOErrorCode errorCode) {
    ChocolateLogger.d("medlogs", "Interstitial Failed from : " + mediator + "..with error ..." + errorCode);
    MediationStateManager.setAdRequestInProgress(
        MediatorUtils.getPartnerName(mediator),
        adType,
        false);
    onMediatorNoFill(mediator, errorCode);
    onViewResponse(mediator, null);
  }

  @Override
  public void onInterstitialShown(Mediator mediator, Object tag) {
    ChocolateLogger.d(
          "medlogs",
          "InterstitialMediationManager.onInterstitialShown() fire impression: " + mediator);
    // Impressions are counted against adControl and dailyLimit when the ad is shown, not when it
    // loads.
    ChocolateCore.recordImpression(
            context, adType, adControl, dailyLimit);
    LVDOAdUtil.fireImpressionOrClickTrack(
        mediator, LVDOConstants.BlockReason.VIEW_IMPRESSION.getValue());

    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          // The runnable reads the listener field when it runs, so a clear that happens before it
          // runs stops the callback.
          @Override
          public void run() {
            if (listener != null) {
              listener.onInterstitialShown(interstitialAd);
            }
          }
        });
  }

  @Override
  public void onInterstitialClicked(Mediator mediator, Object tag) {
    ChocolateLogger.d("medlogs", "Interstitial Clicked from : " + mediator);
    LVDOAdUtil.fireImpressionOrClickTrack(
        mediator, LVDOConstants.BlockReason.CLICK_IMPRESSION.getValue());
    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onInterstitialClicked(interstitialAd);
            }
          }
        });
  }

  @Override
  public void onInterstitialDismissed(Mediator mediator, Object tag) {
    ChocolateLogger.d("medlogs", "Interstitial Dismissed from : " + mediator);
    MediationStateManager.setAdRequestInProgress(
        MediatorUtils.getPartnerName(mediator),
        adType,
        false);
    LVDOInterstitialAd.setSkipPartnerName(null);

    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onInterstitialDismissed(interstitialAd);
            }
          }
        });
  }

  @Override
  protected void showWinner(Mediator winner) {
    if (completed) {
      return;
    }
    completed = true;
    // Reaching here with no ad to report means clear already ran, so the request fails as
    // INTERNAL_ERROR instead of calling back with null.
    if (interstitialAd == null) {
      ChocolateLogger.e(
          "medlogs",
          "InterstitialMediationManager.loadWinner() failed since mLvdoInterstitialAd is null");
      releaseRequest(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR, winner);
      return;
    }

    // The expiry is started only for a successful winner; the failure paths never set it.
    interstitialAd.setAdExpiry();
    ChocolateLogger.d(
        "medlogs", "InterstitialMediationManager.loadWinner() : " + winner);

    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onInterstitialLoaded(interstitialAd);
            }
          }
        });
  }

  @Override
  protected void releaseRequest(
      final LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
    // The superclass release always runs, even after completion, while the listener is told of a
    // failure at most once.
    super.releaseRequest(errorCode, mediator);

    if (completed) {
      return;
    }
    completed = true;
    LVDOAdUtil.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (listener != null) {
              listener.onInterstitialFailed(interstitialAd, errorCode);
            }
          }
        });
  }

  @Override
  protected void startMediator(Partner partner, Mediator mediator) {
    MediatorListeners.setInterstitialListener(mediator, this);
  }

  @Override
  protected void clear() {
    // The null and empty checks let clear run safely before any mediators exist.
    if (mediators != null && !mediators.isEmpty()) {
      LVDOAdUtil.clearResources(mediators);
      MediationStateManager.clearAdRequestInProgress(mediators, adType);
    }
    interstitialAd = null;
    listener = null;
  }

  /**
   * resume and pause only reach the winning mediator and do nothing before a winner is chosen.
   */
  public void resume() {
    if (winner != null) {
      winner.resume();
    }
  }

  public void pause() {
    if (winner != null) {
      winner.pause();
    }
  }
}
