/*
 * Sends one GET request to a tracking URL on whatever thread runs this task, logging any failure
 * without rethrowing it. It then tells the EventQueueManager that the event is finished, whether
 * or not the request worked.
 */
package com.elmelia.ads.chocolate;

class AdTrackerTask implements Runnable {
    private EventQueueManager callback;
    private String url;
    private String insecureUrl;

    AdTrackerTask(EventQueueManager callback, String url, String insecureUrl) {
        this.callback = callback;
        this.url = url;
        this.insecureUrl = insecureUrl;
    }

    @Override
    public void run() {
        ChocolateLogger.d("AdTrackerThread", "Start Process Command Url : "
                + url);
        try {
            String response = new HttpMessage(url).get();
            // The response body is only compared, ignoring case, with insecureUrl so that an error
            // can be logged; it is not used for anything else.
            if (response != null && response.equalsIgnoreCase(insecureUrl)) {
                ChocolateLogger.e("AdTrackerThread", "Attempting insecure url connection..." + url);
            }
        } catch (Throwable t) {
            ChocolateLogger.e("AdTrackerThread", "Throwable : "
                    + t);
        }
        ChocolateLogger.d("AdTrackerThread", "End Process Command...");
        // This runs after the catch, so the queue hears of completion even when the request threw.
        callback.onEventRemoved();
    }
}
