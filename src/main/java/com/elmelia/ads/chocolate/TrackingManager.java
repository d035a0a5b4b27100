package com.elmelia.ads.chocolate;

import android.content.Context;

/**
 * The "re-try later" of TrackingHelper: posts the stored tracking rows again, in TrackingHelper's
 * payload, to the endpoint the rows carry in extra1, and purges them on HTTP 200.
 */
class TrackingManager {

    /**
     * The work runs on the EventQueueManager queue, not on the caller's thread. A failure is only
     * logged, and the rows stay stored for the next call.
     */
    static void enqueueWork(final Context context) {
        EventQueueManager.getInstance().enqueue(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same lock as TrackingHelper, so rows stored meanwhile are not purged
                        // unsent.
                        synchronized (TrackingDatabase.getInstance(context)) {
                            String trackerEndpoint = findTrackerEndpoint(context);
                            if (trackerEndpoint == null) {
                                ChocolateLogger.d("TrackingManager", "no stored tracking to send");
                                return;
                            }

                            // The payload is built under the lock, so it holds the same rows that
                            // deleteAll removes on success.
                            HttpMessage.Response result = new HttpMessage(
                                trackerEndpoint
                            ).post(TrackingHelper.buildPayload(context).toString());
                            ChocolateLogger.d("TrackingManager", "enqueueWork: result: " + result);

                            // Only a 200 purges. Any other code, or a thrown error, leaves every
                            // row for a later call.
                            if (result.responseCode == 200) {
                                TrackingDatabase.getInstance(context).deleteAll();
                            }
                        }
                    } catch (Throwable e) {
                        ChocolateLogger.e("TrackingManager", "enqueueWork() failed, will re-try later.", e);
                    }
                }
            }
        );
    }

    /**
     * Returns the extra1 of the first stored item that has one, and all rows go to that endpoint.
     * Returns null when no item has one, including when the database is empty.
     */
    private static String findTrackerEndpoint(Context context) {
        for (TrackingDatabase.Auction auction : TrackingDatabase.getInstance(context).getAllAuctions()) {
            for (TrackingDatabase.AuctionItem item : auction.items) {
                if (item.extra1 != null) {
                    return item.extra1;
                }
            }
        }
        return null;
    }
}
