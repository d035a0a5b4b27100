// Stand-in for the Open Measurement SDK's ad session context (partner, service script and
// verification scripts of a native ad session).
package com.iab.omid.library.chocolateplatform.adsession;

import java.util.List;

public final class AdSessionContext {
    private AdSessionContext() {
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        return new AdSessionContext();
    }
}
