/*
 * Builds ad request URLs by filling bracketed placeholders such as [vdo_ua] with values from a map
 * whose keys are regex-escaped placeholder patterns. buildUrl appends a fixed placeholder query to
 * the base URL, fills one map through buildTargetingMap and then addRequestParams, and substitutes
 * with replaceVariables before appending fixed SDK and privacy parameters. applyMacros does the
 * same for any given URL with timestamp, device-id and do-not-track values, then replaces
 * [vdo_sign] with an MD5 hex signature of part of the query. A placeholder with no map entry stays
 * in the URL as literal text.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static helpers; no state is kept between calls.
 */
final class AdUrlBuilder {

    /**
     * Map keys not present in the template, such as [vdo_ak] or [vdo_adSize], are replaced only if
     * baseUrl itself contains those placeholders.
     */
    static String buildUrl(String baseUrl, String appKey, Context context,
                     String targetParam, String customTargetParam,
                     LVDOAdRequest request, LVDOAdSize size){

        // Placeholder names must match the map keys exactly, case included; [vdo_Category] is
        // matched by the capitalised key set in addRequestParams.
        String url = baseUrl + "&requester=[vdo_requester]" +
                "&dif=[vdo_dif]" +
                "&ua=[vdo_ua]" +
                "&cb=[vdo_cb]" +
                "&type=[vdo_type]" +
                "&appDomain=[vdo_appDomain]" +
                "&appBundle=[vdo_appBundle]" +
                "&appName=[vdo_appName]" +
                "&appStoreUrl=[vdo_appStoreUrl]" +
                "&category=[vdo_Category]" +
                "&dnt=[vdo_dnt]" +
                "&pos=[vdo_pos]" +
                "&linearity=[vdo_linearity]" +
                "&publisherdomain=[vdo_publisherdomain]" +
                "&devicetype=[vdo_devicetype]" +
                "&devicemodel=[vdo_devicemodel]" +
                "&deviceos=[vdo_deviceos]" +
                "&deviceosv=[vdo_deviceosv]";

        Map<String, String> targetingMap = buildTargetingMap(appKey,
                context,
                targetParam,
                customTargetParam,
                size);

        // Adds to the same map object that buildTargetingMap returned and returns it, so both sets
        // of values go through one substitution pass.
        Map<String, String> requestMap = addRequestParams(context,
                targetingMap,
                request, targetParam);

        String finalUrl = replaceVariables(url, requestMap);

        // Appended after substitution, so these values are never scanned for placeholders;
        // uspPrivacy is inserted as it is, without URL encoding.
        finalUrl += "&apiFramework=2&channelType=app&displaymanager=chocolate&displaymanagerver=2.8.11"+"&us_privacy="+ChocolateCore.uspPrivacy;

        return finalUrl;
    }

    private static Map<String, String> buildTargetingMap(
            String appKey, Context context, String targetParam, String customTargetParam,
            LVDOAdSize size) {

        Map<String, String> map = new HashMap<>();

        // Keys are regular expressions because replaceVariables uses replaceAll; the escaped
        // brackets make "[vdo_ak]" match literally instead of acting as a character class.
        map.put("\\[vdo_ak\\]", appKey);
        map.put("\\[vdo_output\\]", "vast");
        map.put("\\[vdo_sleepAfter\\]", "0");
        map.put("\\[vdo_adFormat\\]", "preappvideo");
        map.put("\\[vdo_version\\]", "2.8.11");
        map.put("\\[vdo_container\\]", "androidWebNot");

        // Standard sizes are sent as fullscreen with the size picked by device class, so a 320x480
        // request on a tablet is sent as 768x1024 and a 768x1024 request on a phone as 320x480.
        if(isStandardSize(size)){
            map.put("\\[vdo_fullscreen\\]", "1");
            boolean isTablet = LVDOAdUtil.isDeviceTabletDeprecated(context);
            ChocolateLogger.d("ChocolateAdUrlBuilder", "Tablet Loading : " + isTablet);
            if(isTablet) {
                map.put("\\[vdo_adSize\\]", "768x1024");
            }
            else {
                map.put("\\[vdo_adSize\\]", "320x480");
            }
        }
        else {
            map.put("\\[vdo_fullscreen\\]", "0");
            // Any other size is passed through in its toString form and not fullscreen.
            map.put("\\[vdo_adSize\\]", size.toString());
        }

        map.put("\\[vdo_showClose\\]", "1");

        try {
            // An empty JSON object "{}" is sent as an empty value; any other string is
            // URL-encoded. If encoding throws, the key stays unset and its placeholder remains
            // literal.
            if (!"{}".equals(customTargetParam)) {
                map.put("\\[vdo_target_params\\]", URLEncoder.encode(customTargetParam, "UTF-8"));
            } else {
                map.put("\\[vdo_target_params\\]", URLEncoder.encode("", "UTF-8"));
            }
        } catch(UnsupportedEncodingException e){
            ChocolateLogger.e("ChocolateAdUrlBuilder","UnsupportedEncodingException:" + e);
        }

        // Do-not-track and device id are put last, overwriting any same keys set above.
        return addDntAndDeviceId(context, map);
    }

