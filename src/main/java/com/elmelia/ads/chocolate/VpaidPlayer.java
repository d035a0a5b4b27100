/*
 * Shows a VPAID ad in a WebView inside a black, full-size FrameLayout and reports its lifecycle to
 * an AdStateListener. Callers set the VAST XML, the mute and skip options and the listeners, then
 * call createWebView, which starts a 9-second start timeout and loads the player page. The page
 * reads the XML and reports events through the JsInterface bridge. onAdStarted marks the session
 * in progress and adds the controls; completion, error, cancel or the timeout end the ad through
 * notifyStateChanged, which reports at most one end state. Detaching the view destroys the
 * WebView.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmelia.ads.chocolate.VpaidConstants.AdState;

class VpaidPlayer extends FrameLayout {

    interface AdStateListener {
        void onVPAIDAdStateChanged(AdState state);
    }

    private WebView webView;

    private String vastXml;

    private boolean muted;
    private ImageView muteButton;
    private TextView skipButton;

    private boolean skippable;

    private CountDownTimer skipTimer;
    private CountDownTimer startTimeoutTimer;

    /**
     * Set by the first end state reported; later end events and a late onAdStarted are ignored.
     */
    private boolean finished;
    private AdStateListener listener;
    private View.OnClickListener clickListener;

    /**
     * When set, destroy also clears the WebView's history and cache.
     */
    private boolean clearOnDestroy;

    private JsInterface jsBridge = new JsInterface();
    private AdState adState = AdState.ad_session_not_started;
    /**
     * The icon doubles as the mute state: the volume-up icon means sound is on, and a click on the
     * mute button toggles from it.
     */
    private int muteIconRes = R.drawable.choc_volume_up_large_white_18dp;

    public VpaidPlayer(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.BLACK);
    }

    VpaidConstants.AdState getAdState() {return this.adState;}

    void play() {
        // Does nothing until createWebView has run.
        if (webView != null) webView.loadUrl("javascript:play()");
    }

    void pause() {
        if (webView != null) {
            ChocolateLogger.i("VPAIDPlayer", "pause()");
            try {
                webView.loadUrl("javascript:pause()");
            } catch (Throwable t) {
                ChocolateLogger.e("VPAIDPlayer", "pause", t);
            }
        }
    }

    void setMuted(boolean muted) {
        this.muted = muted;
    }

    void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    void setVastXml(String vastXml) {this.vastXml = vastXml;}

    /**
     * Must be called before createWebView, because the click listener is handed to the WebView
     * client there.
     */
    void setListeners(AdStateListener l, View.OnClickListener clickListener) {
        this.listener = l;
        this.clickListener = clickListener;
    }

    void setClearOnDestroy(boolean clearOnDestroy) {this.clearOnDestroy = clearOnDestroy;}

    void createWebView() {
        webView = new WebView(getContext());
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addView(webView);
        // The timeout starts before the page loads, so load time counts toward the 9 seconds.
        startAdTimeout();
        VpaidWebViewSetup.setupWebView(webView, clickListener);
        // The page reaches the JsInterface methods under the name AndroidInterface.
        webView.addJavascriptInterface(jsBridge, "AndroidInterface");
    }

    void resume() {
        if (adState != null) {
            // Only a session in progress is restarted; before the start or after an end state this
            // does nothing, and webView exists because the session started through createWebView.
            if (adState == AdState.ad_session_in_progress) {
                try {
                    webView.loadUrl("javascript:play()");
                } catch (Throwable t) {
                    ChocolateLogger.i("VPAIDPlayer", "resume", t);
                }
            }
        }
    }

    /**
     * The check and set of finished happen inside this synchronized method, so only the first end
     * state is reported. Example: if the timeout reports error and the page then calls
     * onAdCompleted, only error reaches the listener.
     */
    private synchronized void notifyStateChanged(final AdState state) {
        if (!finished) {
            finished = true;
            ChocolateLogger.i("VPAIDPlayer", "ad finished.  state: " + state.name());
            cancelTimers();
            adState = state;
            // The listener is called through runOnUiThread, and any exception it throws is logged
            // rather than propagated.
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        try {
                            listener.onVPAIDAdStateChanged(state);
                        } catch (Throwable t) {
                            ChocolateLogger.e("VPAIDPlayer",
                                    "onVPAIDAdStateChanged failed. state: " + state, t);
                        }
                    }
                }
            });
        }
    }

    private void cancelTimers() {
        if (startTimeoutTimer != null) startTimeoutTimer.cancel();
        if (skipTimer != null) skipTimer.cancel();
    }


    /**
     * Cancels the timers, if requested clears the WebView history and cache, and destroys the
     * WebView, which ends the ad page.
     */
    void destroy() {
        // If createWebView never ran, the null webView throws inside this try and the failure is
        // only logged.
        try {
            cancelTimers();
            if (clearOnDestroy) {
                webView.clearHistory();
                webView.clearCache(true);
            }
            webView.destroy();
        } catch (Throwable t) {
            ChocolateLogger.i("VPAIDPlayer", "destroy failed", t);
        }
    }

    private void createMuteButton() {
        muteButton =
                (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.choc_mute_button, null,
                        false);
        muteButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        addView(muteButton);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the volume-up icon showing, sound is on, so a click mutes; otherwise it
                // unmutes.
                applyMute(muteIconRes == R.drawable.choc_volume_up_large_white_18dp);
            }
        });
        // The initial state comes from setMuted, read when the ad starts.
        applyMute(muted);
        muteButton.bringToFront();
    }

    private void applyMute(boolean mute) {
        if (mute) {
            webView.loadUrl("javascript:mute()");
            muteIconRes = R.drawable.choc_volume_off_large_white_18dp;
        } else {
            webView.loadUrl("javascript:unMute()");
            muteIconRes = R.drawable.choc_volume_up_large_white_18dp;
        }
        muteButton.setImageResource(muteIconRes);
    }

    private void createSkipButton() {
        if (!skippable) return;
        skipButton = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.choc_skip_button, null, false);
        skipButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        addView(skipButton);
        skipButton.bringToFront();
        // Counts down 8 seconds in 500 ms ticks. Example: 7400 ms left gives (int) 7400 / 1000 =
        // 7, shown as "Skip in 7"; below 1000 ms the quotient is 0 and the text goes blank.
        skipTimer = new CountDownTimer(8000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipButton.setVisibility(View.VISIBLE);
                int seconds = (int) millisUntilFinished / 1000;
                if (seconds == 0) skipButton.setText("         ");
                else skipButton.setText(getStringOrDefault(R.string.chocolate_skip_in, "Skip in") +
                        " " + seconds);
            }

            @Override
            public void onFinish() {
                // The button gets a click listener only when the countdown ends, and a click
                // cancels the ad through the same path as a cancel from the page.
                skipButton.setText(getStringOrDefault(R.string.chocolate_skip, "Skip"));
                skipButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jsBridge.onAdCancelled();
                    }
                });
            }
        };
        skipTimer.start();
    }

    private String getStringOrDefault(int id, String defaultVal) {
        try {
            // If the resource lookup fails, the English default is returned.
            return getResources().getString(id);
        } catch (Throwable t) {
            ChocolateLogger.e("VPAIDPlayer", "", t);
            return defaultVal;
        }
    }

    private void startAdTimeout() {
        // Nine seconds without onAdStarted cancelling this timer ends the ad with an error.
        startTimeoutTimer = new CountDownTimer(9000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                ChocolateLogger.i("VPAIDPlayer", "VPAIDPlayer took too long for ad to " +
                        "start playing; error");
                notifyStateChanged(AdState.error);
            }
        };
        startTimeoutTimer.start();
    }

    private void setupControls() {
        createMuteButton();
        createSkipButton();
    }

    /**
     * A player taken out of its window is done: its timers stop and its WebView is destroyed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed here, so a detached player cannot be shown again.
        destroy();
    }

    class JsInterface {
        @JavascriptInterface
        public void onAdStarted() {
            // An ad that already ended (the start timeout, an error) does not start.
            if (finished) return;
            if (startTimeoutTimer != null) startTimeoutTimer.cancel();
            // adState is written from the bridge call rather than from the UI thread.
            adState = AdState.ad_session_in_progress;
            ChocolateLogger.i("VPAIDPlayer", "onAdStarted. adState: " + adState.name());
            LVDOAdUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        try {
                            listener.onVPAIDAdStateChanged(AdState.ad_session_in_progress);
                        } catch (Throwable t) {
                            ChocolateLogger.e("VPAIDPlayer", "onAdStarted failed", t);
                        }
                    }
                    // The controls are built after the listener is notified, using the muted and
                    // skippable values set at this point.
                    setupControls();
                }
            });
        }

        @JavascriptInterface
        public void onAdCompleted() {notifyStateChanged(AdState.completed);}

        @JavascriptInterface
        public void onAdError() {notifyStateChanged(AdState.error);}

        @JavascriptInterface
        public void onAdCancelled() {notifyStateChanged(AdState.cancelled);}

        /**
         * Returns whatever setVastXml stored, or null if it was never called.
         */
        @JavascriptInterface
        public String getVastXML() {return vastXml;}
    }
}
