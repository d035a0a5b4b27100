package com.elmelia.ads.chocolate;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What an app tells the SDK about one ad request: audience, COPPA setting and the partners it
 * allows. It travels to the preroll activity as an intent extra, so it holds no Context.
 */
public class LVDOAdRequest implements Serializable {

    public enum LVDOGender {
        MALE, FEMALE
    }

    public enum COPPA {
        ENABLE, DISABLE
    }

    private String age;
    private LVDOGender gender;
    /**
     * "true" or "false" once set; empty until the app or the auction config sets it.
     */
    private String coppaConfig = "";
    /**
     * Starting with an empty list means every partner is allowed. setPartnerNames may also set
     * null, which is read the same way.
     */
    private List<LVDOConstants.PARTNER> partnerNames = new ArrayList<>();
    private String userAgent;
    private String appBundle;

    public LVDOAdRequest(Context context) {
        // Without a context the bundle stays null.
        if (context != null) {
            appBundle = context.getPackageName();
        }
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public LVDOGender getGender() {
        return gender;
    }

    public void setGender(LVDOGender gender) {
        this.gender = gender;
    }

    public String getCOPPAConfig() {
        return coppaConfig;
    }

    public void setCOPPAConfig(COPPA coppa) {
        // Any value other than ENABLE, null included, stores "false". Once set, the empty default
        // cannot return.
        coppaConfig = (coppa == COPPA.ENABLE) ? "true" : "false";
    }

    public List<LVDOConstants.PARTNER> getPartnerNames() {
        return partnerNames;
    }

    public void setPartnerNames(List<LVDOConstants.PARTNER> partnerNames) {
        // The caller's list is kept, not copied, so the caller's later changes to it show here.
        this.partnerNames = partnerNames;
    }

    /**
     * True when the request allows the named partner: no partner list, a list holding ALL, or a
     * list naming that partner.
     */
    boolean isPartnerNameQualified(String partnerName) {
        if (partnerNames == null || partnerNames.isEmpty()) {
            return true;
        }
        for (LVDOConstants.PARTNER partner : partnerNames) {
            // Partners are matched by the enum's toString, so partnerName must be that exact text.
            // A difference in case means no match.
            if (partner == LVDOConstants.PARTNER.ALL || partner.toString().equals(partnerName)) {
                return true;
            }
        }
        return false;
    }

    String getUserAgent() {
        return userAgent;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    // The app and site details come from the init config (ChocolateCore); the bundle is the
    // app's package name.
    String getRequester() {
        // These are read at call time, so they reflect the latest init config rather than the
        // config when the request was built.
        return ChocolateCore.requester;
    }

    String getAppDomain() {
        return ChocolateCore.appDomain;
    }

    String getAppBundle() {
        return appBundle;
    }

    String getAppName() {
        return ChocolateCore.appName;
    }

    String getAppStoreUrl() {
        return ChocolateCore.appStoreUrl;
    }

    String getCategory() {
        return ChocolateCore.category;
    }

    String getPublisherDomain() {
        return ChocolateCore.publisherDomain;
    }
}
