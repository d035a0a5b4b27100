/*
 * Plays one VAST video ad inside a FrameLayout and reports its progress to tracking URLs and, when
 * the parser supplies verification scripts, to an Open Measurement session. playVastVideoAd starts
 * that session the first time, builds a fresh video view and plays it. The prepared callback adds
 * the skip and mute buttons and starts a 250 ms poller. Once playback passes 500 ms, the poller
 * fires impressions and starts a 500 ms timer that drives the skip countdown and the quartile and
 * progress trackers. Completion, skip and error each tear down the child views and notify
 * whichever listeners are set, while focus changes and onPauseAd/onResumeAd pause playback and
 * rebuild it at the saved position.
 */
package com.elmelia.ads.chocolate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iab.omid.library.chocolateplatform.adsession.AdEvents;
import com.iab.omid.library.chocolateplatform.adsession.AdSession;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionConfiguration;
import com.iab.omid.library.chocolateplatform.adsession.AdSessionContext;
import com.iab.omid.library.chocolateplatform.adsession.Owner;
import com.iab.omid.library.chocolateplatform.adsession.Partner;
import com.iab.omid.library.chocolateplatform.adsession.video.PlayerState;
import com.iab.omid.library.chocolateplatform.adsession.video.Position;
import com.iab.omid.library.chocolateplatform.adsession.video.VastProperties;
import com.iab.omid.library.chocolateplatform.adsession.video.VideoEvents;
import com.elmelia.ads.lw.mraid.VDOBrowserActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives click, completion, error and prepared callbacks from the video view, which addVideoView
 * registers this object for, and volume callbacks from the content observer created in the
 * constructor.
 */
