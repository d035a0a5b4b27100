// Stand-in for the AdColony SDK's native-ad listener (not served by any registry): the events
// the AdColony adapter's listener receives.
package com.adcolony.sdk;

public abstract class AdColonyNativeAdViewListener {

	public abstract void onRequestFilled(AdColonyNativeAdView ad);

	public abstract void onRequestNotFilled(AdColonyZone zone);

	public abstract void onOpened(AdColonyNativeAdView ad);

	public abstract void onClosed(AdColonyNativeAdView ad);

	public abstract void onClicked(AdColonyNativeAdView ad);

	public abstract void onLeftApplication(AdColonyNativeAdView ad);

	public abstract void onIAPEvent(AdColonyNativeAdView ad, String productId, int engagementType);

	public abstract void onNativeVideoStarted(AdColonyNativeAdView ad);

	public abstract void onNativeVideoFinished(AdColonyNativeAdView ad);
}
