/*
 * Fires a set of tracker URLs as HTTP GETs on a worker thread, after filling in their macros using
 * the stored context.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

class TrackingRequest {

    private Context context;

    TrackingRequest(Context context) {
        this.context = context;
    }

    /**
     * Null or empty input does nothing. Each URL is handled in its own try, so a failing URL is
     * logged and the rest are still sent. Always returns null.
     */
    private Void sendTrackers(String... params) {

        if ((params != null) && (params.length > 0)) {
            LVDOAdUtil.log("VASTTrackerHelper", "Tracker URL Size : " + params.length);
            for (String urlString : params) {
                try {
                    urlString = AdUrlBuilder.applyMacros(urlString, context);
                    LVDOAdUtil.executeHttpGet(urlString, "chocolate", null);
                } catch (Exception exception) {
                    LVDOAdUtil.log("VASTTrackerHelper", "Tracker Exception : " + exception);
                }
            }
        }
        return null;
    }

    // Fires the trackers one after another on a worker thread
    void fireTrackers(final String... params) {
        // Returns before any request is sent; the requests run later on the worker thread.
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                sendTrackers(params);
            }
        });
    }
}
