/*
 * Handles a broadcast by logging its action, passing the intent to ChocolateJobIntentService and
 * queuing TrackingManager work.
 */
package com.elmelia.ads.chocolate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Throwable is caught so no failure escapes onReceive. If the first enqueue throws, the
        // tracking work is not queued.
        try {
            ChocolateLogger.d("ScreenStateReceiver", "action: " + intent.getAction());
            ChocolateJobIntentService.enqueueWork(context, intent);
            TrackingManager.enqueueWork(context);
        } catch (Throwable e) {
            ChocolateLogger.e("ScreenStateReceiver", "onReceive failed: ", e);
        }
    }
}
