package com.elmelia.ads.chocolate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A FullScreenAd shows a full screen ad (interstitial or rewarded).
 */
class FullScreenAd {


  private FullScreenAdListener listener;
  private Activity activity;
  private VASTXmlParser vastData;
  private boolean loaded;

  private boolean rewarded;
  /**
   * Creates a full screen ad shown from the given activity.
   *
   * @param activity
   * @param isRewarded
   */
  FullScreenAd(Activity activity, boolean isRewarded) {
    this.activity = activity;
    this.rewarded = isRewarded;
  }

  /**
   * Returns whether this ad has been loaded.
   *
   * @return true if this ad has been loaded; otherwise false.
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Lets the fullscreen ad start using this data to render a VAST ad.
   *
   * @param parser
   */
  void setVastData(VASTXmlParser parser) {
    vastData = parser;
    loaded = true;
    // listener must be set before this call, or it throws NullPointerException.
    listener.notifyLoaded(this);
  }

  /**
   * This is where your object will send event notifications.
   *
   * @param listener
   */
    void setListener(FullScreenAdListener listener) {
    this.listener = listener;
  }

  /**
   * Shows this fullscreen ad.
   */
  public void show() {
    // show() does nothing until setVastData has supplied data.
    if (vastData != null) {
      showVastAd();
    }
  }

  /**
   * Launches ChocolateAdActivity to show a fullscreen VAST creative.
   *
   */

  private void showVastAd() {
    {
      try {
        ChocolateLogger.d("ChocFullScreen", "showVastAd() isReady: " + isLoaded());
        if (isLoaded()) {
          ChocolateLogger.i("ChocFullScreen", "Interstitial Ad is ready to show...");
          //register receiver before launch Chocolate ad activity

          LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.elmelia.ads.lw.CHOCOLATE_BROADCAST"));


          Intent intent = new Intent(activity, ChocolateAdActivity.class);
          // A VPAID ad passes only its vastXml as the extra, while a plain VAST ad passes the
          // whole parser; "extra_is_vpaid" tells the activity which one it got.
          if (vastData.isVpaid) {
            intent.putExtra("extra_vast_data", vastData.vastXml);
            intent.putExtra("extra_is_vpaid", true);
          } else {
            intent.putExtra("extra_vast_data", vastData);
            intent.putExtra("extra_is_vpaid", false);
          }
          intent.putExtra("extra_ad_reward", rewarded);
          activity.startActivity(intent);

          //Disable the transition animation
          activity.overridePendingTransition(0, 0);
        } else {
          ChocolateLogger.i("ChocFullScreen", "Interstitial Ad is not ready to show...");
        }
      } catch (ActivityNotFoundException ex) {
        ChocolateLogger.e("ChocFullScreen", "ActivityNotFoundException : " + ex);
      }
    }
  }

  /**
   * Stops receiving events for this ad.
   */
  public void close() {
    unregisterReceiver();
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      if (activity != null) {
        ChocolateLogger.d("ChocFullScreen", "onReceive ");
        // Broadcasts are forwarded to the UI thread so listener callbacks always run there.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            String event = intent.getStringExtra("ChocolateLocalBroadcastMessage");

            ChocolateLogger.i("ChocFullScreen", "Interstitial Ad message..." + event);

            callEvent(event);

            // "Close" and "Fail" end the ad's life, so the receiver is dropped after the listener
            // has been told; any later broadcast for this ad is not delivered.
            if (event.equals("Close") || event
                    .equals("Fail")) {

              unregisterReceiver();
            }
          }
        });
      } else {

        ChocolateLogger.d("ChocFullScreen", "Context is null");
      }

    }

    private void callEvent(String event) {
      ChocolateLogger.d("ChocFullScreen", "callEvent() " + event);
      if (listener != null) {
        int eventCode;

        // Broadcast strings map to codes 0 (Load), 1 (Click), 2 (Close) and 3 (Fail); any other
        // string gives -1 and is ignored by the second switch.
        switch (event) {

          case "Fail":
            eventCode = 3;
            break;

          case "Load":
            eventCode = 0;
            break;

          case "Click":
            eventCode = 1;
            break;

          case "Close":
            eventCode = 2;
            break;

          default:
            eventCode = -1;
        }

        switch (eventCode) {

          case 0:
            listener.notifyShown(FullScreenAd.this);
            break;

          case 1:
            listener.notifyClicked(FullScreenAd.this);
            break;

          case 2:
            listener.notifyDismissed(FullScreenAd.this);
            break;

          case 3:
            listener.notifyError(FullScreenAd.this, LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
            break;

          default:
            break;
        }
      }
    }
  };


  /**
   * Unregisters the receiver. Called from close() and on closing events ('Close' and 'Fail').
   */
  private void unregisterReceiver() {
    ChocolateLogger.d("ChocFullScreen", "unregisterReceiver()");
    if (receiver != null && activity != null) {
      try {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
      } catch (Exception ex) {
        ChocolateLogger.e("ChocFullScreen", "IllegalArgumentException : " + ex);
        receiver = null;
      }
    }
  }

}
