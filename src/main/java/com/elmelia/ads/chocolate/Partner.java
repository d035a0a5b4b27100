/*
 * Mutable holder for one partner entry of the server config, filled field by field through
 * setters. Getters expose identity, type, yield, priority, efficiency and the secure URL. The SDK
 * keys, such as zone, account, app and API keys, have setters only in this class.
 */
package com.elmelia.ads.chocolate;

/**
 * One ad partner entry of the server config: who it is, how it ranks in an auction and the keys
 * its SDK needs.
 */
class Partner {
    private int adNetworkId;
    private int order;
    private String partnerId;
    private String partnerName;
    private String partnerMediatorClassName;
    /**
     * Parsed from text by setYield; stays 0 until that call.
     */
    private float yield;
    private String type;
    /**
     * Stored as the raw text, unlike yield, and not parsed here.
     */
    private String floor;
    private int priority;
    /**
     * Negative means not set; the raw price is then used as the yield.
     */
    private float efficiency = -1f;
    private String adUnitId;
    private String zoneId;
    private String accountId;
    private String appKey;
    private String sdkKey;
    private String adPlacement;
    private String appId;
    private String apiKey;
    private String adSpaceName;
    private String adURLSecure;
    /**
     * setAdURLSecure turns this on and setIsAdURLSecure sets it either way, so whichever runs last
     * decides.
     */
    private boolean isAdURLSecure;

    void setAdNetworkId(int adNetworkId) {
        this.adNetworkId = adNetworkId;
    }

    void setOrder(int order) {
        this.order = order;
    }

    String getPartnerId() {
        return partnerId;
    }

    void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    String getPartnerName() {
        return partnerName;
    }

    void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    String getPartnerMediatorClassName() {
        return partnerMediatorClassName;
    }

    void setPartnerMediatorClassName(String partnerMediatorClassName) {
        this.partnerMediatorClassName = partnerMediatorClassName;
    }

    float getYield() {
        return yield;
    }

    /**
     * The yield arrives as text; a non-numeric value throws NumberFormatException.
     */
    void setYield(String yield) {
        // A null argument throws NullPointerException instead; surrounding whitespace is trimmed,
        // so " 1.5 " gives 1.5.
        this.yield = Float.parseFloat(yield);
    }

    String getType() {
        // Mediator.fetchAd switches on this value: interstitial, rewardvideo, preroll and inview
        // pick a load path, and anything else is only logged; a null type would throw in that
        // switch.
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    void setFloor(String floor) {
        this.floor = floor;
    }

    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    float getEfficiency() {
        return efficiency;
    }

    void setEfficiency(float efficiency) {
        this.efficiency = efficiency;
    }

    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    void setAdPlacement(String adPlacement) {
        this.adPlacement = adPlacement;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    void setAdSpaceName(String adSpaceName) {
        this.adSpaceName = adSpaceName;
    }

    String getAdURLSecure() {
        return adURLSecure;
    }

    /**
     * PartnerParser passes only https URLs here, so setting one marks the partner secure.
     */
    void setAdURLSecure(String adURLSecure) {
        this.adURLSecure = adURLSecure;
        this.isAdURLSecure = true;
    }

    boolean isAdURLSecure() {
        return isAdURLSecure;
    }

    void setIsAdURLSecure(boolean isAdURLSecure) {
        // Passing false clears the flag but keeps any URL stored by setAdURLSecure, so
        // getAdURLSecure can still return it.
        this.isAdURLSecure = isAdURLSecure;
    }
}
