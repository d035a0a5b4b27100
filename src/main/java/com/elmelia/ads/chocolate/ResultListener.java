package com.elmelia.ads.chocolate;

/**
 * Called once per request, from finish, with the final result.
 */
interface ResultListener {
    void onResult(WebServiceResult result);
}
