/*
 * Fetches the ad auction configuration by POSTing the JSON from AdRequestBuilder and turns the
 * response body into an AuctionInfo inside a WebServiceResult. sendRequest returns the raw body,
 * and handleResponse passes a response string to parseConfig. On success parseConfig sets result
 * code 0 and the data. On a null body, the literal "insecure", or bad JSON it sets result code 2
 * with an error code. It can also store A/B test settings through ChocolateCore as a side effect.
 */
package com.elmelia.ads.chocolate;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigNetworkJob extends NetworkJobThread {
    private AdRequestBuilder configRequest;

    ConfigNetworkJob(ResultListener resultListener, String baseUrl,
                     AdRequestBuilder configRequest) {
        super(resultListener, baseUrl, 777);
        ChocolateLogger.d("testlogs", "First Request To CHOCOLATE Server(GetConfig)");
        this.configRequest = configRequest;
    }


    @Override
    String sendRequest(String url) throws Exception {
        ChocolateLogger.d("GetConfigNetworkJobThread", "Get Config URL: " + url);
        // HttpMessage.post gzip-compresses the request body; only the response body is kept and
        // the HTTP status code is dropped.
        return new HttpMessage(url)
                .post(configRequest.build().toString()).body;
    }

    private void parseConfig(String jsonConfig, WebServiceResult wsResult) {
        // A null body or the word "insecure" in any case is reported as a security error without
        // any parsing.
        if (jsonConfig != null
                && !jsonConfig.equalsIgnoreCase("insecure")
                ) {
            try {
                ChocolateLogger.d("medlogs", "Start parsing segments and AB response...");
                AuctionInfo auctionInfo = new AuctionInfo();
                JSONObject jsonObject = new JSONObject(jsonConfig);
                // auction_id, secret, tracker_endpoint and partners are required: getString and
                // getJSONArray throw JSONException when one is missing, which sends the whole
                // parse to the INTERNAL_ERROR branch.
                auctionInfo.setAuctionId(jsonObject.getString("auction_id"));
                auctionInfo.setSecret(jsonObject.getString("secret"));
                // Optional keys are only copied when present, so AuctionInfo keeps whatever values
                // it already has for the absent ones.
                if (jsonObject.has("coppa")) {
                    auctionInfo.setCoppa(jsonObject.getString("coppa"));
                }
                auctionInfo.setTrackerEndPoint(jsonObject.getString("tracker_endpoint"));

                if (jsonObject.has("cap")) {
                    JSONObject cap = jsonObject.getJSONObject("cap");
                    ChocolateLogger.d("GetConfigNetworkJobThread", "cap: " + cap);
                    if (cap.has("limit")) {
                        // optInt accepts a number or a numeric string, so "limit": 5 and "limit":
                        // "5" both give 5; an unreadable value becomes 0.
                        auctionInfo.setCapLimit(optInt("limit", cap));
                    }
                    if (cap.has("interval")) {
                        String interval = cap.getString("interval");
                        // Only "hour" and "day" are recognised; any other interval string leaves
                        // the interval unset.
                        if (interval.equals("hour")) {
                            auctionInfo.setCapInterval(AuctionInfo.CapInterval.hour);
                        } else if (interval.equals("day")) {
                            auctionInfo.setCapInterval(AuctionInfo.CapInterval.day);
                        }
                    }
                }

                if (jsonObject.has("pace")) {
                    auctionInfo.setPace(optInt("pace", jsonObject));
                }

                if (jsonObject.has("ad_enabled")) {
                    // The has() check comes first, so the default of true is used only when the
                    // key exists but getBoolean cannot read its value.
                    auctionInfo.setAdEnabled(optBoolean("ad_enabled", jsonObject, true));
                }

                JSONObject pubABTest = jsonObject.optJSONObject("ab_test");
                // optJSONObject gives null for a missing or non-object "ab_test", and the settings
                // are saved only when the request has an ad unit to key them by.
                if (pubABTest != null && configRequest != null && configRequest.getAdUnit() != null) {
                    ChocolateCore.setABTest(Chocolate.getApplicationContext(), configRequest.getAdUnit(), pubABTest);
                }

                if (jsonObject.has("reward_ad_complete_url")) {
                    String rewardCompleteUrl = jsonObject.getString("reward_ad_complete_url");
                    // Upgrade plain http to https.
                    if (rewardCompleteUrl.startsWith("http://")) {
                        rewardCompleteUrl = rewardCompleteUrl.replace("http://", "https://");
                    }
                    auctionInfo.setRewardAdCompleteUrl(rewardCompleteUrl);
                }

                // The uppercase "S2S" key wins over lowercase "s2s". A value starting with t or y
                // in any case, such as "True", "yes" or "Y", enables S2S and any other value
                // disables it; if neither key exists the flag is left untouched.
                if (jsonObject.has("S2S")) {
                    String s2s = jsonObject.getString("S2S");
                    if (s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                        auctionInfo.setS2SEnabled(true);
                    } else {
                        auctionInfo.setS2SEnabled(false);
                    }
                } else if (jsonObject.has("S2S".toLowerCase())) {
                    String s2s = jsonObject.getString("S2S".toLowerCase());
                    if (s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                        auctionInfo.setS2SEnabled(true);
                    } else {
                        auctionInfo.setS2SEnabled(false);
                    }
                }

                // Partners are parsed last. If the array is missing, the exception comes after the
                // other fields are set on the local AuctionInfo, but wsResult never receives that
                // partly filled object.
                auctionInfo.setPartners(
                        PartnerParser.parsePartners(jsonObject.getJSONArray("partners")));
                ChocolateLogger.d("testlogs", "Time Taken For Parsing...");
                // Result code 0 and the data are set together only after every step above has
                // passed.
                wsResult.setResultCode(0);
                wsResult.setData(auctionInfo);
            } catch (JSONException e) {
                ChocolateLogger.e("GetConfigNetworkJobThread", "Failed to convert json response to object", e);
                // On a JSON failure the result is code 2 with INTERNAL_ERROR and the exception
                // attached; no data is set.
                wsResult.setResultCode(2);
                wsResult.setErrorCode(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                wsResult.setError(e);
            }
        } else {
            // The security branch sets code 2 and SECURITY_ERROR but attaches no exception object.
            wsResult.setResultCode(2);
            wsResult.setErrorCode(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
        }
    }

    /**
     * Returns defaultVal when the key is absent or getBoolean throws; otherwise it returns the
     * stored boolean.
     */
    private boolean optBoolean(String key, JSONObject jsonObject, boolean defaultVal) {
        boolean ret = defaultVal;
        try {
            if (jsonObject.has(key)) {
                ret = jsonObject.getBoolean(key);
            }
        } catch (JSONException e) {
            // ignore
        }
        return ret;
    }

    /**
     * Returns 0 when the key is absent. If getInt throws, a second attempt parses getString as a
     * decimal integer, and the result stays 0 if that also fails.
     */
    private int optInt(String key, JSONObject jsonObject) {
        int ret = 0;
        try {
            if (jsonObject.has(key)) {
                ret = jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            try {
                // For case when value is passed as string
                ret = Integer.parseInt(jsonObject.getString(key));
            } catch (Exception e1) {
                // ignore exception. default is 0
            }
        }
        return ret;
    }

    @Override
    void handleResponse(String res, WebServiceResult wsResult) {
        // All response handling is done in parseConfig, which writes its outcome into wsResult
        // rather than returning it.
        parseConfig(res, wsResult);
    }
}
