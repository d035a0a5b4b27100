// Stand-in for the AdMarvel host's native call-to-action (not served by any registry).
package com.admarvel.android.ads.nativeads;

import android.view.View;

public class AdMarvelNativeCta {

	private View ctaButton;

	public void setCtaButton(View ctaButton) {
		this.ctaButton = ctaButton;
	}
}
