// Stand-in for the AdMarvel host's native ad (not served by any registry): keeps the property map
// that an adapter fills it from.
package com.admarvel.android.ads.nativeads;

import java.util.Map;

public class AdMarvelNativeAd {

	private Map<String, Object> nativeAdProperties;

	public void updateNativeAdFromAdapter(Map<String, Object> nativeAdProperties) {
		this.nativeAdProperties = nativeAdProperties;
	}

	public Map<String, Object> getNativeAdProperties() {
		return nativeAdProperties;
	}
}
