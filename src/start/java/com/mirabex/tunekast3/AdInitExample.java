package com.mirabex.tunekast3;

import android.app.Activity;

import com.elmelia.ads.chocolate.AdServerLog;
import com.elmelia.ads.chocolate.Chocolate;
import com.elmelia.ads.chocolate.InitCallback;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The ad SDK's init as the app runs it: Chocolate.init with the station's key and an InitCallback
 * (it also takes the outcome of the init MainActivity started), then the stand-in server's log of
 * the init config request.
 */
public class AdInitExample {

	public static void run(Activity activity) throws Exception {
		String key = ((MainActivity) activity).getStationProfile().getAdKey();
		// Atomic because the callback may run on a thread other than this one.
		AtomicReference<String> outcome = new AtomicReference<String>();
		System.out.println("[init] Chocolate.init(activity, \"" + key + "\", callback)");
		Chocolate.init(activity, key, new InitCallback() {
			public void onSuccess() {
				outcome.set("onSuccess");
			}

			public void onError(String message) {
				outcome.set("onError: " + message);
			}
		});
		// Waits up to 20 s, idling the main looper, for either callback.
		AdServerLog.await("the init callback", () -> outcome.get() != null);
		System.out.println("[init] " + outcome.get());
		// Mark 0 reads the log from its start, so the config request from MainActivity's own init
		// is listed too.
		for (String line : AdServerLog.since(0, "getinitconfig")) {
			System.out.println("[init] ad server log: " + line);
		}
	}
}