    /**
     * Compares the textual form, so only the exact strings "320x480" and "768x1024" count as
     * standard.
     */
    private static boolean isStandardSize(LVDOAdSize size){
        switch (size.toString()){
            case "320x480":
            case "768x1024":
                return true;
        }

        return false;
    }

    /**
     * A null URL returns null; otherwise the timestamp and id macros are filled before signing, so
     * the signature covers the substituted text.
     */
    static String applyMacros(String url, Context context){
        if(url != null) {
            Map<String, String> map = buildCommonParams(context);
            String finalUrl = replaceVariables(url, map);
            finalUrl = appendSignature(finalUrl);
            return finalUrl;
        } else {
            return null;
        }
    }

    private static Map<String, String> buildCommonParams(Context context) {
        Map<String, String> map = new HashMap<>();

        map.put("\\[vdo_du\\]", "na");
        map.put("\\[vdo_ci\\]", "na");
        map.put("\\[vdo_ai\\]", "na");

        // Unix time in whole seconds.
        map.put("\\[vdo_ts\\]", Long.toString(System.currentTimeMillis() / 1000L));

        return addDntAndDeviceId(context, map);
    }

    /**
     * With a null request only the request-specific placeholders stay unfilled; type, dif, cb,
     * linearity and OS are still set. The three try blocks are separate so a failure in one group
     * does not skip the others, though a failure inside a group leaves that group's later keys
     * unset.
     */
    private static Map<String, String> addRequestParams(Context context, Map<String, String> map,
                                                 LVDOAdRequest requestInfo, String targetParam) {
        try {
            if(requestInfo != null) {
                map.put("\\[vdo_requester\\]", encodeOrNa(requestInfo.getRequester()));
                map.put("\\[vdo_appDomain\\]", encodeOrNa(requestInfo.getAppDomain()));
                map.put("\\[vdo_appBundle\\]", encodeOrNa(requestInfo.getAppBundle()));
                map.put("\\[vdo_appName\\]", encodeOrNa(requestInfo.getAppName()));
                // Both spellings are filled so either form of the app-store placeholder in a URL
                // gets the same value.
                map.put("\\[vdo_appStoreURL\\]", encodeOrNa(requestInfo.getAppStoreUrl()));
                map.put("\\[vdo_appStoreUrl\\]", encodeOrNa(requestInfo.getAppStoreUrl()));
                map.put("\\[vdo_Category\\]", encodeOrNa(requestInfo.getCategory()));
                map.put("\\[vdo_publisherdomain\\]", encodeOrNa(requestInfo.getPublisherDomain()));
                map.put("\\[vdo_pos\\]", "0");
            }

            map.put("\\[vdo_type\\]", targetParam);
            map.put("\\[vdo_dif\\]", "dpid");
            // Current Unix time in seconds, as for vdo_ts.
            map.put("\\[vdo_cb\\]", Long.toString(System.currentTimeMillis() / 1000L));

            map.put("\\[vdo_linearity\\]", "1");
            map.put("\\[vdo_deviceos\\]", "android");
        } catch (Exception ex) {
            ChocolateLogger.e("ChocolateAdUrlBuilder", "Exception : " + ex);
        }

        if(requestInfo != null) {
            try {
                // Any exception here, including from a null user agent, is logged and [vdo_ua]
                // stays literal in the URL.
                map.put("\\[vdo_ua\\]", URLEncoder.encode(requestInfo.getUserAgent(), "UTF-8"));
            } catch (Exception e) {
                ChocolateLogger.e("ChocolateAdUrlBuilder", "UnsupportedEncodingException:" + e);
            }
        }

        try{
            map.put("\\[vdo_devicemodel\\]", URLEncoder.encode(Build.MODEL, "UTF-8"));
            map.put("\\[vdo_deviceosv\\]", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            map.put("\\[vdo_devicetype\\]", LVDOAdUtil.getDeviceType(context));
        } catch(Exception e){
            ChocolateLogger.e("ChocolateAdUrlBuilder","UnsupportedEncodingException:" + e);
        }

        return map;
    }

    /**
     * Iteration order of the HashMap is unspecified, so each key is replaced independently across
     * the whole string; every occurrence of a placeholder is replaced, not only the first.
     */
    private static String replaceVariables(String s, Map<String,String> map){
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        String finalUrl = s;
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            LVDOAdUtil.log("ChocolateAdUrlBuilder", "Replacing Variables " + key + " to " + map.get(key));
            finalUrl = finalUrl.replaceAll(key, map.get(key));
        }
        LVDOAdUtil.log("Acme Replacing", s+" converted to " + finalUrl);

        return finalUrl;
    }

