/*
 * Drives AdMarvelAdColonyAdapter the way an ad host would. It registers an AdColonyNativeAdView
 * with AdColony under one zone id, then asks the adapter for that zone twice: once as a native ad
 * and once as a plain ad. A HostListener tagged with the request's mode prints every callback the
 * adapter makes. A newly built view is registered before each request. The native request passes
 * "true" and "0.5" as its mute and volume settings, and the banner-style request passes null for
 * both.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyNativeAdView;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import java.util.Map;
import java.util.TreeMap;

/**
 * The AdMarvel host's part for the AdColony adapter: registers a zone ad with the AdColony
 * stand-in, requests it through the adapter as a native ad and as a banner-style ad, and prints
 * what the host's listener receives.
 */
public class AdapterHostExample {

	/**
	 * One zone id serves both requests, and each request registers a new view under it.
	 */
	private static final String ZONE = "vz-example-zone";

	public static void run(Activity activity) {
		AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();

		System.out.println("[adapter] native request, zone " + ZONE);
		AdColony.registerNativeAdView(ZONE, zoneAd(activity));
		adapter.requestNativeAd(new HostListener("native"), activity,
				new AdMarvelNativeAd(), ZONE, "true", "0.5");

		System.out.println("[adapter] banner-style request, zone " + ZONE);
		AdColony.registerNativeAdView(ZONE, zoneAd(activity));
		adapter.requestAd(new HostListener("banner"), activity, new AdMarvelAd(),
				ZONE, null, null);
	}

	/**
	 * Builds the ad that AdColony holds for the zone: a title, a message, a green icon drawable
	 * and a publisher name, with an Install button as its call-to-action view.
	 */
	private static AdColonyNativeAdView zoneAd(Activity activity) {
		Button install = new Button(activity);
		install.setText("Install");
		return new AdColonyNativeAdView(activity, "Example game",
				"A short message about the game", new ColorDrawable(0xff2e7d32),
				"Example publisher", install);
	}

	/**
	 * Implements every AdMarvelAdapterListener callback by printing it with the request's mode, so
	 * the output shows which request each callback belongs to.
	 */
	private static class HostListener implements AdMarvelAdapterListener {

		private final String mode;

		HostListener(String mode) {
			this.mode = mode;
		}

		private void print(String event) {
			System.out.println("[adapter] host (" + mode + ") received " + event);
		}

		/**
		 * The cast assumes the banner-style reply is a ViewGroup. The adapter test shows it is a
		 * vertical LinearLayout holding the ad and its button, so this prints 2 views.
		 */
		public void onReceiveAd(View adView) {
			print("onReceiveAd: " + adView.getClass().getSimpleName() + " with "
					+ ((ViewGroup) adView).getChildCount() + " views");
		}

		public void onReceiveNativeAd(AdMarvelNativeAd nativeAd) {
			// The properties are copied into a TreeMap so that the keys print in sorted order.
			Map<String, Object> properties = new TreeMap<String, Object>(
					nativeAd.getNativeAdProperties());
			print("onReceiveNativeAd: keys " + properties.keySet() + ", displayName="
					+ properties.get("displayName") + ", shortMessage="
					+ properties.get("shortMessage"));
		}

		public void onFailedToReceiveAd(int errorCode, String errorReason) {
			print("onFailedToReceiveAd: " + errorCode + " " + errorReason);
		}

		public void onClickAd(String url) {
			print("onClickAd");
		}

		public void onExpand() {
			print("onExpand");
		}

		public void onClose() {
			print("onClose");
		}

		public void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event,
				Map<String, String> params) {
			print("onAdMarvelVideoEvent: " + event);
		}

		public void onAudioStart() {
			print("onAudioStart");
		}

		public void onAudioStop() {
			print("onAudioStop");
		}
	}
}
