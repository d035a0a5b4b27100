package com.elmelia.ads.chocolate;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every partner adapter. A mediation manager fills in the request and auction state,
 * attaches the listener of its format and calls fetchAd(); the partner reports back through that
 * listener. The auction reads the outcome back from here (status, fill, response time).
 */
abstract class Mediator {
    Partner mPartner;
    Context mContext;
    Application application;
    String mAdUnitID;
    LVDOAdRequest mLvdoAdRequest;
    LVDOAdSize mLvdoAdSize;

    /**
     * Each setter stores the listener of one format; a listener never set stays null.
     */
    MediationBannerListener mBannerListener;
    MediationInterstitialListener mInterstitialListener;
    MediationRewardVideoListener mMediationRewardVideoListener;
    MediationPrerollVideoListener mPrerollVideoListener;

    /**
     * Entries of the same partner that came later in one config; they ride along with this one.
     */
    private List<Partner> relatedPartners = new ArrayList<>(2);

    /**
     * Null until a mediation manager sets a status.
     */
    private LVDOConstants.BlockReason lvdoAdStatus;
    private View adView;
    /**
     * Backs the default isAdReadyToShow(), so adapters that don't override it count as ready only
     * after this is set.
     */
    private boolean hasAd;
    private LVDOConstants.LVDOErrorCode errorCode;
    private long responseTime;
    private String auctionId;
    private String auctionSecret;
    private String trackerEndpoint;
    private String mainTrackingUrl;
    private String impressionOrClickTrackingUrl;
    private String rewardAdCompleteUrl;
    private boolean prefetch;
    private boolean autoClose;

    Mediator(Partner partner, Context context) {
        mPartner = partner;
        mContext = context;
    }

    /**
     * Starts the load that matches the type the auction set on the partner.
     */
    void fetchAd() {
        String type = mPartner.getType();
        // A switch on a null String throws NullPointerException, so the type must be set before
        // fetching.
        switch (type) {
            case "interstitial":
                loadInterstitialAd();
                break;
            case "rewardvideo":
                loadRewardedAd();
                break;
            case "preroll":
                loadPreRollAd();
                break;
            // Banners have no separate load step: fetching an "inview" ad shows it.
            case "inview":
                showBannerAd();
                break;
            default:
                // An unknown type is only logged; no listener is called, so the manager hears
                // nothing back from this mediator.
                ChocolateLogger.w("Mediator", "fetchAd() unknown ad type: " + type + " partner: " + mPartner.getPartnerName());
        }
    }

    /**
     * Called once after init with every config entry of this partner; partner SDKs that need
     * setting up do it here.
     */
    void init(Context context, List<Partner> partners) {
    }

    /**
     * Called from background work with every config entry of this partner, for partners that can
     * cache ads ahead of a request.
     */
    void nativePrefetch(Context context, List<Partner> partners) {
    }

    protected abstract void loadInterstitialAd();

    protected abstract void showInterstitialAd();

    protected abstract void loadRewardedAd();

    protected abstract void showRewardedAd();

    protected abstract void loadPreRollAd();

    protected abstract void showPreRollAd(PreRollVideoAd adView);

    protected abstract void showBannerAd();

    protected abstract void showNativeAd();

    protected abstract void showPushdownAd();

    protected abstract void clear();

    abstract void onResume();

    abstract void onPause();

    protected abstract void resume();

    protected abstract void pause();

    /**
     * Adapters that can check their own partner ad may override this.
     */
    protected boolean isAdReadyToShow() {
        return hasAd;
    }

    /**
     * By default a partner takes one request of a type at a time.
     */
    protected boolean isConcurrentRequestAllowed(String adType) {
        // adType is ignored by default.
        return false;
    }

    /**
     * Defaults: banners supported, no auto-close, not GDPR-ready; adapters override what their SDK
     * allows.
     */
    protected boolean isBannerSupported() {
        return true;
    }

    protected boolean isAutoCloseSupported() {
        return false;
    }

    protected boolean isGDPRReady() {
        return false;
    }

    protected int minSDKIntVersion() {
        // BASE sets no minimum Android version by default.
        return Build.VERSION_CODES.BASE;
    }

    /**
     * Called when the shown banner becomes viewable, for partners that count impressions
     * themselves; the SDK's own impression tracking has fired already.
     */
    protected void fireMediatorImpressionEvent() {
    }

    void addRelatedPartner(Partner partner) {
        // Not deduplicated; each call adds an entry.
        relatedPartners.add(partner);
    }

    void setBannerAdListener(MediationBannerListener listener) {
        mBannerListener = listener;
    }

    void setInterstitialListener(MediationInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    void setRewardVideoListener(MediationRewardVideoListener listener) {
        mMediationRewardVideoListener = listener;
    }

    void setPrerollVideoListener(MediationPrerollVideoListener listener) {
        mPrerollVideoListener = listener;
    }

    LVDOConstants.BlockReason getLVDOAdStatus() {
        return lvdoAdStatus;
    }

    void setLVDOAdStatus(LVDOConstants.BlockReason lvdoAdStatus) {
        this.lvdoAdStatus = lvdoAdStatus;
    }

    View getAdView() {
        return adView;
    }

    void setAdView(View adView) {
        this.adView = adView;
    }

    boolean hasAd() {
        return hasAd;
    }

    void setHasAd(boolean hasAd) {
        this.hasAd = hasAd;
    }

    void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    long getResponseTime() {
        return responseTime;
    }

    void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    String getAuctionId() {
        return auctionId;
    }

    void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    String getAuctionSecret() {
        return auctionSecret;
    }

    void setAuctionSecret(String auctionSecret) {
        this.auctionSecret = auctionSecret;
    }

    String getTrackerEndpoint() {
        return trackerEndpoint;
    }

    void setTrackerEndpoint(String trackerEndpoint) {
        this.trackerEndpoint = trackerEndpoint;
    }

    void setMainTrackingUrl(String mainTrackingUrl) {
        this.mainTrackingUrl = mainTrackingUrl;
    }

    void setImpressionOrClickTrackingUrl(String impressionOrClickTrackingUrl) {
        this.impressionOrClickTrackingUrl = impressionOrClickTrackingUrl;
    }

    String getRewardAdCompleteUrl() {
        return rewardAdCompleteUrl;
    }

    void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
        this.rewardAdCompleteUrl = rewardAdCompleteUrl;
    }

    void setAdSize(LVDOAdSize adSize) {
        mLvdoAdSize = adSize;
    }

    void setAdRequest(LVDOAdRequest adRequest) {
        mLvdoAdRequest = adRequest;
    }

    void setAdUnitID(String adUnitID) {
        mAdUnitID = adUnitID;
    }

    void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    @Override
    public String toString() {
        // Name and type come through MediatorUtils, so logs show the partner's config values.
        return getClass().getSimpleName() + "[" + MediatorUtils.getPartnerName(this) + " " + MediatorUtils.getType(this) + "]";
    }
}
