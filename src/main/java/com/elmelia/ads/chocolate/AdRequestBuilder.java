/*
 * Builds the JSON body of an ad request. The constructor takes the four values that every request
 * carries. Chainable setters, plus a few setters that return void, fill in optional fields. build
 * serializes everything into one JSON string and leaves out any optional field that is null or not
 * positive.
 */
package com.elmelia.ads.chocolate;

import org.json.JSONObject;

class AdRequestBuilder {
    /**
     * Zero, the default, counts as unset, and build sends age only when it is positive. Setting 0
     * or a negative age therefore omits the key.
     */
    private int age;
    private String ifa;
    private String apiKey;
    private String sdkVersion;
    private String connectionType;
    private String adUnit;
    private String gender;
    private JSONObject custom;
    private JSONObject abTest;
    private String size;
    private int activeSessions;
    private String deviceType;
    private float inAppPurchaseAmount;

    /**
     * These four values are written by build on every call, whether or not any setter ran.
     */
    AdRequestBuilder(String apiKey, String adUnit, String size, String sdkVersion) {
        this.apiKey = apiKey;
        this.sdkVersion = sdkVersion;
        this.adUnit = adUnit;
        this.size = size;
    }

    public AdRequestBuilder setConnectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public AdRequestBuilder setIfa(String ifa) {
        this.ifa = ifa;
        return this;
    }

    public AdRequestBuilder setAge(int age) {
        this.age = age;
        return this;
    }

    public AdRequestBuilder setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public AdRequestBuilder setCustom(JSONObject custom) {
        this.custom = custom;
        return this;
    }

    public AdRequestBuilder setAbTest(JSONObject abTest) {
        this.abTest = abTest;
        return this;
    }

    public int getActiveSessions() {
        return activeSessions;
    }

    /**
     * Unlike the setters above, this setter and the two below return void, so they cannot sit in a
     * setter chain.
     */
    public void setActiveSessions(int activeSessions) {
        this.activeSessions = activeSessions;
    }

    String getAdUnit() {
        return adUnit;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setInAppPurchaseAmount(float inAppPurchaseAmount) {
        this.inAppPurchaseAmount = inAppPurchaseAmount;
    }

    /**
     * Each call builds a fresh JSONObject, so build can run again after more setters. It declares
     * Exception because JSONObject.put can throw JSONException.
     */
    public String build() throws Exception {
        JSONObject root = new JSONObject();
        root.put("apikey", apiKey);
        root.put("ad_unit", adUnit);
        root.put("size", size);

        if (connectionType != null) {
            root.put("connection_type", connectionType);
        }
        if (ifa != null) {
            root.put("ifa", ifa);
        }
        if (age > 0) {
            root.put("age", age);
        }
        if (gender != null) {
            root.put("gender", gender);
        }
        root.put("sdk_version", sdkVersion);

        if (custom != null) {
            root.put("custom", custom);
        }
        if (abTest != null) {
            root.put("ab_test", abTest);
        }
        // For example, 3 sessions gives "active_sessions":3, while 0 leaves the key out.
        if (getActiveSessions() > 0) {
            root.put("active_sessions", getActiveSessions());
        }
        if (inAppPurchaseAmount > 0) {
            // The amount is sent as a string, not a number. For example, 2.5f becomes "2.5". Zero
            // or a negative amount is omitted.
            root.put("in_app_purchase_amount", "" + inAppPurchaseAmount);
        }
        if (deviceType != null) {
            root.put("devicetype", deviceType);
        }

        return root.toString();
    }
}