    /**
     * The ad identifier is preferred; TextUtils.isEmpty treats null and "" alike, so either falls
     * back to the device id.
     */
    private static Map<String, String> addDntAndDeviceId(Context context, Map<String, String> map) {
        if (LVDOConstants.IS_DEVICE_DO_NOT_TRACK) {
            map.put("\\[vdo_dnt\\]", "1");
        } else {
            map.put("\\[vdo_dnt\\]", "0");
        }
        if (TextUtils.isEmpty(LVDOConstants.ADIDENTIFIER)) {
            map.put("\\[vdo_di\\]", LVDOAdUtil.getDeviceId(context));
        } else {
            map.put("\\[vdo_di\\]", LVDOConstants.ADIDENTIFIER);
        }
        return map;
    }

    /**
     * Writes each byte as two lowercase hex digits: masking with 0xff maps a negative byte to
     * 0..255, so byte -1 becomes "ff" and byte 10 becomes "a", padded to "0a".
     */
    private static String toHex(byte[] hash) {
        StringBuilder sb = new StringBuilder();
        for (byte aHash : hash) {
            int value = 0xff & aHash;
            if (value < 0x10) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(value));
        }

        return sb.toString();
    }

    private static String appendSignature(String str) {
        int index1 = str.indexOf('?') + 1;
        int index2 = str.indexOf("&t=");
        String sign = "";
        if (index1 >= 0 && index1 < str.length() && index2 > index1 && index2 < str.length()) {
            // Query part between '?' and "&t=" plus a shared salt, hashed with MD5
            String substr = str.substring(index1, index2) + "YOUR_SIGNING_SALT";


            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(substr.getBytes());
                byte[] bytes = messageDigest.digest();
                sign = toHex(bytes);

                LVDOAdUtil.log("ChocolateAdUrlBuilder",
                        "md5:" + sign + ". str:" + str);
            } catch (Exception e) {
                ChocolateLogger.e("ChocolateAdUrlBuilder", "Exception while creating digest : " + e);
            }
        }

        LVDOAdUtil.log("ChocolateAdUrlBuilder", str+" converted to " + str.replaceFirst("\\[vdo_sign\\]", sign));
        // Only the first [vdo_sign] is replaced.
        return str.replaceFirst("\\[vdo_sign\\]", sign);
    }

    /**
     * Returns "na" for null input or when encoding fails.
     */
    private static String encodeOrNa(String val){
        if(val != null){
            try {
                return URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ChocolateLogger.e("ChocolateAdUrlBuilder", "UnsupportedEncodingException:" + e);
            }
        }

        return "na";
    }

}
