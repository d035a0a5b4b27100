/*
 * Records auction results from mediators as rows in TrackingDatabase and posts the stored backlog
 * as one JSON payload to a tracker endpoint. All work runs as tasks on the EventQueueManager
 * queue. Each task holds the TrackingDatabase instance lock, so storing, building the payload,
 * posting and purging happen as one step. The build methods turn a mediator, a partner or raw
 * fields into an AuctionItem stamped with the current UTC time. A 200 response purges the whole
 * database; any other result keeps the rows so they go out in the next payload.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingHelper {

    static void sendAuctions(
        final Context context,
        final List<Mediator> mediators
    ) {
        EventQueueManager.getInstance().enqueue(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // This is the same object that TrackingDatabase's synchronized methods
                        // lock, so other threads' database calls wait until the whole store, send
                        // and purge sequence ends.
                        synchronized (TrackingDatabase.getInstance(context)) {
                            String trackerEndpoint = null;
                            // A null list stores nothing. The endpoint comes from the first
                            // mediator in order that reports a non-null one.
                            for (int i = 0; mediators != null && i < mediators.size(); i++) {
                                Mediator mediator = mediators.get(i);
                                if (trackerEndpoint == null) {
                                    trackerEndpoint = mediator.getTrackerEndpoint();
                                }

                                TrackingDatabase.getInstance(context).storeAuctionItem(buildItemFromMediator(mediator));
                            }

                            // The payload holds every stored auction, including rows left from
                            // earlier unsent batches, not just this list.
                            JSONObject payload = buildPayload(context);

                            // If any mediator won, the items stay stored and nothing is posted
                            // now; they go out with a later payload.
                            if (hasWonAuction(mediators)) {
                                return;
                            }

                            if (trackerEndpoint != null) {
                                HttpMessage.Response result = new HttpMessage(
                                    trackerEndpoint
                                ).post(payload.toString());
                                ChocolateLogger.d(
                                    "TrackingHelper",
                                    "trackEventSendImmediate: result: " + result
                                );

                                // Any non-200 response leaves the rows in place for the next send.
                                if (result.responseCode == 200) {
                                    // If we have success, purge the db
                                    TrackingDatabase.getInstance(context).deleteAll();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        ChocolateLogger.e(
                            "TrackingHelper",
                            "trackEventSendImmediate() failed, will re-try later.",
                            e
                        );
                    }
                }
            }
        );
    }

    /**
     * Compares each status value with WON's value; mediators without a status are skipped.
     */
    private static boolean hasWonAuction(List<Mediator> mediators) {
        for (int i = 0; i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);
            if (
                mediator.getLVDOAdStatus() != null &&
                    mediator.getLVDOAdStatus().getValue().equals(
                        LVDOConstants.BlockReason.WON.getValue()
                    )
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * The store-only helpers queue their item and never post it; it is sent with the next
     * sendAuctions or sendAuctionItem payload.
     */
    static void storeMediatorItem(
        final Context context,
        Mediator mediator
    ) {
        saveAuctionItem(context, false, buildItemFromMediator(mediator));
    }

    static void storeMediatorStatus(
        final Context context,
        Mediator mediator,
        String status
    ) {
        saveAuctionItem(context, false, buildItemWithStatus(mediator, status));
    }

    static void storePartnerItem(
        final Context context,
        Mediator mediator,
        Partner partner,
        int responseTime,
        String measure
    ) {
        saveAuctionItem(context, false, buildItemForPartner(
            mediator,
            partner,
            responseTime,
            measure
        ));
    }

    static void sendAuctionItem(
        final Context context,
        String auctionId,
        String measure,
        String partnerId,
        String yield,
        String priority,
        String responseTime,
        String auctionSecret,
        String trackerEndpoint
    ) {
        // Only this path passes sendNow as true.
        saveAuctionItem(context, true, buildAuctionItem(
            auctionId,
            measure,
            partnerId,
            yield,
            priority,
            responseTime,
            auctionSecret,
            trackerEndpoint
        ));
    }

    private static void saveAuctionItem(
        final Context context,
        final boolean sendNow,
        final TrackingDatabase.AuctionItem item
    ) {
        EventQueueManager.getInstance().enqueue(
            new Runnable() {
                @Override
                public void run() {
                    synchronized (TrackingDatabase.getInstance(context)) {
                        // The item is stored before the payload is built, so the post includes it.
                        TrackingDatabase.getInstance(context).storeAuctionItem(item);

                        if (sendNow) {
                            try {
                                // buildAuctionItem keeps the tracker endpoint in extra1, so it is
                                // read back from there.
                                String trackerEndpoint = item.extra1;
                                JSONObject trackingPayload = buildPayload(context);

                                HttpMessage.Response result = new HttpMessage(
                                    trackerEndpoint
                                ).post(trackingPayload.toString());
                                ChocolateLogger.d(
                                    "TrackingHelper",
                                    "saveAuctionItem: result: " + result
                                );

                                if (result.responseCode == 200) {
                                    // If we have success, purge the db
                                    TrackingDatabase.getInstance(context).deleteAll();
                                }

                            } catch (Throwable e) {
                                ChocolateLogger.e(
                                    "TrackingHelper",
                                    "trackEventSendImmediate() failed",
                                    e
                                );
                            }
                        }
                    }
                }
            }
        );
    }

    private static TrackingDatabase.AuctionItem buildAuctionItem(
        String auctionId,
        String measure,
        String partnerId,
        String yield,
        String priority,
        String responseTime,
        String auctionSecret,
        String trackerEndpoint
    ) {
        TrackingDatabase.AuctionItem item = new TrackingDatabase.AuctionItem();
        item.auctionId = auctionId;
        item.measure = measure;
        item.partnerId = partnerId;
        item.yield = yield;
        item.priority = priority;
        item.responseTime = responseTime;
        // The timestamp is taken when the item is built on the caller's thread, not when the
        // queued task stores it.
        item.timestamp = LVDOAdUtil.getUTCNowTimestamp();
        item.auctionSecret = auctionSecret;
        item.extra1 = trackerEndpoint;
        return item;
    }

    private static TrackingDatabase.AuctionItem buildItemFromMediator(
        Mediator mediator
    ) {
        // The mediator must have a status, since its value is read without a null check.
        return buildAuctionItem(
            mediator.getAuctionId(),
            mediator.getLVDOAdStatus().getValue(),
            mediator.mPartner.getPartnerId(),
            "" + mediator.mPartner.getYield(),
            "" + mediator.mPartner.getPriority(),
            "" + mediator.getResponseTime(),
            mediator.getAuctionSecret(),
            mediator.getTrackerEndpoint()
        );
    }

    private static TrackingDatabase.AuctionItem buildItemWithStatus(
        Mediator mediator,
        String status
    ) {
        return buildAuctionItem(
            mediator.getAuctionId(),
            status,
            mediator.mPartner.getPartnerId(),
            "" + mediator.mPartner.getYield(),
            "" + mediator.mPartner.getPriority(),
            "" + mediator.getResponseTime(),
            mediator.getAuctionSecret(),
            mediator.getTrackerEndpoint()
        );
    }

    private static TrackingDatabase.AuctionItem buildItemForPartner(
        Mediator mediator,
        Partner partner,
        int responseTime,
        String status
    ) {
        return buildAuctionItem(
            mediator.getAuctionId(),
            status,
            partner.getPartnerId(),
            "" + partner.getYield(),
            "" + partner.getPriority(),
            "" + responseTime,
            mediator.getAuctionSecret(),
            mediator.getTrackerEndpoint()
        );
    }

    /**
     * Example shape:
     * {"version":"2.8.11","auctions":[{"id":"a1","secret":"s","trackers":[{"measure":"WON","partner_id":"p","yield":"1.5"}]}]}.
     */
    static JSONObject buildPayload(Context context) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("version", "2.8.11");
        payload.put("auctions", buildAuctionsArray(context));
        return payload;
    }

    private static JSONArray buildAuctionsArray(
        Context context
    ) throws JSONException {
        JSONArray auctionsArray = new JSONArray();
        List<TrackingDatabase.Auction> auctions = TrackingDatabase
            .getInstance(context)
            .getAllAuctions();

        for (int i = 0; i < auctions.size(); i++) {
            TrackingDatabase.Auction auction = auctions.get(i);
            JSONObject auctionPayload = new JSONObject();
            auctionPayload.put("id", auction.auctionId);
            auctionPayload.put("secret", getAuctionSecret(auction));

            JSONArray trackersArray = new JSONArray();

            for (int j = 0; j < auction.items.size(); j++) {
                TrackingDatabase.AuctionItem item = auction.items.get(j);
                JSONObject trackerPayload = new JSONObject();
                // Null fields are left out of the tracker object. auctionSecret and the extra
                // columns are never sent per tracker.
                if (item.measure != null) {
                    trackerPayload.put("measure", item.measure);
                }
                if (item.timestamp != null) {
                    trackerPayload.put("timestamp", item.timestamp);
                }
                if (item.partnerId != null) {
                    trackerPayload.put("partner_id", item.partnerId);
                }
                if (item.priority != null) {
                    trackerPayload.put("pri", item.priority);
                }
                if (item.responseTime != null) {
                    trackerPayload.put("response_time", item.responseTime);
                }
                if (item.yield != null) {
                    trackerPayload.put("yield", item.yield);
                }
                trackersArray.put(trackerPayload);
            }

            auctionPayload.put("trackers", trackersArray);
            auctionsArray.put(auctionPayload);
        }

        return auctionsArray;
    }

    private static String getAuctionSecret(TrackingDatabase.Auction auction) {
        // An auction's secret is taken from its first item. With no items the value is null, and
        // JSONObject.put then leaves "secret" out.
        if (auction.items != null && !auction.items.isEmpty()) {
            return auction.items.get(0).auctionSecret;
        }
        return null;
    }
}
