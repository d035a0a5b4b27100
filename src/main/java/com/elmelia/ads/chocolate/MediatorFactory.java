/*
 * Turns a partner from the server config into a Mediator instance. The CHOCOLATE partner is built
 * directly. Any other partner uses its own mediator class name, or, when that is empty, the
 * built-in name mapped from its partner name, and that class is loaded by reflection. Constructors
 * are cached by class name, including failed lookups, so a class name already in the cache is not
 * looked up again.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class MediatorFactory {

    /**
     * Keys are matched exactly, letter case included, and two keys may map to the same class.
     */
    private static Map<String, String> PARTNER_MEDIATOR_NAMES = new HashMap<String, String>(20);

    static {
        PARTNER_MEDIATOR_NAMES.put("mopub", "MoPubMediator");
        PARTNER_MEDIATOR_NAMES.put("vungle", "VungleMediator");
        PARTNER_MEDIATOR_NAMES.put("google", "GoogleMediator");
        PARTNER_MEDIATOR_NAMES.put("googleadmob", "GoogleMediator");
        PARTNER_MEDIATOR_NAMES.put("facebook", "FacebookMediator");
        PARTNER_MEDIATOR_NAMES.put("adcolony", "AdColonyMediator");
        PARTNER_MEDIATOR_NAMES.put("yahoo", "YahooMediator");
        PARTNER_MEDIATOR_NAMES.put("applovin", "AppLovinMediator");
        PARTNER_MEDIATOR_NAMES.put("unity", "UnityAdsMediator");
        PARTNER_MEDIATOR_NAMES.put("tapjoy", "TapjoyMediator");
        PARTNER_MEDIATOR_NAMES.put("amazon", "AmazonMediator");
        PARTNER_MEDIATOR_NAMES.put("criteo", "CriteoMediator");
        PARTNER_MEDIATOR_NAMES.put("verizon", "VerizonMediator");
    }

    /**
     * Cache from class name to its constructor. An entry with a null constructor records a class
     * that could not be loaded or lacks the constructor.
     */
    private static Map<String, Map.Entry<String, Constructor<?>>> mediatorConstructors = new HashMap<String, Map.Entry<String, Constructor<?>>>(20);

    /**
     * Returns null for an empty partner name, for a class that cannot be found or built, or for
     * any Throwable raised while building; failures are only logged.
     */
    static Mediator createMediator(Partner partner, Context context) {
        Mediator mediator = null;
        String partnerName = partner.getPartnerName();

        if (TextUtils.isEmpty(partnerName)) {
            return null;
        }
        try {
            // The CHOCOLATE name is compared ignoring case, while the mapped names are looked up
            // exactly.
            if (partnerName.equalsIgnoreCase(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                mediator = new ChocolateAdMediator(partner, context);
            } else {

                // fall back to the built-in mediator class name for this partner
                if (TextUtils.isEmpty(partner.getPartnerMediatorClassName())) {
                    // The chosen name is written back onto the partner. A partner name missing
                    // from the map yields the text "null" here, which names no class and so ends
                    // as a cached null constructor.
                    partner.setPartnerMediatorClassName(PARTNER_MEDIATOR_NAMES.get(partner.getPartnerName()) + "");
                }

                Map.Entry<String, Constructor<?>> constructorEntry = mediatorConstructors.get(partner.getPartnerMediatorClassName());
                if (constructorEntry == null) {
                    constructorEntry = createCacheEntry(partner.getPartnerMediatorClassName(), findConstructor(partner.getPartnerMediatorClassName()));
                    mediatorConstructors.put(constructorEntry.getKey(), constructorEntry);
                }
                if (constructorEntry.getValue() != null) {
                    // The constructor is called with the same (Partner, Context) pair that
                    // findConstructor used to look it up.
                    mediator = (Mediator) constructorEntry.getValue().newInstance(partner, context);
                }
            }
        } catch (Throwable e) {
            ChocolateLogger.w("MediationPartnerFactoryUtil", "getMediationPartner() failed to instantiate mediator.  Partner name: " + partnerName + " error: " + e);
        }
        if (mediator != null) {
            ChocolateLogger.w("MediationPartnerFactoryUtil", "Mediator Name : " + partner.getPartnerMediatorClassName() + " " + MediatorUtils.getPartnerName(mediator));
        }
        return mediator;
    }

    /**
     * Returns null for an empty name or for any lookup failure, logging the exception.
     */
    private static Constructor<?> findConstructor(String partnerMediationClassName) {
        try {
            ChocolateLogger.v("MediationPartnerFactoryUtil", "partnerMediationClassName in get constructor.." + partnerMediationClassName);
            if (TextUtils.isEmpty(partnerMediationClassName)) {
                return null;
            }
            final Class<?>[] paramTypes = new Class<?>[]{Partner.class, Context.class};
            // Class names are resolved inside the com.elmelia.ads.lw package and must declare a
            // (Partner, Context) constructor. setAccessible allows non-public constructors.
            final Constructor<?> ctor = Class.forName("com.elmelia.ads.lw." + partnerMediationClassName).getDeclaredConstructor(paramTypes);
            ctor.setAccessible(true);
            return ctor;
        } catch (Exception e) {
            ChocolateLogger.e("MediationPartnerFactoryUtil", "Exception : " + partnerMediationClassName + " not found : " + e);
        }
        return null;
    }

    /**
     * Wraps the name and constructor in a read-only entry: setValue changes nothing and returns
     * null.
     */
    private static Map.Entry<String, Constructor<?>> createCacheEntry(final String name, final Constructor<?> constructor) {
        return new Map.Entry<String, Constructor<?>>() {

            @Override
            public String getKey() {
                return name();
            }

            @Override
            public Constructor<?> getValue() {
                return constructor();
            }

            @Override
            public Constructor<?> setValue(Constructor<?> object) {
                return setConstructor(object);
            }

            public String name() {
                return name;
            }

            public Constructor<?> constructor() {
                return constructor;
            }

            public Constructor<?> setConstructor(Constructor<?> object) {
                return null;
            }
        };
    }
}
