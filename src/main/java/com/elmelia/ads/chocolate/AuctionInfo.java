/*
 * Holds the settings from one auction: its id, the tracking and reward-completion URLs, the
 * partner list, flags, and the frequency-cap limit, interval and pace. Every member is a plain
 * getter or setter except two. setCapLimit clamps its input, and toString joins the fields into
 * one line for logging. partners starts as an empty list and adEnabled starts true.
 */
package com.elmelia.ads.chocolate;

import java.util.ArrayList;
import java.util.List;

class AuctionInfo {
    private String auctionId;
    private String trkUrl;
    private String tracker;
    private String rewardAdCompleteUrl;
    /**
     * Starts empty, so getPartners gives a list before setPartners is ever called. The getter
     * returns this same list object, so a caller that changes it changes this auction's list.
     */
    private List<Partner> partners = new ArrayList<Partner>();
    private boolean s2sEnabled;
    private String coppa;
    private String trackerEndPoint;
    private String secret;
    /**
     * Read together with capInterval, which says whether the limit counts per hour or per day.
     */
    private int capLimit;
    private CapInterval capInterval;
    private int pace;
    /**
     * Defaults to true, so ads stay enabled unless setAdEnabled(false) is called.
     */
    private boolean adEnabled = true;

    enum CapInterval {hour, day}

    @Override
    public String toString() {
        return "auctionId: " + auctionId + " trkUrl: " + trkUrl + " tracker: " + tracker +
                " trackerEndPoint: " + trackerEndPoint + " isS2SEnabled: " + s2sEnabled + " rewardAdCompleteUrl: " + rewardAdCompleteUrl +
                " mCoppa: " + coppa + " secret: " + secret + " capLimit: " + capLimit + " capInterval: " + capInterval + " pace: " + pace + " ad_enabled: " + adEnabled;
    }

    String getAuctionId() {
        return auctionId;
    }

    void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    List<Partner> getPartners() {
        return partners;
    }

    void setPartners(List<Partner> partners) {
        this.partners = partners;
    }

    String getTrkUrl() {
        return trkUrl;
    }

    String getTracker() {
        return tracker;
    }

    String getRewardAdCompleteUrl() {
        return rewardAdCompleteUrl;
    }

    void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
        this.rewardAdCompleteUrl = rewardAdCompleteUrl;
    }

    boolean isS2SEnabled() {
        return s2sEnabled;
    }

    void setS2SEnabled(boolean s2sEnabled) {
        this.s2sEnabled = s2sEnabled;
    }

    void setCoppa(String coppa) {
        this.coppa = coppa;
    }

    String getCoppa() {
        return coppa;
    }

    public String getTrackerEndPoint() {
        return trackerEndPoint;
    }

    public void setTrackerEndPoint(String trackerEndPoint) {
        this.trackerEndPoint = trackerEndPoint;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public int getCapLimit() {
        return capLimit;
    }

    public void setCapLimit(int capLimit) {
        // Values above 43000 are clamped: 50000 is stored as 43000, while 100 is kept. Values at
        // or below 43000, negatives included, are stored unchanged.
        this.capLimit = capLimit > 43000 ? 43000 : capLimit;
    }

    public CapInterval getCapInterval() {
        return capInterval;
    }

    public void setCapInterval(CapInterval capInterval) {
        this.capInterval = capInterval;
    }

    public int getPace() {
        return pace;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }
}
