package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows a full-screen (interstitial or rewarded) ad that FullScreenAd launches: a VAST ad in a
 * PrerollAdView, or a VPAID ad's XML in a VpaidPlayer. Its events go back to FullScreenAd as the
 * local broadcast "com.elmelia.ads.lw.CHOCOLATE_BROADCAST", message Load (shown), Click, Close
 * or Fail.
 */
public class ChocolateAdActivity extends Activity {

    private PrerollAdView prerollAdView;
    private VpaidPlayer vpaidPlayer;
    /**
     * The first onResume sets this. Later resumes continue the video instead of starting it again
     * from 0.
     */
    private boolean started;
    /** Set once Close or Fail has been sent: the ad's life is over. */
    private boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        Intent intent = getIntent();
        // With the extras missing, the ad is treated as a non-rewarded VAST ad.
        boolean rewarded = intent.getBooleanExtra("extra_ad_reward", false);
        if (intent.getBooleanExtra("extra_is_vpaid", false)) {
            vpaidPlayer = new VpaidPlayer(this);
            vpaidPlayer.setListeners(new VpaidPlayer.AdStateListener() {
                @Override
                public void onVPAIDAdStateChanged(VpaidConstants.AdState state) {
                    // The in-progress state means the ad is on screen. The error state ends the ad
                    // as Fail, and any other state ends it as Close.
                    if (state == VpaidConstants.AdState.ad_session_in_progress) {
                        // This uses sendMessage, not end, because the ad keeps running after Load.
                        sendMessage("Load");
                    } else if (state == VpaidConstants.AdState.error) {
                        end("Fail");
                    } else {
                        end("Close");
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage("Click");
                }
            });
            // A rewarded ad is watched to its end.
            vpaidPlayer.setSkippable(!rewarded);
            vpaidPlayer.setMuted(false);
            // For VPAID this key holds XML text. For VAST the same key holds a serialized
            // VASTXmlParser.
            vpaidPlayer.setVastXml(intent.getStringExtra("extra_vast_data"));
            layout.addView(vpaidPlayer);
            vpaidPlayer.createWebView();
        } else {
            VASTXmlParser vastParser = (VASTXmlParser) intent.getSerializableExtra("extra_vast_data");
            prerollAdView = new PrerollAdView(this, vastParser, rewarded ? "rewardvideo" : "interstitial");
            prerollAdView.setAdCallback(new FullScreenAdListener() {
                @Override
                void onAdShown(View view) {
                    sendMessage("Load");
                }

                @Override
                void onAdClicked(View view) {
                    sendMessage("Click");
                }

                @Override
                void onAdClosed(View view) {
                    end("Close");
                }

                @Override
                void onAdFailed(View view, LVDOConstants.LVDOErrorCode errorCode) {
                    end("Fail");
                }
            });
            layout.addView(prerollAdView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prerollAdView != null) {
            if (started) {
                prerollAdView.onResumeAd();
            } else {
                started = true;
                prerollAdView.playVastVideoAd(0);
            }
        } else if (vpaidPlayer != null) {
            vpaidPlayer.resume();
        }
    }

    @Override
    protected void onPause() {
        if (prerollAdView != null) {
            prerollAdView.onPauseAd();
        } else if (vpaidPlayer != null) {
            vpaidPlayer.pause();
        }
        super.onPause();
    }

    /**
     * Leaving the ad any other way (Back) closes it too, so FullScreenAd always hears of its end.
     */
    @Override
    protected void onDestroy() {
        // This does nothing when Close or Fail was already sent, and finish() is then skipped as
        // well.
        end("Close");
        super.onDestroy();
    }

    /**
     * At most one ending message is sent per activity, followed by finish(). Without the flag,
     * onDestroy would send a second Close after a Fail.
     */
    private void end(String message) {
        if (!ended) {
            ended = true;
            sendMessage(message);
            finish();
        }
    }

    private void sendMessage(String message) {
        sendMessage(this, message);
    }

    /** Sends one event of a full-screen ad activity (this one or ChocolatePrerollActivity). */
    static void sendMessage(Context context, String message) {
        // FullScreenAd tells its ads apart from other broadcasts by this action. The extra carries
        // the event name.
        Intent intent = new Intent("com.elmelia.ads.lw.CHOCOLATE_BROADCAST");
        intent.putExtra("ChocolateLocalBroadcastMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
