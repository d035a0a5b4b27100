// Stand-in for the Open Measurement SDK's verification script resource: one verification
// vendor's script, as an ad's VAST AdVerifications name it.
package com.iab.omid.library.chocolateplatform.adsession;

public final class VerificationScriptResource {
    private VerificationScriptResource() {
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, String resourceUrl, String verificationParameters) {
        return new VerificationScriptResource();
    }
}
