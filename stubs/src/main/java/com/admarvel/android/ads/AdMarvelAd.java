// Stand-in for the AdMarvel host's ad (not served by any registry): keeps the custom-event pixels
// that the adapter fires for it.
package com.admarvel.android.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdMarvelAd {

	private final List<String> firedPixels = new ArrayList<String>();

	public void firePixelOfCustomAdEvents(String event, Context context, Map<String, String> params) {
		firedPixels.add(event);
	}

	public List<String> getFiredPixels() {
		return firedPixels;
	}
}
