// Stand-in for the AdMarvel host's native video view (not served by any registry): a plain
// container holding the ad network's video view.
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdMarvelNativeVideoView extends FrameLayout {

	public AdMarvelNativeVideoView(Context context, AdMarvelNativeAd nativeAd) {
		super(context);
	}

	public void setNativeVideoView(View videoView) {
		addView(videoView);
	}
}
