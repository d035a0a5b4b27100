package com.admarvel.android.admarveladcolonyadapter;

import android.content.Context;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyNativeAdView;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

/**
 * The AdColony adapter that an AdMarvel host loads: it asks AdColony for a zone's native ad and
 * reports it through an InternalAdColonyNativeAdListener, either as a native ad or as a plain
 * banner-style view.
 */
public class AdMarvelAdColonyAdapter {

	/**
	 * Every message of this adapter is logged under this one tag.
	 */
	private static final String TAG = "AdMarvelAdColonyAdapter";

	/** The AdColony view of the last native ad delivered. */
	AdColonyNativeAdView nativeAdView;
	/** Mute setting text ("true" mutes). */
	String muted;
	/** Volume text. */
	String volume;

	/** The host's request for a native ad of the zone, delivered into nativeAd. */
	public void requestNativeAd(AdMarvelAdapterListener listener,
			Context context, AdMarvelNativeAd nativeAd, String zoneId,
			String muted, String volume) {
		// Both public requests share requestAd. Only the listener's constructor decides whether
		// the ad is reported as a native ad or as a view.
		requestAd(new InternalAdColonyNativeAdListener(listener, this,
				nativeAd, context), zoneId, muted, volume);
	}

	/** The host's request for a banner-style ad of the zone, delivered as a view. */
	public void requestAd(AdMarvelAdapterListener listener, Context context,
			AdMarvelAd admarvelAd, String zoneId, String muted, String volume) {
		requestAd(new InternalAdColonyNativeAdListener(listener, this,
				context, admarvelAd), zoneId, muted, volume);
	}

	private void requestAd(InternalAdColonyNativeAdListener adColonyListener,
			String zoneId, String muted, String volume) {
		// These are stored before the request is sent. Each request overwrites the values the
		// previous one stored.
		this.muted = muted;
		this.volume = volume;
		logFromAdapter("Requesting Adcolony instafeed ad for zone " + zoneId,
				"l2");
		// AdColony answers through the listener, not through a return value.
		AdColony.requestNativeAdView(zoneId, adColonyListener);
	}

	/**
	 * The level is only written into the text; every message is logged at info.
	 */
	void logFromAdapter(String message, String level) {
		Log.i(TAG, level + ": " + message);
	}
}
