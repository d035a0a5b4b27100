/*
 * Loads ads from the partner's own ad server: each format builds a request URL with AdUrlBuilder,
 * then banners and natives go to a NativeAdView, interstitial and rewarded responses go through
 * VastAdFetcher into a FullScreenAd, and prerolls go through VastAdFetcher into a
 * PrerollAdController. Outcomes are reported to the listener fields inherited from Mediator, with
 * error codes for insecure URLs, a non-Activity context or failures while building the ad. As a
 * ProgressListener it receives priority and price from parsed responses and writes them to the
 * shared Partner. The user agent is read once from a WebView and cached for every instance.
 */
package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

class ChocolateAdMediator extends Mediator implements ProgressListener {
    /**
     * Static, so the first instance to need it creates the WebView and every later request reuses
     * the string; creating a WebView generally has to happen on the UI thread.
     */
    private static String userAgent;
    private NativeAdView bannerAd;
    private FullScreenAd interstitialAd;
    private PrerollAdController prerollAd;

    ChocolateAdMediator(Partner partner, Context context) {
        super(partner, context);
        ChocolateLogger.d("medlogs", partner.getPartnerName() + " has been initialized");
    }

    @Override
    protected void clear() {
        ChocolateLogger.e("ChocolateMediator", "clear ");
        if (interstitialAd != null) {
            interstitialAd.close();
        }

        if (bannerAd != null) {
            bannerAd.destroyView();
        }

        if (prerollAd != null) {
            prerollAd.destroy();
        }
    }

    @Override
    void onResume() {
        ChocolateLogger.e("ChocolateMediator", "onResume");
        try {
            if (prerollAd != null) {
                prerollAd.resume();
            } else if (bannerAd != null) {
                bannerAd.resume();
            }
        } catch (Exception exp) {
            ChocolateLogger.e("ChocolateMediator", "onResume", exp);
        }
    }

    @Override
    void onPause() {
        ChocolateLogger.e("ChocolateMediator", "onPause");
        try {
            if (prerollAd != null) {
                prerollAd.pause();
            } else if (bannerAd != null) {
                bannerAd.pause();
            }
        } catch (Exception exp) {
            ChocolateLogger.e("ChocolateMediator", "onPause", exp);
        }
    }

    @Override
    protected void showBannerAd() {
        showNativeAd();
    }

