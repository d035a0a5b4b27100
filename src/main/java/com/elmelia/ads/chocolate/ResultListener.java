package com.elmelia.ads.chocolate;

/**
 * Called once per request, from finish2, with the final result.
 */
interface ResultListener {
    void onResult(WebServiceResult result);
}
