// Stand-in for the Open Measurement SDK's event owner: who reports an ad session's events.
package com.iab.omid.library.chocolateplatform.adsession;

public enum Owner {
    NATIVE
}
