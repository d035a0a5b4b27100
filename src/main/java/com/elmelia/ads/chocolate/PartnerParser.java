/*
 * Turns the partner entries of a JSON response into Partner objects. parsePartners passes each
 * array element through parsePartner and keeps them in array order. parsePartner copies each key
 * that is present into the matching setter, leaving absent keys at the Partner defaults. It then
 * decides which ad URL is secure. Several keys write the same field, so the order of the checks
 * decides which value wins.
 */
package com.elmelia.ads.chocolate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PartnerParser {
    /**
     * An empty array gives an empty list. An element that is not an object throws JSONException
     * and discards the whole list.
     */
    static List<Partner> parsePartners(JSONArray partnersJsonArray) throws JSONException {
        List<Partner> partners = new ArrayList<Partner>();

        for (int i = 0; i < partnersJsonArray.length(); i++) {
            // Parse Partner
            partners.add(parsePartner(partnersJsonArray.getJSONObject(i)));
        }
        return partners;
    }

    static Partner parsePartner(JSONObject partnerObject) throws JSONException {
        Partner partner = new Partner();

        if (partnerObject.has("ad_network_id")) {
            // Throws JSONException if the value cannot be read as an int.
            partner.setAdNetworkId(partnerObject.getInt("ad_network_id"));
        }
        if (partnerObject.has("order")) {
            partner.setOrder(partnerObject.getInt("order"));
        }

        if (partnerObject.has("partner_id")) {
            partner.setPartnerId(partnerObject.getString("partner_id"));
        }

        if (partnerObject.has("partner_name")) {
            partner.setPartnerName(partnerObject.getString("partner_name"));
        }

        if (partnerObject.has("partner_med_cls_name")) {
            partner.setPartnerMediatorClassName(partnerObject.getString("partner_med_cls_name"));
        }

        if (partnerObject.has("yield")) {
            // Yield and floor are kept as strings at this point.
            partner.setYield(partnerObject.getString("yield"));
        }

        if (partnerObject.has("type")) {
            partner.setType(partnerObject.getString("type"));
        }

        if (partnerObject.has("floor")) {
            partner.setFloor(partnerObject.getString("floor"));
        }

        if (partnerObject.has("priority")) {
            // Priority is read as a string and then parsed: "3" becomes 3. A non-numeric value
            // throws NumberFormatException, which is not the declared JSONException.
            partner.setPriority(Integer.parseInt(partnerObject.getString("priority")));
        }

        if (partnerObject.has("efficiency")) {
            // Parsed the same way as priority: "0.75" becomes 0.75f.
            partner.setEfficiency(Float.parseFloat(partnerObject.getString("efficiency")));
        }

        if (partnerObject.has("adunit_id")) {
            partner.setAdUnitId(partnerObject.getString("adunit_id"));
        }

        if (partnerObject.has("zone_id")) {
            partner.setZoneId(partnerObject.getString("zone_id"));
        }

        if (partnerObject.has("account_id")) {
            partner.setAccountId(partnerObject.getString("account_id"));
        }

        if (partnerObject.has("app_key")) {
            partner.setAppKey(partnerObject.getString("app_key"));
        }

        if (partnerObject.has("sdk_key")) {
            partner.setSdkKey(partnerObject.getString("sdk_key"));
        }

        // The ad placement can come from ad_placement, placement_name or placement_id, and the
        // last one present wins. With both ad_placement and placement_id present, placement_id is
        // kept.
        if (partnerObject.has("ad_placement")) {
            partner.setAdPlacement(partnerObject.getString("ad_placement"));
        }

        if (partnerObject.has("placement_name")) {
            partner.setAdPlacement(partnerObject.getString("placement_name"));
        }

        // Overwrites any sdk_key read above.
        if (partnerObject.has("app_signature")) {
            partner.setSdkKey(partnerObject.getString("app_signature"));
        }

        if (partnerObject.has("app_id")) {
            // app_id fills both the app id and the ad unit id. It replaces adunit_id, and game_id
            // can replace it in turn.
            partner.setAdUnitId(partnerObject.getString("app_id"));
            partner.setAppId(partnerObject.getString("app_id"));
        }

        if (partnerObject.has("game_id")) {
            partner.setAdUnitId(partnerObject.getString("game_id"));
        }

        if (partnerObject.has("placement_id")) {
            partner.setAdPlacement(partnerObject.getString("placement_id"));
        }

        if (partnerObject.has("api_key")) {
            partner.setApiKey(partnerObject.getString("api_key"));
        }

        if (partnerObject.has("ad_space_name")) {
            partner.setAdSpaceName(partnerObject.getString("ad_space_name"));
        }

        // Only https URLs are accepted as secure, and secureadRequestURL takes precedence. The
        // CHOCOLATE partner is marked insecure before adRequestURL is checked; a partner without
        // partner_name is not CHOCOLATE.
        if (partnerObject.has("secureadRequestURL") && partnerObject.getString("secureadRequestURL").startsWith("https://")) {
            partner.setAdURLSecure(partnerObject.getString("secureadRequestURL"));
        } else if (LVDOConstants.PARTNER.CHOCOLATE.toString().equalsIgnoreCase(partner.getPartnerName())) {
            partner.setIsAdURLSecure(false);
        } else if (partnerObject.has("adRequestURL") && partnerObject.getString("adRequestURL").startsWith("https://")) {
            partner.setAdURLSecure(partnerObject.getString("adRequestURL"));
        } else {
            partner.setIsAdURLSecure(false);// if no known URL, it is insecure URL
        }

        return partner;
    }

}
