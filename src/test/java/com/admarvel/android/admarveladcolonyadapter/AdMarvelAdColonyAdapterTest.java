/*
 * Unit tests, run under Robolectric, for AdMarvelAdColonyAdapter and
 * InternalAdColonyNativeAdListener. Each test registers an AdColonyNativeAdView for a zone and
 * calls the adapter with a host listener that records every callback in events. It then checks
 * what reached the host, which view the adapter kept in nativeAdView, and the settings applied to
 * the ad. Together the tests cover native and banner-style delivery, mute and volume parsing, an
 * unfilled zone, the open pixel on leaving the app, and requests made without a host listener.
 */
package com.admarvel.android.admarveladcolonyadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyNativeAdView;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdMarvelAdColonyAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();
	/**
	 * Callbacks are kept in arrival order: views and native ads as objects, and the rest as
	 * strings or video events. A single list comparison therefore checks both kind and order.
	 */
	private final List<Object> events = new ArrayList<Object>();
	/**
	 * Set by each zoneAd call, so it holds the button of the most recently registered ad.
	 */
	private Button button;
	private final AdMarvelAdapterListener host = new AdMarvelAdapterListener() {
		public void onReceiveAd(View adView) { events.add(adView); }
		public void onReceiveNativeAd(AdMarvelNativeAd nativeAd) { events.add(nativeAd); }
		public void onFailedToReceiveAd(int code, String reason) { events.add(code + " " + reason); }
		public void onClickAd(String url) { events.add("click"); }
		public void onExpand() { events.add("expand"); }
		public void onClose() { events.add("close"); }
		public void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params) { events.add(event); }
		public void onAudioStart() { events.add("audioStart"); }
		public void onAudioStop() { events.add("audioStop"); }
	};

	/**
	 * Registers a new ad for the zone and returns it; calling it again for the same zone, as the
	 * volume test does, registers another ad under the same id.
	 */
	private AdColonyNativeAdView zoneAd(String zoneId) {
		button = new Button(context);
		AdColonyNativeAdView ad = new AdColonyNativeAdView(context, "Title", "Message",
				new ColorDrawable(0xff00ff00), "Publisher", button);
		AdColony.registerNativeAdView(zoneId, ad);
		return ad;
	}

	@Test
	public void filledNativeRequestDeliversTheNativeAd() {
		AdColonyNativeAdView ad = zoneAd("z1");
		AdMarvelNativeAd nativeAd = new AdMarvelNativeAd();
		adapter.requestNativeAd(host, context, nativeAd, "z1", null, null);

		assertEquals(Arrays.asList(nativeAd), events);
		Map<String, Object> properties = nativeAd.getNativeAdProperties();
		assertEquals(new HashSet<String>(Arrays.asList("displayName", "shortMessage", "icon",
				"metadatas", "cta", "nativeVideoView")), properties.keySet());
		assertEquals("Title", properties.get("displayName"));
		assertEquals("Message", properties.get("shortMessage"));
		assertTrue(((Map<?, ?>) properties.get("metadatas")).containsKey("appPublisherName"));
		// Native mode keeps the AdColony view in nativeAdView, while the banner-mode test below
		// expects it to stay null.
		assertSame(ad, adapter.nativeAdView);
	}

	@Test
	public void bannerModeHandsVerticalContainerWithAdAndButton() {
		AdColonyNativeAdView ad = zoneAd("z2");
		adapter.requestAd(host, context, new AdMarvelAd(), "z2", null, null);

		// The first event is the container passed to onReceiveAd, and the cast fails if banner
		// mode delivered anything else.
		LinearLayout container = (LinearLayout) events.get(0);
		assertEquals(LinearLayout.VERTICAL, container.getOrientation());
		assertEquals(2, container.getChildCount());
		assertSame(ad, container.getChildAt(0));
		assertSame(button, container.getChildAt(1));
		assertNull(adapter.nativeAdView);
	}

	@Test
	public void muteAndVolumeSettingsApplyToTheAd() {
		AdColonyNativeAdView ad = zoneAd("z3");
		// "TRUE" mutes the ad, so the mute flag is read without regard to case, and "0.25" is
		// parsed to the float volume 0.25.
		adapter.requestAd(host, context, new AdMarvelAd(), "z3", "TRUE", "0.25");
		assertTrue(ad.isMuted());
		assertEquals(0.25f, ad.getVolume(), 0f);

		ad = zoneAd("z3");
		// A mute value that is not true and a volume that is not a number fall back to unmuted and
		// a volume of 1.
		adapter.requestAd(host, context, new AdMarvelAd(), "z3", "yes", "loud");
		assertFalse(ad.isMuted());
		assertEquals(1f, ad.getVolume(), 0f);
	}

	@Test
	public void zoneNotFilledReports205WithItsReason() {
		// No ad is registered under "empty", so the adapter reports code 205 with the reason
		// AdMarvelUtils gives for that code.
		adapter.requestNativeAd(host, context, new AdMarvelNativeAd(), "empty", null, null);
		assertEquals(Arrays.asList("205 " + AdMarvelUtils.getErrorReason(205)), events);
	}

	@Test
	public void leftApplicationFiresOpenPixelOnlyInBannerMode() {
		AdMarvelAd ad = new AdMarvelAd();
		// This constructor takes a context and an AdMarvelAd, which is the banner-mode form, and
		// leaving the application fires the "open" pixel exactly once.
		new InternalAdColonyNativeAdListener(host, adapter, context, ad).onLeftApplication(null);
		assertEquals(Arrays.asList("open"), ad.getFiredPixels());

		AdMarvelAd noContext = new AdMarvelAd();
		// A null context, and the native-mode constructor that takes an AdMarvelNativeAd before
		// the context, both fire no pixel and send nothing to the host.
		new InternalAdColonyNativeAdListener(host, adapter, null, noContext).onLeftApplication(null);
		new InternalAdColonyNativeAdListener(host, adapter, new AdMarvelNativeAd(), context)
				.onLeftApplication(null);
		assertTrue(noContext.getFiredPixels().isEmpty());
		assertTrue(events.isEmpty());
	}

	@Test
	public void withoutHostListenerNothingIsReportedOrKept() {
		AdColonyNativeAdView ad = zoneAd("z4");
		// With a null host, the "true" mute setting is not applied and no view is kept in
		// nativeAdView, whether or not settings are given.
		adapter.requestNativeAd(null, context, new AdMarvelNativeAd(), "z4", "true", null);
		adapter.requestNativeAd(null, context, new AdMarvelNativeAd(), "z4", null, null);
		assertNull(adapter.nativeAdView);
		assertFalse(ad.isMuted());
	}
}
