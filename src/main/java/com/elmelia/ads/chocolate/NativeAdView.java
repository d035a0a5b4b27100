/*
 * Hosts one inline video ad, played either as VAST through PrerollAdView or as VPAID through
 * VpaidPlayer. loadAd starts a VastAdFetcher; on success it records whether the ad is VPAID, keeps
 * the parser or the raw XML, and reports progress and the load. Playback starts when the view is
 * attached to a window, and afterwards scroll and focus changes pause or resume it according to
 * how much of the view is on screen. Player callbacks go through the viewListener wrapper, which
 * forwards to the caller's listener and clears adLoaded on failure or close.
 */
package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

class NativeAdView extends RelativeLayout implements ViewTreeObserver.OnScrollChangedListener,
        VpaidPlayer.AdStateListener {

    /**
     * Caller's listener, set by loadAd; the wrapper forwards only when it is non-null.
     */
    private NativeAdListener listener;
    private VpaidPlayer nativeSession;
    private PrerollAdView videoView;
    private VASTXmlParser vastParser;
    /**
     * Set when a parse succeeds and cleared on failure, close and destroyView; it gates
     * scroll-driven pause and resume and whether VAST playback can start.
     */
    private boolean adLoaded;
    private String vastXml;
    /**
     * Chooses which player every attach, pause and resume path acts on.
     */
    private boolean isVpaid;

    /**
     * Keeps the scroll listener registered at most once per attachment; reset on detach.
     */
    private boolean scrollListenerAdded;
    /**
     * Set on the first VAST start so later attaches resume from the current position instead of 0.
     */
    private boolean playbackStarted;
    /**
     * Kept so a detach can cancel a fetch still in progress.
     */
    private VastAdFetcher fetcher;

    /**
     * Handed to PrerollAdView and used for VPAID clicks, so adLoaded is updated before or after
     * the caller hears of each event.
     */
    private NativeAdListener viewListener = new NativeAdListener() {

        @Override
        public void handleLoaded(View view) {
            if (listener != null) {
                listener.handleLoaded(view);
            }
        }

        @Override
        public void handleFailed(View view, LVDOConstants.LVDOErrorCode errorcode) {
            try{
                // Children are removed before forwarding so the failed ad is no longer shown; a
                // throwable here is logged and the failure is still forwarded.
                removeAllViews();
            } catch(Throwable th){
                ChocolateLogger.e("ChocolateNativeAd", "onBannerLoadAdFailed", th);
            }

            if (listener != null) {
                listener.handleFailed(view, errorcode);
            }

            adLoaded = false;
        }

        @Override
        public void handleClicked(View view) {
            if (listener != null) {
                listener.handleClicked(view);
            }
        }

        @Override
        public void handleClosed(View view) {
            if (listener != null) {
                listener.handleClosed(view);
            }

            adLoaded = false;
        }
    };

    public NativeAdView(Activity activity, LVDOAdSize requestedAdSize) {
        super(activity);
        initLayout();
        // Each layout pass tries to register; the flag in registerScrollListener makes only the
        // first pass that finds a root view register.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                registerScrollListener(v);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        ChocolateLogger.d("ChocolateNativeAd", "onWindowFocusChanged..." + hasWindowFocus);
        // Resumes only when the view is shown and more than half of it is visible inside its root
        // view.
        if (hasWindowFocus) {
            View rootView = LVDOAdUtil.getViewParent(this);
            if ((rootView != null) && isShown()
                    && LVDOAdUtil.getViewDisplayPercentage(this, rootView) > 50) {
                ChocolateLogger.d("ChocolateNativeAd", "onWindowFocusChanged more than 50%; should resume");
                resumeActiveVideo();
            }
        } else if (!hasWindowFocus) {
            ChocolateLogger.d("ChocolateNativeAd", "onWindowFocusChanged; lost focus, should pause");
            pauseActiveVideo();
        }

        // The superclass is told after pausing or resuming.
        super.onWindowFocusChanged(hasWindowFocus);
    }


    @Override
    public void onScrollChanged() {
        try {
            // Visibility is measured against the root view; any exception is logged and that
            // scroll event is ignored.
            float per = LVDOAdUtil.getViewDisplayPercentage(this, LVDOAdUtil.getViewParent(this));

            // For example 60% visible resumes and 40% pauses; with no ad loaded nothing is
            // touched.
            if (isShown() && per > 50) {
                if (adLoaded) {
                    resumeActiveVideo();
                }
            } else {
                if (adLoaded) {
                    pauseActiveVideo();
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateNativeAd", "Exception in Scrolling : " + e);
        }
    }

    private void registerScrollListener(View v) {
        if (null != v) {
            // The listener goes on the root view's tree observer, which reports scrolls anywhere
            // in the hierarchy.
            View view = LVDOAdUtil.getViewParent(v);
            if (null != view && !scrollListenerAdded) {
                scrollListenerAdded = true;
                view.getViewTreeObserver().addOnScrollChangedListener(this);
                ChocolateLogger.d("ChocolateNativeAd", "added scroll changed wrappedBannerAdListener");
            }
        }
    }

    private void initLayout() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
    }

    void loadAd(String vastUrl, final NativeAdListener listener, final ProgressListener progressListener) {
        this.listener = listener;

        // Every NativeAdView uses the cache key "inview", so they share one AdCache entry.
        fetcher = new VastAdFetcher(getContext(), "inview", new VastAdFetcher.AdFetchListener() {
            @Override
            public void onAdParsed(VASTXmlParser parser) {

                adLoaded = true;

                // VPAID keeps the XML for VpaidPlayer; VAST keeps the parser for PrerollAdView.
                isVpaid = parser.isVpaid;
                // For VPAID the XML text is stored in vastXml and passed to the player as XML;
                // vastParser is left unset.
                if(isVpaid) {
                    NativeAdView.this.vastXml = parser.vastXml;
                }
                else {
                    vastParser = parser;
                }

                // Priority is reported before price, both through the same callback.
                progressListener.onProgress(parser.getPriority());
                progressListener.onProgress(parser.getPrice());

                // Uses the field, which holds the listener passed to this call, not the wrapper.
                NativeAdView.this.listener.handleLoaded(NativeAdView.this);
            }

            @Override
            public void onError(LVDOConstants.LVDOErrorCode errorcode) {
                NativeAdView.this.listener.handleFailed(NativeAdView.this, errorcode);
            }
        });

        // When testMode is true the bundled test response is requested in place of the given
        // URL.
        fetcher.fetchAd(ChocolateCore.testMode ? "test vast 4" : vastUrl);
    }


    @Override
    protected void onAttachedToWindow() {
        ChocolateLogger.d("ChocolateNativeAd", "onAttachedToWindow (top level) this: " + this);
        super.onAttachedToWindow();

        try {
            // If the view attaches before the fetch finishes, isVpaid and adLoaded are still
            // false, so playVastAd does nothing.
            if (isVpaid) {
                startNativeSession();
            } else {
                playVastAd();
            }
        } catch (Throwable t) {
            ChocolateLogger.e("ChocolateNativeAd",  "onAttachedToWindow (top level) FAILED: " + t);
            if (listener != null) {
                listener.handleFailed(NativeAdView.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ChocolateLogger.d("ChocolateNativeAd", "onDetachedFromWindow");
        super.onDetachedFromWindow();

        // cancel(true) may interrupt the background fetch.
        if(fetcher != null) fetcher.cancel(true);
        // Scrolls stop driving a detached view; the next layout after an attach registers it again.
        View root = LVDOAdUtil.getViewParent(this);
        if (scrollListenerAdded && root != null) {
            root.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        scrollListenerAdded = false;
    }

    private void playVastAd() {

        // First start plays from 0; a later attach with an existing video view restarts from that
        // view's position. Without a loaded ad nothing plays.
        if (adLoaded && !playbackStarted) {
            ChocolateLogger.d("ChocolateNativeAd", "playVASTAd; calling playVastAdFromPosition");
            playbackStarted = true;
            playVastAdFromPosition(0);
        } else if (adLoaded && videoView != null) {
            ChocolateLogger.d("ChocolateNativeAd", "playVASTAd; resuming");
            playVastAdFromPosition(videoView.getCurrentPosition());
        }
    }

    /**
     * A new PrerollAdView is built on every call; the old one's children are cleared, then this
     * view is emptied so only the new player is its child.
     */
    private void playVastAdFromPosition(long position) {

        if (videoView != null) {
            videoView.removeAllViews();
        }

        ChocolateLogger.d("ChocolateNativeAd", "playVastAdFromPosition");

        videoView = new PrerollAdView(getContext(), vastParser, "inview");

        videoView.setNativeAdView(this);
        videoView.setNativeAdListener(viewListener);

        removeAllViews();
        addView(videoView);
        videoView.playVastVideoAd(position);
    }


    @Override
    public void onVPAIDAdStateChanged(VpaidConstants.AdState adState) {
        ChocolateLogger.d("ChocolateNativeAd", "onVPAIDAdStateChanged. adState: " + adState.name());

        // Other states are ignored; any of these three ends the ad as a close.
        switch (adState) {
            case completed:
            case cancelled:
            case error:
                viewListener.handleClosed(this);
                break;
        }
    }

    private void startNativeSession() {
        // A new player is created on each attach.
        nativeSession = new VpaidPlayer(getContext());
        nativeSession.setListeners(NativeAdView.this, new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewListener.handleClicked(NativeAdView.this);
            }
        });
        // Non-skippable and muted settings and the XML are all set before the player is added and
        // its web view created.
        nativeSession.setSkippable(false);
        nativeSession.setMuted(true);
        nativeSession.setClearOnDestroy(false);
        nativeSession.setVastXml(vastXml);
        removeAllViews();
        addView(nativeSession);
        nativeSession.createWebView();
    }

    /**
     * Stops both players and marks the ad unloaded; views and the scroll listener stay in place.
     */
    public void destroyView() {
        ChocolateLogger.d("ChocolateNativeAd", "destroyView");
        adLoaded = false;
        try {
            if (nativeSession != null) {
                nativeSession.destroy();
            }
            if (videoView != null) {
                videoView.cleanup();
            }
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateNativeAd", "destroyView", e);
        }
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * VPAID pauses only while its session is in progress and VAST only while playing, so repeated
     * calls from scrolling are harmless.
     */
    private void pauseActiveVideo() {
        try {
            if (isVpaid) {
                if (nativeSession != null
                        && nativeSession.getAdState() == VpaidConstants.AdState.ad_session_in_progress) {
                    nativeSession.pause();
                }
            } else {
                if (videoView != null) {
                    if (videoView.isVideoPlaying()) {
                        videoView.pauseActiveVideo();
                    }
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateNativeAd", "pauseActiveVideo", e);
        }
    }

    /**
     * VAST resume is sent without a playing check; PrerollAdView handles the state.
     */
    private void resumeActiveVideo() {
        try {
            if (isVpaid) {
                if (nativeSession != null
                        && nativeSession.getAdState() == VpaidConstants.AdState.ad_session_in_progress) {
                    nativeSession.play();
                }
            } else {
                if (videoView != null) {
                    videoView.resumeActiveVideo();
                }
            }
        } catch (Exception e) {
            ChocolateLogger.e("ChocolateNativeAd", "resumeActiveVideo", e);
        }
    }

    /**
     * Host-driven pause with no visibility or state checks; a VPAID session takes precedence since
     * nativeSession is only set for VPAID.
     */
    void pause() {
        if (nativeSession != null) {
            nativeSession.pause();
        } else if (videoView != null) {
            videoView.onPauseAd();
        }
    }

    void resume() {
        if (nativeSession != null) {
            nativeSession.resume();
        } else if (videoView != null) {
            videoView.onResumeAd();
        }
    }

}
