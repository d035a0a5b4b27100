/*
 * Runs an ad auction. A load method stores the context, size and request, then requestConfig
 * fetches a config from the server through ConfigNetworkJob, whose result comes back through
 * onResult into processConfig. processConfig filters the partners, builds and starts one mediator
 * per partner name and arms a timeout. Mediators report through onMediatorFill, onMediatorNoFill
 * and onViewResponse, and these and the timeout task all lock the manager. finishAuction runs its
 * body only once, guarded by auctionDone. Subclasses supply startMediator and showWinner to attach
 * each mediator and display the winner.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

abstract class AdMediationManager implements ResultListener {
    /**
     * Mediators that passed every filter in processConfig and were started, in the order left by
     * MediatorUtils.sortMediators; processConfig creates a new list each time.
     */
    List<Mediator> mediators;
    /**
     * Chosen in finishAuction by MediatorUtils.selectWinner. Once set, later view responses no
     * longer finish the auction, and expireAd and getWinnerName report on it.
     */
    Mediator winner;
    Context context;

    /**
     * Sent in the config request and used with the partner name to key the in-progress flags in
     * MediationStateManager; processConfig compares it with "inview" and "rewardvideo".
     */
    String adType = "interstitial";
    /**
     * Size text sent to the config server, set by each load method: the medium-rectangle
     * constant's text, or "768x1024" on tablets and "320x480" otherwise.
     */
    private String adSizeString;
    LVDOAdSize adSize;

    /**
     * processConfig copies the cap limit and interval here only after it has found qualified
     * partners, and passes the same values to ChocolateCore.shouldSkipAd.
     */
    int dailyLimit;
    AuctionInfo.CapInterval adControl;

    /**
     * Chooses the timeout, 35000 ms while prefetching and 6000 ms otherwise; also handed to each
     * mediator and to the final tracking call.
     */
    private boolean prefetch;

    private String apiKey;

    /**
     * Never null after initRequest, because a default LVDOAdRequest is built when the caller
     * passes null.
     */
    LVDOAdRequest adRequest;

    /**
     * Partner name that getPartners drops from the server's list; setExcludedPartner refuses the
     * CHOCOLATE name.
     */
    private String excludedPartner;

    /**
     * Set once by finishAuction and read under the manager's lock. Once it is set, fills and
     * no-fills are tracked as arriving after the auction.
     */
    boolean auctionDone;

    /**
     * Wall-clock start in milliseconds; every response time is measured from it.
     */
    long auctionStartTime;

    /**
     * Both are created when the mediators are started. Cancelling the timer in finishAuction also
     * discards this task if it has not run yet.
     */
    private TimeoutTask timeoutTask;
    private Timer timer;

    boolean serverFlag;

    protected abstract void clear();

    /**
     * Called for each partner that passes every filter, before its mediator joins the list and
     * before any fetchAd call.
     */
    protected abstract void startMediator(Partner partner, Mediator mediator);

    /**
     * Runs on the UI thread from notifyWinner, after the winner has been marked WON and tracked.
     */
    protected abstract void showWinner(Mediator winner);

    /**
     * Starts the advertising-id lookup in the background as soon as the manager exists, so the id
     * may be ready before the config request reads it.
     */
    AdMediationManager(Context context) {
        this.context = context;
        fetchAdvertisingId(context);
    }

    /**
     * On a worker thread, fills the shared LVDOConstants.ADIDENTIFIER only while it is still
     * empty, then refreshes the limit-ad-tracking flag on every call. Each step catches any
     * Throwable and only logs it, so a failed lookup leaves the previous values in place.
     */
    private void fetchAdvertisingId(Context context) {
        LVDOAdUtil.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                if (TextUtils.isEmpty(LVDOConstants.ADIDENTIFIER)) {
                    try {
                        LVDOConstants.ADIDENTIFIER = LVDOAdUtil.getGooglePlayServicesAdvertisingId(context.getApplicationContext());
                        ChocolateLogger.d("MediationManager", "ADIDENTIFIER : " + LVDOConstants.ADIDENTIFIER);
                    } catch (Throwable e) {
                        ChocolateLogger.e("MediationManager", "Error getting Google Play Services AD ID : " + e);
                    }
                }

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    LVDOConstants.IS_DEVICE_DO_NOT_TRACK = adInfo.isLimitAdTrackingEnabled();
                    ChocolateLogger.d("MediationManager", "AdvertisingIdClient.getAdvertisingIdInfo. IS_DEVICE_DO_NOT_TRACK: " + LVDOConstants.IS_DEVICE_DO_NOT_TRACK);
                } catch (Throwable e) {
                    ChocolateLogger.e("MediationManager", "AdvertisingIdClient.getAdvertisingIdInfo failed: " + e);
                }
            }
        });
    }

    /**
     * Clears the partner's in-progress flag for adType, and does nothing when mediator is null,
     * which is what every call in this class passes.
     */
    protected void releaseRequest(LVDOConstants.LVDOErrorCode errorCode, Mediator mediator) {
        if (mediator != null) {
            MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
        }
    }

    /**
     * A null request becomes a new LVDOAdRequest for the context, so applyCoppa and the config
     * builder can read adRequest later.
     */
    private void initRequest(Context context, LVDOAdSize size, LVDOAdRequest request) {
        this.context = context;
        adSize = size;
        if (request != null) {
            adRequest = request;
        } else {
            adRequest = new LVDOAdRequest(context);
        }
    }

    /**
     * The size text sent is always the medium-rectangle constant's text, whatever adSize is given.
     * adSize itself still goes to each mediator.
     */
    void loadAdWithSize(Context context, LVDOAdRequest request, LVDOAdSize adSize) {
        initRequest(context, adSize, request);
        adSizeString = LVDOAdSize.MEDIUM_RECT_300_250.toString();
        requestConfig();
    }

    /**
     * The size passed to the mediators is the full-screen interstitial one, while the size text
     * depends on whether the device is a tablet.
     */
    void loadInterstitialAd(Context context, LVDOAdRequest request) {
        initRequest(context, LVDOAdSize.FULLSCREEN_INTERSTITIAL, request);
        boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
        ChocolateLogger.d("MediationManager", "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSizeString = "768x1024";
        } else {
            adSizeString = "320x480";
        }
        requestConfig();
    }

    /**
     * Uses the same tablet-based size text as the interstitial path and keeps the caller's adSize
     * for the mediators.
     */
    void loadBannerWithSize(Context context, LVDOAdRequest request, LVDOAdSize adSize) {
        initRequest(context, adSize, request);
        boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
        ChocolateLogger.d("MediationManager", "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSizeString = "768x1024";
        } else {
            adSizeString = "320x480";
        }
        requestConfig();
    }

    /**
     * Same size-text choice as the interstitial path, with the full-screen rewarded size for the
     * mediators.
     */
    void loadRewardedAd(Context context, LVDOAdRequest request) {
        initRequest(context, LVDOAdSize.FULLSCREEN_REWARDED, request);
        boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
        ChocolateLogger.d("MediationManager", "Tablet Loading : " + isTablet);
        if (isTablet) {
            adSizeString = "768x1024";
        } else {
            adSizeString = "320x480";
        }
        requestConfig();
    }

    /**
     * Counts a session, then builds and runs the config job once an API key is known. That happens
     * at once when getApiKey returns one, or later when findApiKey reports it. If no key is found,
     * the request is released and no auction starts.
     */
    private void requestConfig() {
        ChocolateCore.incrementSession(context);
        this.apiKey = LVDOAdUtil.getApiKey();
        if (this.apiKey == null) {
            LVDOAdUtil.findApiKey(this.context, new LVDOAdUtil.ApiKeyCallback() {
                @Override
                public void onApiKeyFound(String apiKey) {
                    AdMediationManager.this.apiKey = apiKey;
                    new ConfigNetworkJob(AdMediationManager.this, getConfigUrl(), buildConfigRequest(AdMediationManager.this.apiKey)).execute();
                }

                @Override
                public void onApiKeyNotFound() {
                    releaseRequest(LVDOConstants.LVDOErrorCode.SDK_NOT_INITIALIZED, null);
                }
            });
        } else {
            new ConfigNetworkJob(this, getConfigUrl(), buildConfigRequest(this.apiKey)).execute();
        }
    }

    /**
     * Builds the config payload from the app id, ad type and size text. It adds the optional age,
     * gender, custom segment properties and A/B test data, plus the device, connection, session
     * and purchase figures. Gender MALE becomes "m" and FEMALE becomes "f"; any other value sends
     * no gender.
     */
    private AdRequestBuilder buildConfigRequest(String applicationID) {
        AdRequestBuilder cRequest = new AdRequestBuilder(applicationID, adType, adSizeString, "2.8.11");

        if (adRequest != null && adRequest.getAge() != null) {
            // The age is held as text on the request and parsed into a number here.
            cRequest.setAge(LVDOAdUtil.parseInt(adRequest.getAge()));
        }

        if (adRequest != null && adRequest.getGender() != null) {
            if (adRequest.getGender() == LVDOAdRequest.LVDOGender.MALE) {
                cRequest.setGender("m");
            } else if (adRequest.getGender() == LVDOAdRequest.LVDOGender.FEMALE) {
                cRequest.setGender("f");
            }
        }
        cRequest.setDeviceType(LVDOAdUtil.getDeviceType(context));
        cRequest.setIfa(LVDOConstants.ADIDENTIFIER).setConnectionType(LVDOAdUtil.getInternetConnectionTypeString(this.context));
        JSONObject customParamObj = Chocolate.getAllCustomSegmentProperties(this.context);
        if (customParamObj != null && customParamObj.length() > 0) {
            cRequest.setCustom(customParamObj);
        }

        JSONObject abTest = ChocolateCore.getABTest(this.context, adType);
        if (abTest != null) {
            cRequest.setAbTest(abTest);
        }
        cRequest.setActiveSessions(ChocolateCore.getSessionCount(this.context));
        cRequest.setInAppPurchaseAmount(Chocolate.getTotalInAppPurchases(this.context));
        return cRequest;
    }

    private String getConfigUrl() {
        return "https://ssp2.ads.example/adserver/ssp/getconfig";
    }

    /**
     * Only a result with status 777 is handled; any other status is dropped without releasing or
     * tracking anything.
     */
    @Override
    public void onResult(WebServiceResult result) {
        if (result.getStatus() == 777) {
            handleResponse(result);
        }
    }

    /**
     * A result code of 0 with auction data starts processing. A code of 0 with no data releases
     * with NETWORK_ERROR, and any other code releases with the result's own error code.
     */
    private void handleResponse(WebServiceResult result) {
        if (result.getResultCode() == 0) {
            AuctionInfo info = (AuctionInfo) result.getData();
            if (info != null) {
                processConfig(info);
            } else {
                releaseRequest(LVDOConstants.LVDOErrorCode.NETWORK_ERROR, null);
            }
        } else {
            releaseRequest(result.getErrorCode(), null);
        }
    }

    /**
     * Turns the server config into a running auction. It drops unrequested partners, applies the
     * server's caps and builds one mediator per partner name. It then filters those mediators by
     * device level, GDPR, banner and auto-close support and concurrency, starts the ones that
     * remain, arms the timeout and calls fetchAd on each from the UI thread.
     */
    private void processConfig(AuctionInfo info) {
        List<Partner> partners = getPartners(info);
        this.mediators = new ArrayList<Mediator>(16);
        serverFlag = info.isS2SEnabled();
        List<Partner> qualifiedPartners = filterPartners(partners);
        Partner partner;
        // Checked before the caps, so an empty partner list ends as no fill and sends no auction
        // tracking.
        if (qualifiedPartners.size() == 0) {
            ChocolateLogger.w("MediationManager", "warning: no partners; returning no fill");
            releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            return;
        }
        dailyLimit = info.getCapLimit();
        adControl = info.getCapInterval();
        LVDOConstants.BlockReason blockReason = ChocolateCore.shouldSkipAd(context, adType,
                info.getCapInterval(), info.getCapLimit(), info.getPace(), info.isAdEnabled());
        // A block reason from the caps, pacing or ad switch stops the load, and the reason is
        // still sent to the tracker with the auction id and secret.
        if (blockReason != null) {
            ChocolateLogger.w("MediationManager", "warning: reached ad control limits set by server; returning no fill: " + blockReason);
            releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            TrackingHelper.sendAuctionItem(this.context, info.getAuctionId(), blockReason.getValue(), null, null, null,
                    null, info.getSecret(), info.getTrackerEndPoint());
            return;
        }
        // Keyed by partner name. Later entries with the same name attach to the first mediator
        // instead of creating another. A null mediator is also stored, so later duplicates of a
        // missing adapter are skipped.
        Map<String, Mediator> mediationPartnerMap = new HashMap<String, Mediator>(16);
        for (int i = 0; i < qualifiedPartners.size(); i++) {
            partner = qualifiedPartners.get(i);
            // For partners [a, b, a], a and b each get a mediator, and the second a is added to
            // a's mediator as a related partner instead of being fetched on its own.
            if (mediationPartnerMap.containsKey(partner.getPartnerName())) {
                if (mediationPartnerMap.get(partner.getPartnerName()) != null) {
                    mediationPartnerMap.get(partner.getPartnerName()).addRelatedPartner(partner);
                }
                continue;
            }
            Mediator mediator = MediatorFactory.createMediator(partner, this.context);
            mediationPartnerMap.put(partner.getPartnerName(), mediator);

            if (mediator == null) {
                ChocolateLogger.w("MediationManager", "Skipping mediation on partner: " + ((partner != null) ? partner.getPartnerName() : "Null") + " adapter does not exist.");
                continue;
            }

            // if the partner's adapter requires a minimum SDK version that we
            // don't support, skip this partner.
            if (Build.VERSION.SDK_INT < mediator.minSDKIntVersion()) {
                ChocolateLogger.e("MediationManager", "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator) + " min sdk not met: " + mediator.minSDKIntVersion() + " device: " + Build.VERSION.SDK_INT);
                continue;
            }

            if (GdprUtil.isGdprRequired(context) && !mediator.isGDPRReady()) {
                ChocolateLogger.e("MediationManager", "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator) + " is not GDPR compliant. ");
                continue;
            }
            mediator.setAdSize(adSize);
            if (adType.equals("inview") && mediator.isBannerSupported() == false) {
                continue;
            }
            partner.setType(adType);
            // skip partners that cannot auto-close when an auto-close ad was requested
            if (adType.equals("rewardvideo") && ChocolateCore.autoClose && mediator.isAutoCloseSupported() == false) {
                ChocolateLogger.e("MediationManager", "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator) + " does not support auto-close but auto-close ad was requested. ");
                continue;
            }
            // Every remaining mediator gets the same auction id, secret, tracker URLs, API key and
            // request, which ties its tracking events to this auction.
            mediator.setAutoClose(ChocolateCore.autoClose);
            mediator.setPrefetch(prefetch);
            mediator.setAdUnitID(this.apiKey);
            mediator.setAuctionId(info.getAuctionId());
            mediator.setAuctionSecret(info.getSecret());
            mediator.setAdRequest(adRequest);
            mediator.setTrackerEndpoint(info.getTrackerEndPoint());
            mediator.setMainTrackingUrl(info.getTrkUrl());
            mediator.setImpressionOrClickTrackingUrl(info.getTracker());
            mediator.setRewardAdCompleteUrl(info.getRewardAdCompleteUrl());

            // The in-progress flag is kept per partner name and ad type. If another request
            // already holds it, the mediator runs only when it allows concurrent requests, and the
            // flag is left as it is. A rejected mediator is tracked as CONCURRENT_REJECT and never
            // added. Otherwise this request takes the flag.
            if (MediationStateManager.isAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType)) {
                if (!mediator.isConcurrentRequestAllowed(adType)) {
                    ChocolateLogger.e("MediationManager", "Concurrent request of this type not allowed by this mediator: " + MediatorUtils.getPartnerName(mediator) + " " + adType);
                    mediator.setLVDOAdStatus(LVDOConstants.BlockReason.CONCURRENT_REJECT);
                    LVDOAdUtil.fireTrackEvent(mediator);
                    continue;
                }
            } else {
                MediationStateManager.setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, true);
            }
            startMediator(partner, mediator);
            mediators.add(mediator);
        }

        // Every partner may have been filtered out even though the server listed some; that case
        // also ends as no fill, with no timer.
        if (this.mediators.isEmpty()) {
            ChocolateLogger.w("medlogs", "There are no mediation partners; no auction");
            releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
        } else {
            // Sorting fixes the order in which fetchAd is called and the order of the list later
            // passed to selectWinner.
            MediatorUtils.sortMediators(mediators);
            // COPPA is settled before any fetchAd call is posted.
            applyCoppa(info);
            ChocolateLogger.d("testlogs", "Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");
            ChocolateLogger.d("MediationManager", "START TIMER");
            // The clock and timer start before the fetches are posted, so response times and the
            // timeout include the wait for the UI thread.
            auctionStartTime = System.currentTimeMillis();
            timer = new Timer();
            timeoutTask = new TimeoutTask();
            timer.schedule(timeoutTask,prefetch ? 35000 : 6000);
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChocolateLogger.d("MediationManager", "About to request to list of mediators size: " + mediators.size());
                    for (int i = 0; i < mediators.size(); i++) {
                        Mediator mediator = null;
                        // Each fetchAd is wrapped so that one failing mediator does not stop the
                        // others. A mediator that throws before reporting leaves allResponded
                        // false, so the auction then waits for the timeout.
                        try {
                            mediator = mediators.get(i);
                            ChocolateLogger.d("MediationManager", "Requesting to.." + mediator);
                            mediator.fetchAd();
                        } catch (Exception e) {
                            ChocolateLogger.e("MediationManager", "mediator.fetchAd() ", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills COPPA only when the caller left it empty, so a caller's own setting is kept. An empty
     * server value or "false" in any letter case gives DISABLE, and any other text, such as
     * "true", gives ENABLE.
     */
    private void applyCoppa(AuctionInfo info) {
        String coppa = info.getCoppa();
        ChocolateLogger.d("MediationManager", "Coppa is..." + coppa);
        if (TextUtils.isEmpty(adRequest.getCOPPAConfig())) {
            if (TextUtils.isEmpty(coppa) || coppa.equalsIgnoreCase("False")) {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.DISABLE);
            } else {
                adRequest.setCOPPAConfig(LVDOAdRequest.COPPA.ENABLE);
            }
        }
    }

    /**
     * Keeps only the partners named in the request's partner list; no list, an empty list or an
     * ALL entry keeps every partner. The given list is changed in place and walked from the end,
     * so a removal does not shift indices still to be read. Example: requested [A, B] and server
     * [A, C, B] leave [A, B].
     */
    private List<Partner> filterPartners(List<Partner> partners) {
        if (null != adRequest && null != adRequest.getPartnerNames() && adRequest.getPartnerNames().size() > 0) {
            Set<String> partnerNames = new HashSet<String>();
            for (int i = 0; i < adRequest.getPartnerNames().size(); i++) {
                LVDOConstants.PARTNER partner = adRequest.getPartnerNames().get(i);
                String partnerName = partner.toString();
                if (partnerName.equals(LVDOConstants.PARTNER.ALL.toString())) {
                    return partners;
                }
                partnerNames.add(partnerName);
            }

            for (int i = partners.size() - 1; i >= 0; i--) {
                String partnerName = partners.get(i).getPartnerName();
                if (!partnerNames.contains(partnerName)) {
                    partners.remove(i);
                }
            }
            return partners;
        }
        return partners;
    }

    /**
     * Stores the view when one is given. Then, under the lock, it finishes the auction early once
     * every mediator has a status. After a winner exists or the auction is done, it only logs. The
     * timeout task is cancelled first so it does not run after an early finish.
     */
    void onViewResponse(Mediator mediator, View adView) {
        if (adView != null) {
            mediator.setAdView(adView);
        }
        ChocolateLogger.d("MediationManager", "Response Received for " + MediatorUtils.getPartnerName(mediator) + " status: " + MediatorUtils.getLVDOAdStatus(mediator));
        synchronized (this) {
            if (winner != null || auctionDone) {
            } else {
                if (allResponded()) {
                    timeoutTask.cancel();
                    finishAuction();
                } else {
                    ChocolateLogger.d("MediationManager", "Waiting for all partners to respond...");
                }
            }
        }
    }

    /**
     * True when no mediator still has a null status; an empty list counts as all responded.
     */
    private boolean allResponded() {
        for (int index = 0; index < this.mediators.size(); index++) {
            if (this.mediators.get(index).getLVDOAdStatus() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * When it fires, it ends the auction with whatever responses have arrived.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            ChocolateLogger.d("MediationManager", "TIMEOUT OCCURRED");
            // Locks the manager, as onViewResponse does, so the two cannot both pass finishAuction's
            // auctionDone check.
            synchronized (AdMediationManager.this) {
                finishAuction();
            }
        }
    }

    /**
     * Runs its body at most once, guarded by auctionDone, and both callers hold the manager's
     * lock. With no winner yet, it asks MediatorUtils.selectWinner over all mediators and either
     * announces the winner or releases with no fill. Mediators whose response time is still 0 get
     * the time since auctionStartTime. One tracking call then covers the whole list.
     */
    private void finishAuction() {
        ChocolateLogger.d("MediationManager", "performActionWhenDone : has fill: " + (winner != null) + " isTimedOut..." + !allResponded() + " mediators: " + ((this.mediators != null) ? this.mediators.size() : 0));
        if (auctionDone) {
            return;
        }

        auctionDone = true;
        // The timer's thread ends with the auction.
        timer.cancel();
        if (winner == null) {
            if (this.mediators.isEmpty()) {
                releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
            } else {
                winner = MediatorUtils.selectWinner(this.mediators);
                if (winner != null) {
                    notifyWinner(winner);
                } else {
                    releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            }
        }

        ChocolateLogger.d("MediationManager", "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
        for (int counter = 0; mediators != null && counter < mediators.size(); counter++) {
            if (this.mediators.get(counter).getResponseTime() == 0) {
                this.mediators.get(counter).setResponseTime(System.currentTimeMillis() - auctionStartTime);
            }
        }
        LVDOAdUtil.fireTrackEvent(this.mediators, prefetch, adType);
    }

    /**
     * Marks the winner WON and tracks that at once on the calling thread, then hands it to
     * showWinner on the UI thread.
     */
    private void notifyWinner(final Mediator winner) {
        if (winner != null) {
            ChocolateLogger.d("MediationManager", "FIRING WIN FOR : " + winner);
            winner.setLVDOAdStatus(LVDOConstants.BlockReason.WON);
            LVDOAdUtil.fireTrackEvent(winner);
        }

        LVDOAdUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (winner != null) {
                    showWinner(winner);
                    ChocolateLogger.d("MediationManager", "Winner is : " + winner);
                } else {
                    releaseRequest(LVDOConstants.LVDOErrorCode.NO_FILL, null);
                }
            }
        });
    }

    /**
     * Removes at most one entry, the first whose name equals excludedPartner, from the list
     * returned by info.getPartners.
     */
    private List<Partner> getPartners(AuctionInfo info) {
        List<Partner> partnerList = null;
        if ((this.excludedPartner != null) && (this.excludedPartner != "")) {
            partnerList = info.getPartners();
            for (int i = 0; i < partnerList.size(); i++) {
                if (this.excludedPartner.equals(partnerList.get(i).getPartnerName())) {
                    partnerList.remove(i);
                    break;
                }
            }
        } else {
            partnerList = info.getPartners();
        }
        return partnerList;
    }

    /**
     * Records a fill and its response time before taking the lock. Before the auction ends,
     * AD_AVAILABLE is set and tracked only once per mediator, even if fills repeat. After the end,
     * each fill is marked AD_AVAILABLE_AFTER_AUCTION and tracked, without changing the winner.
     */
    void onMediatorFill(final Mediator mediator) {
        mediator.setHasAd(true);
        mediator.setResponseTime(System.currentTimeMillis() - auctionStartTime);
        synchronized (this) {
            if (mediator.getLVDOAdStatus() != null) {
                ChocolateLogger.w("MediationManager", " FILL BUT MULTIPLE RESPONSE : " + mediator);
            }

            if (!auctionDone) {
                if (mediator.getLVDOAdStatus() == null || mediator.getLVDOAdStatus() != LVDOConstants.BlockReason.AD_AVAILABLE) {
                    ChocolateLogger.d("MediationManager", " FIRING SI FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOConstants.BlockReason.AD_AVAILABLE);
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            } else {
                ChocolateLogger.d("MediationManager", " FIRING SI_TO FOR : " + mediator);
                mediator.setLVDOAdStatus(LVDOConstants.BlockReason.AD_AVAILABLE_AFTER_AUCTION);
                LVDOAdUtil.fireTrackEvent(mediator);
            }
        }
    }

    /**
     * Before the auction ends, only the first response sets a status from the error code and is
     * tracked; later answers only log. After the end, a no-fill is tracked as
     * AD_NOT_AVAILABLE_AFTER_AUCTION only when the mediator had no status or was marked TIMEOUT.
     */
    void onMediatorNoFill(final Mediator mediator, LVDOConstants.LVDOErrorCode errorCode) {
        mediator.setHasAd(false);
        mediator.setErrorCode(errorCode);
        mediator.setResponseTime(System.currentTimeMillis() - auctionStartTime);
        synchronized (this) {
            if (mediator.getLVDOAdStatus() != null) {
                ChocolateLogger.w("MediationManager", " NO FILL BUT MULTIPLE RESPONSE : " + mediator);
            }

            if (!auctionDone) {
                if (mediator.getLVDOAdStatus() == null) {
                    ChocolateLogger.d("MediationManager", "FIRING UI FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOAdUtil.adStatusFrom(errorCode));
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            } else {
                if (mediator.getLVDOAdStatus() == null || mediator.getLVDOAdStatus() == LVDOConstants.BlockReason.TIMEOUT) {
                    ChocolateLogger.d("MediationManager", " FIRING UI_TO FOR : " + mediator);
                    mediator.setLVDOAdStatus(LVDOConstants.BlockReason.AD_NOT_AVAILABLE_AFTER_AUCTION);
                    LVDOAdUtil.fireTrackEvent(mediator);
                }
            }
        }
    }

    /**
     * The CHOCOLATE partner can never be excluded, and such a call keeps the previous setting;
     * null clears the exclusion.
     */
    void setExcludedPartner(String partnerName) {
        if (partnerName != null && partnerName.equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
            return;
        }
        this.excludedPartner = partnerName;
    }

    /**
     * Sends the expiry event only when a winner exists; with no winner nothing is sent.
     */
    void expireAd() {
        if (winner != null) {
            LVDOAdUtil.fireImpressionOrClickTrack(winner, LVDOConstants.BlockReason.AD_EXPIRE_EVENT.getValue());
        }
    }

    String getWinnerName() {
        return MediatorUtils.getPartnerName(winner);
    }

    void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    boolean isPrefetch() {
        return prefetch;
    }
}
