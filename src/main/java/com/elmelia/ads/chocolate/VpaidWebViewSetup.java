/*
 * Configures a WebView for the VPAID player page: black background, a client that receives the
 * click listener, a chrome client with a blank video poster, JavaScript on, cross access from file
 * URLs off, no scrollbars. It then loads the player HTML from the app assets. logError and logInfo
 * log under the VPAIDPlayer tag.
 */
package com.elmelia.ads.chocolate;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

class VpaidWebViewSetup {
    static void setupWebView(final WebView webView, final View.OnClickListener clickListener) {
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new VpaidWebViewClient(clickListener));
        webView.setWebChromeClient(new DefaultWebChromeClient());
        // These two settings stop scripts in pages loaded from file URLs from reading other files
        // or content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl("file:android_asset/vpaid_player.html");
    }

    static class DefaultWebChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new ARGB_8888 bitmap starts fully transparent, so the 10x10 poster leaves the
            // black background visible.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    static void logError(String msg, Throwable t) {ChocolateLogger.e("VPAIDPlayer", msg, t);}

    static void logInfo(String msg) {ChocolateLogger.i("VPAIDPlayer", msg);}
}
