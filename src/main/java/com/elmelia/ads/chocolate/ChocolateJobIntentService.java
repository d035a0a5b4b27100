package com.elmelia.ads.chocolate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the SDK's background work for an intent (a screen-on or boot event) off the UI thread.
 */
class ChocolateJobIntentService {

    static void enqueueWork(Context context, final Intent intent) {
        // The application context outlives the caller and is handed on as the Application.
        final Context appContext = context.getApplicationContext();
        // Each call starts a new thread, and nothing reports when the work ends.
        LVDOAdUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                BackgroundWorkHandler.handleBackgroundWork((Application) appContext, appContext, intent);
            }
        });
    }
}
