// Stand-in for the AdColony SDK's native ad view (not served by any registry): a plain view that
// carries the ad's texts, icon and engagement button, and keeps its mute and volume settings.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdColonyNativeAdView extends FrameLayout {

	private final String title;
	private final String description;
	private final ImageView icon;
	private final String advertiserName;
	private final View engagementButton;
	private boolean muted;
	private float volume = 1f;

	/** An ad with engagement enabled when it has an engagement button. */
	public AdColonyNativeAdView(Context context, String title, String description, Drawable icon,
			String advertiserName, View engagementButton) {
		super(context);
		this.title = title;
		this.description = description;
		this.icon = new ImageView(context);
		this.icon.setImageDrawable(icon);
		this.advertiserName = advertiserName;
		this.engagementButton = engagementButton;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public ImageView getIcon() {
		return icon;
	}

	public String getAdvertiserName() {
		return advertiserName;
	}

	public boolean isEngagementEnabled() {
		return engagementButton != null;
	}

	public View getEngagementButton() {
		return engagementButton;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public float getVolume() {
		return volume;
	}
}
