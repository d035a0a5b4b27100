// Stand-in for the AdMarvel host's adapter listener (not served by any registry): what an
// adapter reports to the host.
package com.admarvel.android.ads.internal.mediation;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import java.util.Map;

public interface AdMarvelAdapterListener {

	void onReceiveAd(View adView);

	void onReceiveNativeAd(AdMarvelNativeAd nativeAd);

	void onFailedToReceiveAd(int errorCode, String errorReason);

	void onClickAd(String url);

	void onExpand();

	void onClose();

	void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params);

	void onAudioStart();

	void onAudioStop();
}
