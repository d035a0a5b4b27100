package com.elmelia.ads.chocolate;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmelia.ads.lw.mraid.VDOBrowserActivity;

/**
 * Keeps the VPAID player page in its WebView: a web page the creative navigates to is its
 * click-through, so the click is reported and the page opens in VDOBrowserActivity.
 */
class VpaidWebViewClient extends WebViewClient {

    private final View.OnClickListener clickListener;

    VpaidWebViewClient(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs that startsWithHttp rejects load in the player WebView as usual.
        if (!LVDOAdUtil.startsWithHttp(url)) {
            return false;
        }
        if (clickListener != null) {
            // The click is reported before the browser opens. A null listener skips only the
            // report.
            clickListener.onClick(view);
        }
        Intent intent = new Intent(view.getContext(), VDOBrowserActivity.class);
        // The key must match the one VDOBrowserActivity reads.
        intent.putExtra("extra_url", url);
        view.getContext().startActivity(intent);
        // Returning true keeps the player WebView on the VPAID page.
        return true;
    }
}
