/*
 * Forwards events from an AdColony native ad view to an AdMarvel adapter listener, and logs each
 * step through the adapter. The constructor that is used fixes the mode: native mode turns the
 * filled view into properties on a weakly held AdMarvelNativeAd, and the other mode wraps the view
 * in a vertical LinearLayout. Most callbacks forward an event only when the listener is non-null;
 * otherwise they just log that no listener was found. After a successful native fill, the view is
 * stored on the adapter's nativeAdView field.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyNativeAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.admarvel.android.ads.nativeads.AdMarvelNativeVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InternalAdColonyNativeAdListener extends
		AdColonyNativeAdViewListener {

	/**
	 * May be null, so every forwarding callback checks it first and falls back to logging through
	 * the adapter.
	 */
	private final AdMarvelAdapterListener adMarvelAdapterListener;
	/**
	 * True only when the native-ad constructor was used; onRequestFilled uses it to choose between
	 * parsing into the native ad and wrapping the view in a layout.
	 */
	private final boolean mIsNativeAdRequest;
	private final AdMarvelAdColonyAdapter mAdcolonyAdapter;
	/**
	 * Set only by the native-ad constructor and null in the other mode. If the referenced ad has
	 * been garbage collected, parsing returns false and the fill is reported as failed with code
	 * 205.
	 */
	private WeakReference<AdMarvelNativeAd> mAdmarvelNativeAdReference;
	/**
	 * Set only by the non-native constructor; it is read only in onLeftApplication to fire the
	 * "open" pixel.
	 */
	private WeakReference<AdMarvelAd> mAdmarvelAdReference;
	/**
	 * Used to build the wrapping LinearLayout, the AdMarvelNativeVideoView, and the pixel call.
	 */
	private Context mContext;

	/**
	 * Native-ad mode: mAdmarvelAdReference stays null, so onLeftApplication fires no pixel for
	 * these requests.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelAdColonyAdapter adcolonyAdapter, AdMarvelNativeAd nativeAd,
			Context context) {
		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.mIsNativeAdRequest = true;
		this.mAdcolonyAdapter = adcolonyAdapter;
		this.mAdmarvelNativeAdReference = new WeakReference<AdMarvelNativeAd>(
				nativeAd);
		this.mContext = context;

	}

	/**
	 * Non-native mode: mAdmarvelNativeAdReference stays null, and a filled ad reaches the listener
	 * as a layout through onReceiveAd.
	 */
	public InternalAdColonyNativeAdListener(
			AdMarvelAdapterListener adMarvelAdapterListener,
			AdMarvelAdColonyAdapter adcolonyAdapter, Context context,
			AdMarvelAd admarvelAd) {
		this.adMarvelAdapterListener = adMarvelAdapterListener;
		this.mIsNativeAdRequest = false;
		this.mAdcolonyAdapter = adcolonyAdapter;
		this.mContext = context;
		this.mAdmarvelAdReference = new WeakReference<AdMarvelAd>(admarvelAd);
	}

	@Override
	public void onClicked(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			// The listener gets an empty string rather than a click URL.
			adMarvelAdapterListener.onClickAd("");
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter
						.logFromAdapter("Adcolony instafeed ad clicked.", "l2");
			}
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter
					.logFromAdapter(
							"Adcolony instafeed ad clicked - No listener Found.",
							"l2");
		}
	}

	@Override
	public void onClosed(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"Adcolony instafeed ad closed.", "l2");
			}
			adMarvelAdapterListener.onClose();
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"Adcolony instafeed ad closed - no listener found.", "l2");
		}
	}

	/**
	 * In-app purchase events are ignored and nothing is forwarded.
	 */
	@Override
	public void onIAPEvent(AdColonyNativeAdView ad, String productId, int engagementType) {
	}

	@Override
	public void onLeftApplication(AdColonyNativeAdView ad) {
		if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"Adcolony : onLeftApplication is receive.d", "l2");
		}
		// This callback does not check the listener; it fires the pixel only when the AdMarvelAd
		// is still reachable and a context exists.
		if (mAdmarvelAdReference != null && mAdmarvelAdReference.get() != null
				&& mContext != null) {
			mAdmarvelAdReference.get().firePixelOfCustomAdEvents("open",
					mContext, null);
		}
	}

	@Override
	public void onNativeVideoFinished(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"AdColony instafeed video finsihed.", "l2");
			}
			adMarvelAdapterListener
					.onAdMarvelVideoEvent(
							AdMarvelUtils.AdMarvelVideoEvents.COMPLETE, null);
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"AdColony instafeed video finsihed - no listener found.",
					"l2");
		}
	}

	@Override
	public void onNativeVideoStarted(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"AdColony instafeed video started.", "l2");
			}
			adMarvelAdapterListener.onAdMarvelVideoEvent(
					AdMarvelUtils.AdMarvelVideoEvents.START, null);
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter
					.logFromAdapter(
							"AdColony instafeed video started - no listener found.",
							"l2");
		}
	}

	@Override
	public void onOpened(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"Adcolony instafeed ad opened ", "l2");
			}
			adMarvelAdapterListener.onExpand();
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"Adcolony instafeed ad opened - no listener found.", "l2");
		}
	}

	@Override
	public void onRequestFilled(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"Adcolony instafeed ad received.", "l2");
			}

			// The adapter's mute and volume settings are applied before the view is handed on.
			if (mAdcolonyAdapter != null) {
				// Only a case-insensitive "true" mutes the view, so "TRUE" mutes but "1" or "yes"
				// leaves the SDK default.
				if (mAdcolonyAdapter.muted != null
						&& "true".equalsIgnoreCase(mAdcolonyAdapter.muted)) {
					ad.setMuted(true);
				}

				// The volume string is parsed as a double and narrowed to float, so "0.5" becomes
				// 0.5f. A value such as "loud" throws, the exception is swallowed, and the volume
				// stays unchanged.
				if (mAdcolonyAdapter.volume != null && mAdcolonyAdapter.volume.length() > 0) {
					try {
						ad.setVolume((float) Double
								.parseDouble(mAdcolonyAdapter.volume));
					} catch (Exception ignore) {

					}
				}
			}
			// Non-native mode: the ad view goes first in a vertical wrap-content container.
			if (!mIsNativeAdRequest) {
				LinearLayout container = new LinearLayout(mContext);
				container.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				container.setOrientation(LinearLayout.VERTICAL);
				container.addView(ad);
				// The engagement button is added below the ad only when engagement is enabled and
				// the button exists.
				if (ad.isEngagementEnabled()) {
					if (ad.getEngagementButton() != null) {
						container.addView(ad.getEngagementButton());
					}
				}

				adMarvelAdapterListener.onReceiveAd(container);
			} else {
				// In native mode success is reported only if parsing fills the native ad; otherwise
				// the request fails as unfilled.
				if (updateAndParseNativeAd(ad)) {
					adMarvelAdapterListener
							.onReceiveNativeAd(mAdmarvelNativeAdReference
									.get());
					if (mAdcolonyAdapter != null) {
						// The view is kept on the adapter only after success, so nativeAdView is never
						// set for a failed parse.
						mAdcolonyAdapter.nativeAdView = ad;
					}
				} else {
					// Code 205 is the same one onRequestNotFilled sends, so the listener cannot
					// tell a parse failure from a no-fill.
					adMarvelAdapterListener.onFailedToReceiveAd(205,
							AdMarvelUtils.getErrorReason(205));
				}
			}
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter
					.logFromAdapter(
							"Adcolony instafeed ad received - no listener found.",
							"l2");
		}
	}

	@Override
	public void onRequestNotFilled(AdColonyZone zone) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"Failed to receive Adcolony instafeed ad.", "l2");
			}
			// The zone is not inspected; every no-fill is reported with code 205.
			adMarvelAdapterListener.onFailedToReceiveAd(205,
					AdMarvelUtils.getErrorReason(205));
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter
					.logFromAdapter(
							"Failed to receive Adcolony instafeed ad - no listener found.",
							"l2");
		}
	}

	/**
	 * Muting maps to onAudioStop, and unmuting maps to onAudioStart.
	 */
	public void onMuted(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"AdColony instafeed ad muted.", "l2");
			}
			adMarvelAdapterListener.onAudioStop();
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"AdColony instafeed ad muted - no listener found.", "l2");
		}
	}

	public void onUnmuted(AdColonyNativeAdView ad) {
		if (adMarvelAdapterListener != null) {
			if (mAdcolonyAdapter != null) {
				mAdcolonyAdapter.logFromAdapter(
						"AdColony instafeed ad onUnmuted.", "l2");
			}
			adMarvelAdapterListener.onAudioStart();
		} else if (mAdcolonyAdapter != null) {
			mAdcolonyAdapter.logFromAdapter(
					"AdColony instafeed ad onUnmuted - no listener found.",
					"l2");
		}
	}

	/**
	 * Builds a property map and hands it to the native ad, returning true. It returns false when
	 * the native-ad reference is missing or collected, when the view is null, or when any
	 * exception escapes the outer try.
	 */
	private boolean updateAndParseNativeAd(AdColonyNativeAdView videoView) {
		try {
			final HashMap<String, Object> nativeAdProperties = new HashMap<String, Object>();

			// These early checks return before any wrapper objects are created.
			if (mAdmarvelNativeAdReference == null) {
				return false;
			}
			if (mAdmarvelNativeAdReference.get() == null) {
				return false;
			}

			if (videoView == null) {
				return false;
			}

			// The nativeVideoView entry is added to the map on every successful path. The entries
			// after it are added only when their source data is present.
			AdMarvelNativeVideoView nativeVideoView = new AdMarvelNativeVideoView(
					mContext, mAdmarvelNativeAdReference.get());
			nativeVideoView.setNativeVideoView(videoView);
			nativeAdProperties.put("nativeVideoView", nativeVideoView);
			// Empty or null titles and descriptions leave their keys out of the map instead of
			// storing an empty value.
			if (videoView.getTitle() != null
					&& videoView.getTitle().length() > 0) {
				nativeAdProperties.put("displayName", videoView.getTitle());
			}
			if (videoView.getDescription() != null
					&& videoView.getDescription().length() > 0) {
				nativeAdProperties.put("shortMessage", videoView.getDescription());
			}
			// An icon entry is created only when the icon view has a drawable.
			if (videoView.getIcon() != null
					&& videoView.getIcon().getDrawable() != null) {
				AdMarvelNativeImage nativeImage = new AdMarvelNativeImage();
				nativeImage.setDrawableResource(videoView.getIcon()
						.getDrawable());
				nativeAdProperties.put("icon", nativeImage);
			}

			// The advertiser name goes into a nested "metadatas" map under "appPublisherName" with
			// type "string". A failure here is caught locally, so parsing continues without
			// metadata.
			if (videoView.getAdvertiserName() != null
					&& videoView.getAdvertiserName().length() > 0) {
				try {
					AdMarvelNativeMetadata adMarvelNativeMetadata = new AdMarvelNativeMetadata();
					adMarvelNativeMetadata.setType("string");
					adMarvelNativeMetadata.setValue(videoView.getAdvertiserName());
					Map<String, AdMarvelNativeMetadata> metadataMap = new HashMap<String, AdMarvelNativeMetadata>();
					metadataMap.put("appPublisherName",
							adMarvelNativeMetadata);
					nativeAdProperties.put("metadatas", metadataMap);
				} catch (Exception ex) {
					ex.printStackTrace();

				}
			}

			// A CTA is added only when engagement is enabled and a button exists; an exception
			// while building it silently drops the CTA.
			if (videoView.isEngagementEnabled()) {
				if (videoView.getEngagementButton() != null) {
					try {
						AdMarvelNativeCta cta = new AdMarvelNativeCta();
						cta.setCtaButton(videoView.getEngagementButton());
						nativeAdProperties.put("cta", cta);
					} catch (Exception ignore) {

					}
				}
			}

			// The native ad is updated once with the complete map. An exception from this call
			// reaches the outer catch and makes the method return false.
			mAdmarvelNativeAdReference.get().updateNativeAdFromAdapter(
					nativeAdProperties);
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}
}
