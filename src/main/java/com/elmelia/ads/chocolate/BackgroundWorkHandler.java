/*
 * Runs a throttled background pass that, once an API key is stored and the network is up, makes
 * sure InitManager is initialized and then asks one mediator per partner name to prefetch native
 * ads. If initialization is neither done nor running, it starts it and polls a shared
 * AtomicBoolean, which the init callback sets on success or error, once per second for up to 45
 * seconds. A timestamp in the default shared preferences throttles the work, and boot-completed
 * intents skip that throttle.
 */
package com.elmelia.ads.chocolate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class BackgroundWorkHandler {
    static void handleBackgroundWork(
            final Application application, final Context context, Intent intent) {
        try {
            // The key is stored by InitManager.init through LVDOAdUtil.saveApiKey; returning here
            // leaves the throttle timestamp untouched.
            if (LVDOAdUtil.getApiKey(context) == null) {
                ChocolateLogger.e("ChocolateJobIntentServiceHidden", "Cannot do any work until API KEY has been saved via init");
                return;
            }

            if (!LVDOAdUtil.isInternetAvailable(context)) {
                ChocolateLogger.d("ChocolateJobIntentServiceHidden", "network not available, cannot do work.");
                return;
            }

            // Set by both callbacks so the wait loop ends on failure as well as success;
            // InitManager can report errors from the UI thread, hence the atomic flag.
            final AtomicBoolean initDone = new AtomicBoolean(false);
            // When another init is already running, nothing waits here, so the isInitialized check
            // further down can still see it unfinished and skip the work.
            if (!InitManager.getInstance().isInitialized() &&
                    !InitManager.getInstance().isInitializing()) {

                InitManager.getInstance().init(
                        application,
                        context,
                        LVDOAdUtil.getApiKey(context),
                        new InitCallback() {
                            @Override
                            public void onSuccess() {
                                initDone.set(true);
                                ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Chocolate.init success");
                            }

                            @Override
                            public void onError(String error) {
                                initDone.set(true);
                                ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Chocolate.init failed: " + error);
                            }
                        });

                // wait up to 45 seconds for init to finish
                for (int i = 0; !initDone.get() && i < 45; i++) {
                    ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Wait for init to complete");
                    // At most 45 one-second sleeps; an InterruptedException goes to the catch
                    // below, and execution still continues to the throttle checks.
                    Thread.sleep(1000);
                }
            }
        } catch (Exception exp) {
            ChocolateLogger.e("ChocolateJobIntentServiceHidden", "Failed in boot completed: ", exp);
        }

        boolean isBootCompleted = false;
        try {
            // A null intent or null action throws here and is treated as not boot-completed.
            isBootCompleted = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);
        } catch (Exception ignored) {
        }

        // With no stored timestamp (0), a non-boot event only records one, so non-boot work first
        // happens on a later event more than 30 minutes afterwards.
        if (!isBootCompleted && getLastBackgroundCheck(context) == 0) {
            markBackgroundCheck(context);
            ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Too soon. Wait until the next screen event.");
            return;
        }

        // The window is 30 * 60 * 1000 = 1,800,000 ms: with the last check at T, an event at T+20
        // min returns here and one at T+31 min goes on; these returns don't move the timestamp.
        if (!isBootCompleted && System.currentTimeMillis() - getLastBackgroundCheck(context) <= 30 * 60 * 1000) {
            ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Too soon to do any work.");
            return;
        }

        // Stamped before the work, so a pass whose prefetch fails still starts a new 30-minute
        // window.
        markBackgroundCheck(context);

        if (InitManager.getInstance().isInitialized()) {
            ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Chocolate is initialized. Do work.");

            Map<String, List<Partner>> backgroundPartnersByName = InitManager.getInstance().getPartners();
            if (backgroundPartnersByName == null || backgroundPartnersByName.isEmpty()) {
                ChocolateLogger.e("ChocolateJobIntentServiceHidden", "Chocolate is initialized. Mediators map is empty.");
                return;
            }

            try {
                // One mediator per partner name, built from the first entry of its list and given
                // the whole list; the inner catch keeps one partner's failure from stopping the
                // rest, while a throw from createMediator ends the loop.
                for (String partnerName : backgroundPartnersByName.keySet()) {
                    List<Partner> partners = backgroundPartnersByName.get(partnerName);
                    Mediator mediator = MediatorFactory.createMediator(partners.get(0), context);

                    if (mediator != null) {
                        try {
                            mediator.nativePrefetch(context, partners);
                        } catch (Throwable throwable) {
                            ChocolateLogger.e("ChocolateJobIntentServiceHidden", "mediator.nativePrefetch failed: " + MediatorUtils.getPartnerName(mediator), throwable);
                        }
                    }
                }
            } catch (Throwable e) {
                ChocolateLogger.e("ChocolateJobIntentServiceHidden", "Background work failed: ", e);
            }
        } else {
            ChocolateLogger.d("ChocolateJobIntentServiceHidden", "Chocolate is not initialized");
        }
    }

    private static void markBackgroundCheck(Context context) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                    "com.elmelia.ads.lw.BG_TIMESTAMP", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateJobIntentServiceHidden", "markBackgroundCheckTimeStamp() failed", e);
        }
    }

    /**
     * Shares its key with markBackgroundCheck; a read failure returns 0, which
     * handleBackgroundWork treats as no earlier check.
     */
    private static long getLastBackgroundCheck(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("com.elmelia.ads.lw.BG_TIMESTAMP", 0);
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateJobIntentServiceHidden", "getLastBackgroundCheckTimestamp() failed", e);
            return 0;
        }
    }
}