    @Override
    protected void showNativeAd() {
        ChocolateLogger.d("ChocolateMediator", "showNativeAd");
        // An insecure partner URL is rejected with SECURITY_ERROR before any request is built.
        if (!mPartner.isAdURLSecure()) {
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null,
                        LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
            }
            return;
        }
        // The user agent is put on the request before the request is handed to AdUrlBuilder.
        if (mLvdoAdRequest != null) {
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }
        try {
            String url = AdUrlBuilder.buildUrl(
                    mPartner.getAdURLSecure(), mAdUnitID, mContext, "inview",
                    buildTargetParams(mLvdoAdRequest), mLvdoAdRequest, mLvdoAdSize);

            ChocolateLogger.d("ChocolateMediator", "CHOC AD URL = " + url);

            // The cast needs mContext to be an Activity; otherwise the ClassCastException lands in
            // the catch and is reported as INTERNAL_ERROR.
            bannerAd = new NativeAdView((Activity)mContext, mLvdoAdSize);
            // NativeAdListener relays load events to mBannerListener, and this mediator is passed
            // as the third argument so the view can call back into it.
            bannerAd.loadAd(url, new NativeAdListener(this, mPartner, mBannerListener), this);

        } catch (Throwable t) {
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null,
                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
            ChocolateLogger.e("ChocolateMediator", "failed: ", t);
        }

    }

    @Override
    protected void loadInterstitialAd() {
        loadFullscreenAd(false);
    }

    @Override
    protected void showInterstitialAd() {
        // interstitialAd is only assigned after a response parses in loadFullscreenAd, so this
        // must follow a successful load; showRewardedAd uses the same field.
        interstitialAd.show();
    }

    @Override
    protected void loadPreRollAd() {
        if (mLvdoAdRequest != null) {
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }
        String adURL = AdUrlBuilder.buildUrl(
                mPartner.getAdURLSecure(), mAdUnitID, mContext, "preroll",
                buildTargetParams(mLvdoAdRequest), mLvdoAdRequest, LVDOAdSize.PREROLL_320_480);


        new VastAdFetcher(mContext,
                "preroll" + LVDOAdSize.PREROLL_320_480.toString(),
                new VastAdFetcher.AdFetchListener() {

                    @Override
                    public void onAdParsed(VASTXmlParser vastParser) {
                        // A new controller is made for each parsed response; from here on it
                        // reports loaded, shown and completed to mPrerollVideoListener itself.
                        prerollAd = new PrerollAdController(ChocolateAdMediator.this);
                        prerollAd.loadAd(vastParser);
                    }

                    @Override
                    public void onError(LVDOConstants.LVDOErrorCode errorCode) {
                        mPrerollVideoListener.onPrerollAdFailed(ChocolateAdMediator.this, null,
                                errorCode);
                    }
                }).fetchAd(ChocolateCore.testMode ?
                "test vast 4 in extension" :
                adURL);
    }

    private String getUserAgent() {
        // Cached in the static field after the first call, so only the first call creates a
        // WebView.
        if (userAgent != null) {
            return userAgent;
        }

        userAgent = new WebView(mContext).getSettings().getUserAgentString();
        return userAgent;
    }

    @Override
    protected boolean isGDPRReady() {
        return true;
    }

    @Override
    protected void showPreRollAd(PreRollVideoAd adView) {
        // prerollAd is set only after loadPreRollAd parses a response, so this must follow such a
        // load.
        prerollAd.showAd(adView);
    }


    /**
     * Shared by interstitial and rewarded loads: isReward picks the format string, the failure
     * listener, the fetcher key, the full-screen listener and the test string.
     */
    private void loadFullscreenAd(final boolean isReward) {
        if (!mPartner.isAdURLSecure()) {
            if (isReward) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null,
                        LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
            } else {
                mInterstitialListener.onInterstitialFailed(this, null,
                        LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
            }
            return;
        }
        if (mLvdoAdRequest != null) {
            mLvdoAdRequest.setUserAgent(getUserAgent());
        }

        // FullScreenAd is built from an Activity cast further down, so a non-Activity context
        // fails here with INTERNAL_ERROR before any network request.
        if (!(mContext instanceof Activity)) {
            if (isReward) {
                mMediationRewardVideoListener.onRewardedVideoFailed(this, null,
                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            } else {
                mInterstitialListener.onInterstitialFailed(this, null,
                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        //gather params
        String adURL = AdUrlBuilder.buildUrl(
                mPartner.getAdURLSecure(), mAdUnitID, mContext,
                isReward ? "rewardvideo" : "interstitial",
                buildTargetParams(mLvdoAdRequest), mLvdoAdRequest, mLvdoAdSize);
        ChocolateLogger.d("ChocolateMediator", "CHOC AD URL = " + adURL);

        VastAdFetcher fetcher = new VastAdFetcher(
                mContext,
                isReward ? "rewardvideo" : "interstitial",
                new VastAdFetcher.AdFetchListener() {
                    @Override
                    public void onAdParsed(VASTXmlParser vastParser) {
                        try {
                            // Priority and price go through onProgress so the Partner is updated
                            // before the ad object exists; for example, a priority of 0 leaves the
                            // current one unchanged.
                            onProgress(vastParser.getPriority());
                            onProgress(vastParser.getPrice());
                            interstitialAd = new FullScreenAd((Activity) mContext, isReward);
                            // The listener type matches the format, so full-screen events reach
                            // the rewarded or interstitial listener chosen by isReward.
                            FullScreenAdListener fullScreenListener = isReward ?
                                    new FullScreenAdListener(ChocolateAdMediator.this,
                                            mPartner, mMediationRewardVideoListener) :
                                    new FullScreenAdListener(ChocolateAdMediator.this,
                                            mPartner, mInterstitialListener);

                            interstitialAd.setListener(fullScreenListener);
                            interstitialAd.setVastData(vastParser);
                        } catch (Throwable t) {
                            ChocolateLogger.e("ChocolateMediator", "failed:", t);
                            if (isReward) {
                                mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateAdMediator.this, null,
                                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                            } else {
                                mInterstitialListener.onInterstitialFailed(ChocolateAdMediator.this, null,
                                        LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onError(LVDOConstants.LVDOErrorCode errorCode) {
                        if (isReward) {
                            mMediationRewardVideoListener.onRewardedVideoFailed(ChocolateAdMediator.this, null,
                                    errorCode);
                        } else {
                            mInterstitialListener.onInterstitialFailed(ChocolateAdMediator.this, null,
                                    errorCode);
                        }
                    }
                });
        // When testMode is true, the request goes to fixed strings instead of the ad server URL,
        // a different one for rewarded and for interstitial.
        if (ChocolateCore.testMode) {
            fetcher.fetchAd(isReward ?
                    "test vast 2" :
                    "test vast vpaid");
        } else {
            fetcher.fetchAd(adURL);
        }
    }

    @Override
    protected void loadRewardedAd() {
        loadFullscreenAd(true);
    }

    @Override
    protected void showRewardedAd() {
        interstitialAd.show();
    }

    @Override
    protected boolean isAutoCloseSupported() {
        return true;
    }

    @Override
    public void onProgress(int newPriority) {
        ChocolateLogger.d("ChocolateMediator", "Priority In ChocolateMediator : " + newPriority);
        if (newPriority > 0) {
            mPartner.setPriority(newPriority);
        }
    }

    @Override
    public void onProgress(float currentPrice) {
        float currentEff = mPartner.getEfficiency();

        ChocolateLogger.d("ChocolateMediator", "CPM : " + currentPrice + "EFF : " + currentEff);
        if (currentPrice >= 0) {
            if (currentEff >= 0)
                currentPrice = currentPrice * currentEff;
            ChocolateLogger.v("ChocolateMediator", "Final Yield Value In ChocolateMediator  : " + currentPrice);
            mPartner.setYield(currentPrice + "");
        }

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void showPushdownAd() {

    }

    /**
     * Targeting params are added only when a request exists and its COPPA config is "false" in any
     * case; otherwise the result is an empty string. Callers pass mLvdoAdRequest, so the null
     * check and the argument refer to the same object.
     */
    private String buildTargetParams(LVDOAdRequest request) {
        String targetParams = "";
        if (null != mLvdoAdRequest && mLvdoAdRequest.getCOPPAConfig().equalsIgnoreCase("false")) {
            targetParams = LVDOAdUtil.getStringFinalTargetParams(request, mContext);
        }
        return targetParams;
    }

    @Override
    protected boolean isAdReadyToShow() {
        if (interstitialAd != null) {
            return interstitialAd.isLoaded();
        }
        if (bannerAd != null) {
            return bannerAd.isAdLoaded();
        }
        if (prerollAd != null) {
            return prerollAd.isAdReady();
        }

        return super.isAdReadyToShow();
    }

    @Override
    protected boolean isConcurrentRequestAllowed(String adType) {
        if (adType.equals("inview")) {
            return true; //we can support multiple concurrent banners
        } else {
            return super.isConcurrentRequestAllowed(adType);
        }
    }
}
