// Stand-in for the AdMarvel host's native image (not served by any registry).
package com.admarvel.android.ads.nativeads;

import android.graphics.drawable.Drawable;

public class AdMarvelNativeImage {

	private Drawable drawable;

	public void setDrawableResource(Drawable drawable) {
		this.drawable = drawable;
	}
}
