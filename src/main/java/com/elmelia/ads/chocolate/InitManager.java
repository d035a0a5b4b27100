/*
 * Process-wide singleton that fetches the init config, groups every configured partner except the
 * CHOCOLATE entries by partner name, and calls init on one mediator per name. State moves from
 * not_initialized to initializing, then to initialized or failed, and BackgroundWorkHandler reads
 * it together with the partner map. An IOException makes init call itself with retryCount raised,
 * and a response that arrives more than 7 seconds after the attempt started counts as failure. The
 * callback, application and context from the latest call are kept and reused by retries.
 */
package com.elmelia.ads.chocolate;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InitManager {
    private static InitManager instance = new InitManager();

    private InitState state = InitState.not_initialized;
    /**
     * Keys are partner names and values hold every config entry with that name, in config order;
     * it is cleared and refilled on each timely fetch.
     */
    private Map<String, List<Partner>> partnersByName = new HashMap<String, List<Partner>>(60);
    private long initStartTime;
    private int retryCount;
    private InitCallback initCallback;
    private Application application;
    private Context context;

    private InitManager() {
    }

    static InitManager getInstance() {
        return instance;
    }

    /**
     * Everything, including loadConfigAndInit and the mediator inits, runs on the calling thread;
     * only the generic-exception path posts its callback to the UI thread.
     */
    void init(final Application application, final Context context, final String chocolateAppKey, final InitCallback callback) {
        if (!TextUtils.isEmpty(chocolateAppKey)) {
            LVDOAdUtil.saveApiKey(context, chocolateAppKey);
        }
        ChocolateLogger.d("ChocolateInternalNonActivity", "init()");
        // A null callback or application keeps the one stored earlier, which is how the recursive
        // retry below still reaches the caller's callback.
        if (callback != null) {
            this.initCallback = callback;
        }
        this.context = context;
        if (application != null) {
            this.application = application;
        }

        // Trace: the first IOException sets retryCount to 1 and calls init again, the second sets
        // it to 2, and the third call lands here, so there are two fetch attempts before the state
        // becomes failed and the count resets to 0.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (initCallback != null) {
                callback.onError("init failed. please try again.");
            }
            return;
        }

        // The callback was already replaced above, so a second call during a running init makes
        // that run report to the newer caller.
        if (state == InitState.initializing) {
            ChocolateLogger.w("ChocolateInternalNonActivity", "init alreadying initializing");
            return;
        }

        initStartTime = System.currentTimeMillis();
        state = InitState.initializing;

        try {
            ChocolateLogger.d("ChocolateInternalNonActivity", "getInitConfig() retryCount: " + retryCount);
            loadConfigAndInit(this.context, chocolateAppKey);

        } catch (IOException exception) {
            // network failure: retry until the retry limit above is reached
            retryCount++;
            // Reset so the recursive call gets past the initializing guard.
            state = InitState.not_initialized;
            init(this.application, this.context, chocolateAppKey, initCallback);

        } catch (final Exception exc) {
            ChocolateLogger.e("ChocolateInternalNonActivity", "Chocolate.init() failed", exc);
            state = InitState.failed;
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError("init failed. please try again.");
                    }
                }
            });
        }
    }

    private void loadConfigAndInit(
            Context context, String chocolateAppKey) throws IOException, JSONException, Exception {

        String initConfig = new CachedHttpMessage(context, chocolateAppKey,
                "https://ssp2.adserver.example/adserver/ssp/getinitconfig/" +
                        chocolateAppKey + "/2.8.11").get();

        // Elapsed time counts from initStartTime of this attempt; a fetch that returns after 8000
        // ms fails here and leaves the previous partner map untouched.
        if (System.currentTimeMillis() - initStartTime > 7000) {
            ChocolateLogger.e("ChocolateInternalNonActivity", "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
            state = InitState.failed;
            if (initCallback != null) {
                initCallback.onError("init failed. please try again.");
            }
            return;
        }

        List<JSONObject> configuredPartners = ChocolateCore.parsePartnerList(initConfig);
        // Cleared only after the timeout check, so a late response keeps the earlier partners.
        partnersByName.clear();

        for (int i = 0; i < configuredPartners.size(); i++) {
            JSONObject jsonObject = configuredPartners.get(i);
            String partnerName = jsonObject.getString("partner_name");

            // Entries named CHOCOLATE never enter the map or get a mediator here.
            if (!partnerName.equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                Partner partner = PartnerParser.parsePartner(jsonObject);
                partner.setType(extractAdFormat(jsonObject.getString("ad_format")));

                if (partnersByName.containsKey(partner.getPartnerName())) {
                    partnersByName.get(partner.getPartnerName()).add(partner);
                } else {
                    List<Partner> partnerList = new ArrayList<>(3);
                    partnerList.add(partner);
                    partnersByName.put(partner.getPartnerName(), partnerList);
                }
            }
        }

        retryCount = 0;
        initMediators(context);
    }

    // the ad format is the part before the first '|'
    private String extractAdFormat(String adFormat) {
        // For example, "interstitial|full" yields "interstitial".
        return adFormat.substring(0, adFormat.indexOf('|'));
    }

    private void initMediators(Context context) {
        // An empty partner list still counts as initialized.
        if (partnersByName.size() == 0) {
            ChocolateLogger.w("ChocolateInternalNonActivity", "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (initCallback != null) {
                initCallback.onSuccess();
            }
            return;
        }

        for (String partnerName : partnersByName.keySet()) {
            List<Partner> partners = partnersByName.get(partnerName);
            // One mediator per name, built from the first entry; a throw from one mediator's init
            // is only logged, and the state still becomes initialized afterwards.
            Mediator mediator = MediatorFactory.createMediator(partners.get(0), context);
            if (mediator != null) {
                try {
                    // Set before init so the mediator holds the application while it initializes.
                    mediator.application = application;
                    mediator.init(context, partners);
                } catch (Throwable throwable) {
                    ChocolateLogger.e("ChocolateInternalNonActivity", "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), throwable);
                }
            }
        }

        // Written only on this non-empty path; an empty config skips the timestamp.
        markInitTimestamp(context);
        state = InitState.initialized;
        if (initCallback != null) {
            initCallback.onSuccess();
        }
    }

    private void markInitTimestamp(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                    "com.elmelia.ads.lw.INIT_TIMESTAMP_NON_ACTIVITY", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateInternalNonActivity", "markSuccessTimestamp() failed", e);
        }
    }

    /**
     * Returns the live map, which the next timely fetch clears and refills.
     */
    Map<String, List<Partner>> getPartners() {
        return partnersByName;
    }

    boolean isInitialized() {
        return state == InitState.initialized;
    }

    boolean isInitializing() {
        return state == InitState.initializing;
    }

    private enum InitState {
        not_initialized, initializing, initialized, failed
    }
}
