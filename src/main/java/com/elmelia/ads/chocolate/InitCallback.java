package com.elmelia.ads.chocolate;

/**
 * Outcome of Chocolate.init.
 */
public interface InitCallback {
    void onSuccess();

    /**
     * The message is the only detail of the failure.
     */
    void onError(String message);
}
