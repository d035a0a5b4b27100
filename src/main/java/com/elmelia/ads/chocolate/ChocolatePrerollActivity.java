package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Loads and shows a preroll full screen for InternalPrerollAd's full-width, auto-height request
 * (intent extra "extra_chocolate_ad_request"). Its events go back as the local broadcast
 * "com.elmelia.ads.lw.CHOCOLATE_BROADCAST", message Load (shown), Click, Close (completed), Fail
 * or ShownError.
 */
public class ChocolatePrerollActivity extends Activity {

    private PreRollVideoAd prerollAd;
    /** Set once Close, Fail or ShownError has been sent: the ad's life is over. */
    private boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        // The ad view is created first so that onResume, onPause and onDestroy always find it
        // without a null check.
        prerollAd = new PreRollVideoAd(this);
        layout.addView(prerollAd);
        setContentView(layout);

        // This is null when the extra is missing; the cast accepts null and the value goes on to
        // loadAd.
        LVDOAdRequest adRequest = (LVDOAdRequest) getIntent().getSerializableExtra("extra_chocolate_ad_request");
        // The mediated preroll size: the full-width size that launched this activity would launch
        // it again.
        prerollAd.loadAd(adRequest, LVDOAdSize.PREROLL_320_480, new PrerollAdListener() {
            @Override
            public void onPrerollAdLoaded(View adView) {
                // The ad is shown as soon as it loads. Load is sent later, from onPrerollAdShown.
                prerollAd.showAd();
            }

            @Override
            public void onPrerollAdFailed(View adView, LVDOConstants.LVDOErrorCode errorCode) {
                end("Fail");
            }

            @Override
            public void onPrerollAdShown(View adView) {
                // Load and Click are not endings, so they use sendMessage and the ad keeps
                // playing.
                ChocolateAdActivity.sendMessage(ChocolatePrerollActivity.this, "Load");
            }

            @Override
            public void onPrerollAdShownError(View adView) {
                end("ShownError");
            }

            @Override
            public void onPrerollAdClicked(View adView) {
                ChocolateAdActivity.sendMessage(ChocolatePrerollActivity.this, "Click");
            }

            @Override
            public void onPrerollAdCompleted(View adView) {
                end("Close");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        prerollAd.resume();
    }

    @Override
    protected void onPause() {
        prerollAd.pause();
        super.onPause();
    }

    /**
     * Leaving the ad any other way (Back) closes it too, so the app always hears of its end.
     */
    @Override
    protected void onDestroy() {
        // end comes first and does nothing if the ad already ended. The ad is released only after
        // that.
        end("Close");
        prerollAd.destroy();
        super.onDestroy();
    }

    /**
     * At most one of Close, Fail or ShownError is sent per activity.
     */
    private void end(String message) {
        if (!ended) {
            ended = true;
            ChocolateAdActivity.sendMessage(this, message);
            finish();
        }
    }
}