class PrerollAdView extends FrameLayout implements AbstractVideoAdsView.AbstractVideoViewClickListener,
		AbstractVideoAdsView.AbstractVideoViewCompletionListener, AbstractVideoAdsView.AbstractVideoViewErrorListener,
		AbstractVideoAdsView.AbstractVideoViewPreparedListener, VolumeChangeListener {

	/**
	 * Only touched in onCompletion, where it is stopped and released.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Set only by startOmSession; finishAdSession clears it and videoEvents, but leaves adEvents
	 * in place.
	 */
	private AdSession adSession;
	private VideoEvents videoEvents;
	private TextView skipButton;
	private AdEvents adEvents;
	private VolumeContentObserver volumeObserver;
	/**
	 * Device volume divided by 15 and rounded to one decimal; for example, level 7 gives 0.4666
	 * and then 0.5. It is sent with the OM start and volume-change events.
	 */
	private double adVolume;
	private AbstractVideoAdsView videoView;

	private PrerollAdListener prerollListener;
	private FullScreenAdListener adCallback;

	private VASTXmlParser vastParser;

	/**
	 * videoStarted limits startOmSession to the first play; paused is set on focus loss and read
	 * on focus gain; clickTracked allows one round of click trackers per focus period.
	 */
	private boolean videoStarted, paused, clickTracked;
	/**
	 * Milliseconds saved by onPauseAd and used by onResumeAd as the seek target; it stays 0 until
	 * the first pause.
	 */
	private long currentPosition;
	/**
	 * skipTimer drives the countdown and quartiles; progressTimer is the poller that waits for
	 * playback to begin. cancelTimers nulls both, which lets them be created again.
	 */
	private Timer skipTimer;
	private Timer progressTimer;

	private ProgressListener progressListener;

	/**
	 * Once-only guards, so that the start, quartile and impression trackers fire at most once per
	 * view even though the timers tick repeatedly.
	 */
	private boolean impressionFired;
	private boolean skipped, errored;
	private boolean startFired;
	private boolean firstQuartileFired;

	private boolean midpointFired;

	private boolean thirdQuartileFired;


	private NativeAdView nativeAdView;
	private NativeAdListener nativeAdListener;

	/**
	 * Set once by onCompletion; after that, focus changes and onResumeAd no longer touch playback.
	 */
	private boolean completed;
	/**
	 * placement must be non-null, because equals is called on it straight away.
	 */
	public PrerollAdView(Context context, VASTXmlParser vastParser, String placement) {
		super(context);
		if (placement.equals("inview")) {
			// For "inview", uses the 300x250 dp medium-rectangle frame; other placements are full
			// width, wrap their height and are centred.
			setLayoutParams(createMediumRectParams());
		} else {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			setLayoutParams(layoutParams);
		}

		this.placement = placement;
		this.vastParser = vastParser;

		ChocolateLogger.i(TAG, "VASTPlayer constructed");

		// new Handler() binds the observer to the calling thread's Looper, so the constructor has
		// to run on a Looper thread such as the UI thread.
		volumeObserver = new VolumeContentObserver(this.getContext(), new Handler(), this);
		// Registered on the application context so it is tied to the app, not the view; cleanup
		// and loss of focus unregister it.
		this.getContext().getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		// This field is always null at this point in the constructor, so these callbacks cannot
		// run from here; set the listener first through setProgressListener.
		if (progressListener != null) {
			progressListener.onProgress(vastParser.getPriority());
			progressListener.onProgress(vastParser.getPrice());
		}

		// In-view and rewarded placements are not skippable; others default to a 7 second skip offset
		if (placement.equals("inview") || placement.equals("rewardvideo")) {
			// With no offset, onPrepared's isEmpty check never creates a skip button.
			vastParser.setSkipOffset(null);
		} else if (TextUtils.isEmpty(vastParser.getSkipOffset())) {
			vastParser.setSkipOffset("00:00:07");
		}
	}

	/**
	 * Decides whether an OM session is started at all; with no verification resources, every OM
	 * call in this class is skipped, because videoEvents and adSession stay null.
	 */
	private boolean hasVerifications() {
		return vastParser != null && vastParser.getVerificationScriptResources().size() > 0;
	}

	/**
	 * Builds a native OM session from the bundled OM script and the parser's verification
	 * resources, then signals loaded with a skip offset of 0, autoplay true and a standalone
	 * position. Any exception is only logged; playback goes on, and fireEventTrackers sends OM
	 * events only when both videoEvents and adSession ended up set.
	 */
	private void startOmSession() {
		if (!hasVerifications()) {
			return;
		}
		try {
			final Partner partner = Partner.createPartner("Chocolateplatform", "2.8.11");
			String omSdkJs = LVDOAdUtil.getStringFromAssets(getContext(), "om/omsdk_v1.js");
			final AdSessionContext context = AdSessionContext.createNativeAdSessionContext(partner, omSdkJs, vastParser.getVerificationScriptResources(), "");
			
			AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
					Owner.NATIVE, Owner.NATIVE, false);
			this.adSession = AdSession.createAdSession(adSessionConfiguration, context);

			adEvents = AdEvents.createAdEvents(adSession);
			videoEvents = VideoEvents.createVideoEvents(adSession);

			adSession.start();
			final VastProperties vastProperties = VastProperties.createVastPropertiesForSkippableVideo(
					0f, true, Position.STANDALONE);

			videoEvents.loaded(vastProperties);
			ChocolateLogger.i(TAG, "startOMSession success");
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "startOMSession failed", e);
		}
	}

	/**
	 * Converts the 300x250 dp size to pixels by multiplying by the display density; for example, a
	 * density of 2 gives 600x500 px, truncated to int.
	 */
	private RelativeLayout.LayoutParams createMediumRectParams() {
		final float density = getResources().getDisplayMetrics().density;
		final float width = LVDOAdSize.MEDIUM_RECT_300_250.getWidth() * density;
		final float height = LVDOAdSize.MEDIUM_RECT_300_250.getHeight() * density;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		return lp;
	}

	/**
	 * Runs only from the skip button's click listener, which is set once the countdown reaches
	 * zero. Code 12 (close) has no OM case, so only its URLs fire; code 13 also reports skipped to
	 * OM. The timers are cancelled first so that no later tick updates the removed button.
	 */
	private void skipAd() {
		cancelTimers();
		skipped = true;
		fireEventTrackers(12, "close");
		fireEventTrackers(13, "skip");
		if (skipButton != null) {
			this.removeView(skipButton);
		}
		if (videoView != null && videoView.isPlaying()) {
			videoView.stop();
		}
		this.removeAllViews();
		if (prerollListener != null) {
			prerollListener.onPrerollAdCompleted(this);
		}
		if (adCallback != null) {
			adCallback.onAdClosed(null);
		}
		if(nativeAdListener != null) {
			nativeAdListener.handleClosed(nativeAdView);
		}
	}

	// Updates the skip button countdown and fires quartile/progress trackers every half second
	private void startSkipTimer(final int vastVideoDuration) {
		// The cast binds before the division, so the duration is whole seconds; for example, 30500
		// ms gives 30. skipAfter is the offset resolved against that duration.
		final int skipAfter = vastParser.offsetToSeconds((int) videoView.getDuration() / 1000, vastParser.getSkipOffset());
		// A duration under one second (0 after truncation) starts neither the start event nor the
		// timer, and a timer that already exists is not replaced.
		if (vastVideoDuration > 0 && skipTimer == null) {
			if (!startFired) {
				startFired = true;
				fireEventTrackers(2, "start");
			}
			skipTimer = new Timer();
			skipTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// While onPauseAd has marked the ad as backgrounded, ticks do nothing, so
						// the countdown and trackers freeze.
						if (backgrounded) {
							return;
						}
						// Whole seconds, truncated; for example, 6900 ms counts as 6.
						final long elapsed = videoView.getPosition() / 1000L;
						LVDOAdUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (skipButton != null) {
										skipButton.bringToFront();
										// With skipAfter 7 and elapsed 3, the button reads "Skip
										// in 4"; from elapsed 7 on, it reads "Skip" and becomes
										// clickable.
										if (elapsed < skipAfter) {
											skipButton.setText(getStringOrDefault(R.string.chocolate_skip_in, "Skip in") + " " + (skipAfter - elapsed));
										} else {
											skipButton.setText(getStringOrDefault(R.string.chocolate_skip, "Skip"));
											skipButton.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													skipAd();
												}
											});

										}
										skipButton.setVisibility(View.VISIBLE);
									}
									// Quartile and progress checks run on the UI thread, so their
									// flags and fireEventTrackers are not touched from the timer
									// thread.
									checkQuartiles(elapsed, vastVideoDuration);
								} catch (Exception e) {
									ChocolateLogger.e(TAG, "skipTimer failed: ", e);
								}
							}
						});

						// Stops one second early because elapsed is truncated; for a 30 s
						// duration, the timers stop once elapsed reaches 29.
						if (elapsed >= vastVideoDuration - 1) {
							cancelTimers();
						}
					} catch (Exception e) {
						ChocolateLogger.e(TAG, "startSkipTimer() failed", e);
					}
				}
			}, 0L, 500L);
		}
	}

	/**
	 * Falls back to the given text if the resource lookup throws.
	 */
	private String getStringOrDefault(int resId, String defaultVal) {
		try {
			return getResources().getString(resId);
		} catch (Throwable th) {
			ChocolateLogger.e(TAG, "", th);
		}
		return defaultVal;
	}

	/**
	 * Thresholds use integer division; for a 30 s duration, they are 7, 15 and 22 seconds. For
	 * durations of 1 to 3 s, the first-quartile threshold is 0 and fires on the first tick.
	 */
	private void checkQuartiles(long currentPosInSeconds, int vastVideoDuration) {
		if (currentPosInSeconds >= (vastVideoDuration / 4) && !firstQuartileFired) {
			ChocolateLogger.i(TAG, "executeQuartileTracker start first q");
			firstQuartileFired = true;
			fireEventTrackers(3, "First Quartile");
		}

		if (currentPosInSeconds >= (vastVideoDuration / 2) && !midpointFired) {
			ChocolateLogger.i(TAG, "executeQuartileTracker start midpoint");
			midpointFired = true;
			fireEventTrackers(4, "mid point");
		}

		if (currentPosInSeconds >= (vastVideoDuration * 3 / 4) && !thirdQuartileFired) {
			ChocolateLogger.i(TAG, "executeQuartileTracker start third q");
			thirdQuartileFired = true;
			fireEventTrackers(5, "Third Quartile");
		}

		fireProgressTrackers(currentPosInSeconds, vastVideoDuration);
	}

	void setPrerollAdListener(PrerollAdListener prerollAdListener) {
		this.prerollListener = prerollAdListener;
	}

	void setAdCallback(FullScreenAdListener adCallback) {
		this.adCallback = adCallback;
	}

	void setNativeAdListener(NativeAdListener nativeAdListener) {
		this.nativeAdListener = nativeAdListener;
	}

	/**
	 * Each call builds a new video view, so callers that replay must remove the old one first, as
	 * onResumeAd does. Seeking happens only for a positive position, before play.
	 */
	void playVastVideoAd(long position) {
		if (!videoStarted) {
			startOmSession();
		}
		videoStarted = true;
		addVideoView(vastParser.getMediaFileUrl());
		if (position > 0) {
			videoView.seekTo(position);
		}
		videoView.play();
		ChocolateLogger.i(TAG, "  VASTPlayer playVastVideoAd position: " + position);
	}

	private String placement;

	/**
	 * Creates the video view, adds it centred at full width, registers this object as all four of
	 * its listeners and, when a session exists, registers the view with OM.
	 */
	private void addVideoView(String videoUrl) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView = AbstractVideoAdsView.create(getContext());
		videoView.getView().setLayoutParams(layoutParams);
		videoView.setVideoUrl(videoUrl);
		this.addView(videoView.getView());
		videoView.setClickListener(this);
		videoView.setPreparedListener(this);
		videoView.setCompletionListener(this);
		videoView.setErrorListener(this);

		if (adSession != null) {
			adSession.registerAdView(videoView.getView());
			ChocolateLogger.i(TAG, "adSession.registerAdView");
		}
	}

	/**
	 * Set this before construction-time callbacks are expected; the constructor reads this field
	 * only while it is still unset.
	 */
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Does nothing to playback once the ad was skipped. Focus loss pauses, fires pause and stops
	 * the volume observer while the ad is neither completed nor errored. Focus gain undoes this
	 * only if a focus loss set paused.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		ChocolateLogger.i(TAG, "onWindowFocusChanged hasWindowFocus: " + hasWindowFocus);
		super.onWindowFocusChanged(hasWindowFocus);

		if (!skipped) {
			if (hasWindowFocus) {
				if (videoView != null && paused && !completed && !errored) {
					ChocolateLogger.i(TAG, " Resume currentPosition : " + currentPosition);
					paused = false;
					if (!videoView.isPlaying()) {
						videoView.play();
						videoView.getView().requestFocus();
					}
					if (volumeObserver != null) {
						this.getContext().getApplicationContext().getContentResolver()
								.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
					}
					fireEventTrackers(10, "resume");
				}
			} else {
				if (videoView != null && !completed && !errored) {
					ChocolateLogger.i(TAG, "Pause currentPosition : " + videoView.getPosition());
					paused = true;
					// The pause trackers fire on every qualifying focus loss, whether or not the
					// video was playing.
					fireEventTrackers(9, "pause");
					if (videoView.isPlaying()) {
						try {
							videoView.pause();
						} catch (Throwable th) {
							ChocolateLogger.e(TAG, "", th);
						}
					}
					if (volumeObserver != null) {
						// Kept, so the next focus gain registers it again.
						this.getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
					}
				}
			}
		} else {
			ChocolateLogger.i(TAG, "Video has been skipped...");
		}

		if (hasWindowFocus) {
			// Focus coming back, for example after the click-through activity closes, lets the
			// next click fire the click trackers again.
			clickTracked = false;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ChocolateLogger.i(TAG, " onAttachedToWindow");

	}

	/**
	 * Detaching from the window releases the timers, the OM session, the observer and the player
	 * through cleanup.
	 */
	@Override
	protected void onDetachedFromWindow() {
		ChocolateLogger.i(TAG, " onDetachedFromWindow");
		super.onDetachedFromWindow();
		cleanup();
	}

	/**
	 * Reached from both detach and onCompletion, so it can run twice; cancelTimers and
	 * finishAdSession null their fields, so the second pass skips them. Timers are cancelled
	 * before the view is stopped so that no tick reads a stopped player.
	 */
	void cleanup() {
		cancelTimers();
		finishAdSession();
		if (volumeObserver != null) {
			try {
				this.getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
			} catch (Throwable th) {
				ChocolateLogger.e(TAG, "cleanup()", th);
			}
		}
		if (videoView != null) {
			try {
				videoView.stop();
			} catch (Throwable th) {
				ChocolateLogger.e(TAG, "cleanup()", th);
			}
		}
	}

	/**
	 * After this call, fireEventTrackers skips OM, because videoEvents and adSession are both
	 * null.
	 */
	private void finishAdSession() {
		try {
			if (adSession != null) {
				adSession.finish();
				adSession = null;
				videoEvents = null;
			}
		} catch (Throwable th) {
			ChocolateLogger.e(TAG, "cleanup adSession.finish", th);
		}
	}

	/**
	 * Also called from the skip timer's own thread; Timer.cancel is allowed from inside a running
	 * task.
	 */
	private void cancelTimers() {
		try {
			if (skipTimer != null) {
				skipTimer.cancel();
				skipTimer = null;
			}
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
		} catch (Throwable th) {
			ChocolateLogger.e(TAG, "", th);
		}
	}

	/**
	 * Guarded by impressionFired, so a second poller after a rebuild does not fire it again. Each
	 * impression URL gets a GET, OM receives start with the duration in seconds and then
	 * impressionOccurred, and onAdShown is called even when the parser is null.
	 */
	private void fireImpressions() {
		ChocolateLogger.i(TAG, "Start calling impression tracker");
		if (!impressionFired) {
			impressionFired = true;
			if (vastParser != null) {
				String[] impressionUrls = vastParser.getImpressions();
				if (impressionUrls != null) {
					ChocolateLogger.i(TAG, "list size: " + impressionUrls.length);
					for (String url : impressionUrls) {
						LVDOAdUtil.executeHttpGet(url, "chocolate", null);
					}
				}
				try {
					if (videoEvents != null) {
						// Duration is passed in seconds together with the last rounded volume.
						videoEvents.start(videoView.getDuration() / 1000f, (float) adVolume);
						ChocolateLogger.i(TAG, "videoEvents.start  adVolume: " + adVolume + " duration: " + videoView.getDuration());
					}
				} catch (Throwable th) {
					ChocolateLogger.e(TAG, "executeImpressionTracker videoEvents.start", th);
				}
				try {
					if (adEvents != null) {
						adEvents.impressionOccurred();
					}
				} catch (Exception e) {
					ChocolateLogger.e(TAG, "executeImpressionTracker adEvents.impressionOccurred", e);
				}
			}
			if (adCallback != null) {
				adCallback.onAdShown(null);
			}
		}
	}

	/**
	 * Starts at -1 so that a progress offset resolving to second 0 can still fire.
	 */
	private long lastProgressSecond = -1;

	/**
	 * Called on every skip-timer tick. For a progress offset resolving to 10 s, the first tick
	 * with elapsed 10 fires it; the next tick, still at 10, is skipped because lastProgressSecond
	 * is already 10.
	 */
	private void fireProgressTrackers(long currentPosInSeconds, final int vastVideoDuration) {
		if (vastParser != null) {
			for (Tracking progress : vastParser.getTrackingEvents()) {
				// 14 marks a progress tracker with its own offset
				if (progress.getEvent() == 14) {
					// Exact equality on whole seconds relies on the 500 ms tick hitting each
					// second; a second the tick sees again requests nothing again.
					if (currentPosInSeconds != lastProgressSecond
							&& currentPosInSeconds == vastParser.offsetToSeconds(vastVideoDuration, progress.getOffset())) {
						ChocolateLogger.i(TAG, "Progress Tracker : " + progress.getUrl());
						TrackingRequest trackingRequest = new TrackingRequest(getContext());
						trackingRequest.fireTrackers(progress.getUrl());
					}
				}
			}
			lastProgressSecond = currentPosInSeconds;
		}
	}

	/**
	 * Sends an event to two sinks. The switch maps codes to OM calls, and codes without a case (2
	 * start, 12 close) send nothing to OM. The parser's URLs for the same code are then requested,
	 * whether or not OM is active. Failures in either part are logged and do not stop the other.
	 */
	private void fireEventTrackers(int eventType, String type) {
		if (videoEvents != null && adSession != null) {
			try {
				switch (eventType) {
					case 3: {
						videoEvents.firstQuartile();
						ChocolateLogger.i(TAG, "videoEvents.firstQuartile");
						break;
					}
					case 4: {
						videoEvents.midpoint();
						ChocolateLogger.i(TAG, "videoEvents.midpoint");
						break;
					}
					case 5: {
						videoEvents.thirdQuartile();
						ChocolateLogger.i(TAG, "videoEvents.thirdQuartile");
						break;
					}
					case 6: {
						videoEvents.complete();
						ChocolateLogger.i(TAG, " videoEvents.complete");
						break;
					}
					case 15: {
						videoEvents.volumeChange((float) adVolume);
						ChocolateLogger.i(TAG, " videoEvents.volumeChange adVolume: " + adVolume);
						break;
					}
					case 9: {
						videoEvents.pause();
						ChocolateLogger.i(TAG, "videoEvents.pause (onPause)");
						break;
					}
					case 13: {
						videoEvents.skipped();
						ChocolateLogger.i(TAG, "videoEvents.skipped");
						break;
					}
					case 10: {
						videoEvents.resume();
						ChocolateLogger.i(TAG, "videoEvents.resume (onResume)");
						break;
					}
					case 11: {
						videoEvents.playerStateChange(PlayerState.FULLSCREEN);
						ChocolateLogger.i(TAG, " videoEvents.playerStateChange fullscreen");
						break;
					}
					case 16: {
						videoEvents.playerStateChange(PlayerState.NORMAL);
						ChocolateLogger.i(TAG, " videoEvents.playerStateChange normal screen");
						break;
					}
				}

			} catch (Throwable th) {
				ChocolateLogger.e(TAG, "executeEventTracker failed", th);
			}
		}

		if (vastParser != null) {
			try {
				List<String> trackingUrls = vastParser.getTrackingUrls(eventType);
				// An event with no URLs is only logged.
				if (trackingUrls.size() == 0) {
					ChocolateLogger.i(TAG, "executeEventTracker. no corresponding event " + type);
				} else {
					String[] trackingUrlArray = new String[trackingUrls.size()];
					trackingUrls.toArray(trackingUrlArray);
					TrackingRequest trackingRequest = new TrackingRequest(getContext());
					trackingRequest.fireTrackers(trackingUrlArray);
					ChocolateLogger.i(TAG, "executeEventTracker. event " + type);
				}
			} catch (Exception e) {
				ChocolateLogger.i(TAG, "executeEventTracker : " + e);
			}
		}
	}

	/**
	 * Fires every click-tracking URL once until clickTracked is reset by focus returning.
	 */
	private void fireClickTrackers() {
		if (!clickTracked) {
			clickTracked = true;
			ChocolateLogger.i(TAG, "Start calling click tracker");
			if (vastParser != null) {
				List<String> clickTrackers = vastParser.getClickTrackingUrls();
				String[] clickArray = new String[clickTrackers.size()];
				clickTrackers.toArray(clickArray);
				final TrackingRequest trackingRequest = new TrackingRequest(getContext());
				trackingRequest.fireTrackers(clickArray);
			}
		}
	}


	/**
	 * Recomputes the rounded volume the same way as onPrepared, then reports it through code 15.
	 */
	@Override
	public void onVolumeChange(int volume) {
		adVolume = roundVolume(volume / 15.0F);
		fireEventTrackers(15, "volumeChanged");
	}

	@Override
	public void onPrepared(int volume) {
		adVolume = roundVolume(volume / 15.0F);
		ChocolateLogger.i(TAG, "onPrepared adVolume: " + adVolume);
	}

	/**
	 * BigDecimal.valueOf uses the double's decimal text, so half-up rounding acts on the digits
	 * shown; for example, 0.45 becomes 0.5 and 0.44 becomes 0.4.
	 */
	private double roundVolume(double volume) {
		return BigDecimal.valueOf(volume)
				.setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * Runs on every prepare, including after an onResumeAd rebuild. The skip button is created
	 * only once and only when an offset exists, while the mute button is rebuilt each time. Each
	 * call starts a new poller.
	 */
	@Override
	public void onPrepared() {
		if (!TextUtils.isEmpty(vastParser.getSkipOffset()) && skipButton == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			skipButton = (TextView) inflater.inflate(R.layout.choc_skip_button, null, false);

			skipButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
			this.addView(skipButton);

			if (adSession != null) {
				// Registered as a friendly obstruction so that the overlaid buttons do not count
				// against OM viewability.
				adSession.addFriendlyObstruction(skipButton);
			}
		}
		addMuteButton();
		ChocolateLogger.i(TAG, " mAdVideoView onPrepared()  playing: " + videoView.isPlaying() + "  curr pos: " + videoView.getPosition());
		startPlaybackPoller();
	}

	// Waits until playback has passed half a second, then fires impressions and starts the skip timer
	private void startPlaybackPoller() {
		// The field is reassigned on each prepare; cancelTimers only reaches the most recent
		// poller.
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked every 250 ms; the first tick after playback passes 499 ms cancels the
				// poller from inside its own task and hands the rest to the UI thread.
				if (videoView != null && videoView.getPosition() > 499L) {
					try {
						if (progressTimer != null) {
							progressTimer.cancel();
						}
					} catch (Exception e) {
						ChocolateLogger.w(TAG, "", e);
					}
					LVDOAdUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fireImpressions();
							if (prerollListener != null) {
								prerollListener.onPrerollAdShown(PrerollAdView.this);
							}
							if (skipButton != null) {
								skipButton.bringToFront();
							}
							final int vastVideoDuration = (int) videoView.getDuration() / 1000;
							ChocolateLogger.i(TAG, "Video ad playing? " + videoView.isPlaying() + "  curr pos: " + videoView.getPosition());
							// Has no effect while a skip timer from an earlier prepare still
							// exists.
							startSkipTimer(vastVideoDuration);
						}
					});
				}
			}
		}, 0, 250);
	}

	/**
	 * Clicks do nothing unless the click-through URL starts with http. Otherwise, trackers and
	 * listeners fire first, and then the in-app browser activity opens; in test mode, a fixed URL
	 * is passed instead of the parser's.
	 */
	@Override
	public void onClick(View v) {
		if (!LVDOAdUtil.startsWithHttp(vastParser.getClickThroughUrl())) {
			return;
		}
		fireClickTrackers();
		if (prerollListener != null) {
			prerollListener.onPrerollAdClicked(this);
		}
		if (adCallback != null) {
			adCallback.onAdClicked(null);
		}
		if (nativeAdView != null && nativeAdListener != null) {
			nativeAdListener.handleClicked(nativeAdView);
		}
		try {
			ChocolateLogger.i(TAG, "LVDOConstants.URL_EXTRA: " + vastParser.getClickThroughUrl());
			Intent intent = new Intent(getContext(), VDOBrowserActivity.class);
			if(Chocolate.isTestModeEnabled()) {
				intent.putExtra("extra_url", "https://foxnews.com/");
			} else {
				intent.putExtra("extra_url", "" + vastParser.getClickThroughUrl());
			}
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ChocolateLogger.e(TAG, "BrowserActivity must be define in Manifest file" + e);
			// If the browser activity is not declared, the URL is handed to any app that handles
			// ACTION_VIEW.
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vastParser.getClickThroughUrl())));
		}
	}

	/**
	 * The completion trackers and session finish run only once; view removal, listener calls and
	 * cleanup run on every call. onAdClosed and handleClosed come last, after cleanup.
	 */
	@Override
	public void onCompletion() {
		ChocolateLogger.i(TAG, " onCompletion...");
		try {
			if (!completed) {
				completed = true;
				fireEventTrackers(6, "complete");
				finishAdSession();

			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onCompletion.1: " + e);
		}
		try {
			if (skipButton != null) {
				this.removeView(skipButton);
			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onCompletion.2: " + e);
		}
		try {
			this.removeAllViews();
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onCompletion.3: " + e);
		}
		try {
			if (prerollListener != null) {
				prerollListener.onPrerollAdCompleted(this);
			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onCompletion.4: " + e);
		}

		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception e) {
				ChocolateLogger.w(TAG, "onCompletion.5: " + e);
			}
		}
		cleanup();
		if (adCallback != null) {
			adCallback.onAdClosed(null);
		}
		if (nativeAdListener != null) {
			nativeAdListener.handleClosed(nativeAdView);
		}
	}

	/**
	 * Marks the ad as errored, which stops focus handling and onResumeAd from restarting it.
	 * Unlike completion and skip, it does not notify the native listener and does not finish the
	 * OM session here. Returning true reports the error as handled.
	 */
	@Override
	public boolean onError(Exception error) {
		ChocolateLogger.e(TAG, "Playback failed for Ad: error..");
		cancelTimers();
		errored = true;
		try {
			if (videoView != null) {
				videoView.stop();
			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onError.1: " + e);
		}
		try {
			this.removeAllViews();
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onError.2: " + e);
		}
		try {
			if (prerollListener != null) {
				prerollListener.onPrerollAdShownError(this);
			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onError.3: " + e);
		}
		try {
			if (adCallback != null) {
				adCallback.onAdFailed(null, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
			}
		} catch (Exception e) {
			ChocolateLogger.w(TAG, "onError.4: " + e);
		}
		return true;
	}


	private static final String TAG = "VASTPlayer";

	void setNativeAdView(NativeAdView nativeAd) {
		nativeAdView = nativeAd;
	}

	/**
	 * Returns the position saved by the last onPauseAd, not the live player position.
	 */
	long getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Pauses the player directly, without the pause trackers that focus loss fires.
	 */
	void pauseActiveVideo() {
		if (videoView != null && videoView.isPlaying()) {
			ChocolateLogger.i(TAG, " pauseActiveVideo");
			videoView.pause();
		}
	}

	/**
	 * Resumes the player directly, without the resume trackers that focus gain fires.
	 */
	void resumeActiveVideo() {
		if (videoView != null && !videoView.isPlaying()) {
			ChocolateLogger.i(TAG, " resumeActiveVideo");
			videoView.play();
		}
	}

	boolean isVideoPlaying() {
		return videoView != null && videoView.isPlaying();
	}

	// -10 means no orientation has been recorded yet
	private int lastOrientation = -10;

	/**
	 * The icon resource doubles as the mute state: the volume-off icon means muted.
	 */
	private int muteIconRes = R.drawable.choc_volume_up_large_white_18dp;
	private ImageView muteButton;

	/**
	 * Called from every prepare. The first button starts muted only for in-view ads; later
	 * rebuilds reapply whichever state the icon holds.
	 */
	private void addMuteButton() {
		// A rebuilt player gets a new button in place of the old one, and keeps the mute state.
		boolean first = muteButton == null;
		if (!first) {
			this.removeView(muteButton);
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		muteButton = (ImageView) inflater.inflate(R.layout.choc_mute_button, null, false);
		muteButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
		this.addView(muteButton);

		if (adSession != null) {
			adSession.addFriendlyObstruction(muteButton);
		}

		muteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping while the volume-up icon shows mutes the video; otherwise it unmutes it.
				applyMuteState(muteIconRes == R.drawable.choc_volume_up_large_white_18dp);
			}
		});

		// In-view ads start muted
		applyMuteState(first ? placement.equals("inview") : muteIconRes == R.drawable.choc_volume_off_large_white_18dp);
	}

	/**
	 * Needs both videoView and muteButton set, so it is only valid after addVideoView and
	 * addMuteButton have run.
	 */
	private void applyMuteState(boolean muteEnabled) {
		if (muteEnabled) {
			videoView.mute();
			muteIconRes = R.drawable.choc_volume_off_large_white_18dp;
		} else {
			videoView.unmute();
			muteIconRes = R.drawable.choc_volume_up_large_white_18dp;
		}
		muteButton.setImageResource(muteIconRes);
	}

	/**
	 * Rebuilds the player at the position saved by onPauseAd. When muted, mute is applied again
	 * 100 ms later, on top of the reapplication that addMuteButton performs on the next prepare.
	 */
	void onResumeAd() {
		ChocolateLogger.i(TAG, " onResume currentPosition: " + currentPosition + " " + videoView + " hasVideoStarted: " + videoStarted);
		// An ad that was skipped, completed or failed is not played again.
		if (!videoStarted || skipped || completed || errored) {
			// The early return leaves backgrounded unchanged; only the path that rebuilds or
			// attempts to rebuild clears it.
			return;
		}
		try {
			if (videoView != null) {
				this.removeView(videoView.getView());
				playVastVideoAd(currentPosition);
				if (muteIconRes == R.drawable.choc_volume_off_large_white_18dp) {
					LVDOAdUtil.postDelayed(new Runnable() {
						@Override
						public void run() {
							applyMuteState(true);
						}
					}, 100);
					ChocolateLogger.i(TAG, " onResume currentPosition: " + currentPosition + " Should be muted");
				} else {
					ChocolateLogger.i(TAG, " onResume currentPosition: " + currentPosition + " Should not be muted");

				}
			}
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "onResume", e);
		}
		backgrounded = false;
	}

	/**
	 * Saves the playback position and sets backgrounded so that skip-timer ticks stop. It does not
	 * pause the player.
	 */
	void onPauseAd() {
		ChocolateLogger.i(TAG, " onPause currentPosition: " + currentPosition + " " + videoView + " hasVideoStarted: " + videoStarted);
		if (videoView != null) {
			try {
				currentPosition = videoView.getPosition();
			} catch (Exception e) {
				ChocolateLogger.e(TAG, "onPause", e);
			}
		}
		backgrounded = true;
	}

	private boolean backgrounded;

	private boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Reports OM player-state changes only while a session is active and only for placements other
	 * than in-view. The first layout records the orientation without firing an event. A later
	 * switch to portrait fires normal (16); any other orientation fires fullscreen (11).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		try {
			if (videoEvents == null) {
				return;
			}
			if (placement.equals("inview")) {
				return;
			}
			int orientation = getContext().getResources().getConfiguration().orientation;
			if (lastOrientation != orientation) {
				if (lastOrientation != -10) {
					if (isPortrait()) {
						fireEventTrackers(16, "normalScreen");
					} else {
						fireEventTrackers(11, "fullscreen");
					}
				}
				lastOrientation = getContext().getResources().getConfiguration().orientation;
			}
		} catch (Throwable e) {
			ChocolateLogger.e(TAG, "onLayout", e);
		}
	}
}
