/*
 * Stand-in for the video cache proxy that the ad SDK's player streams through (no such package is
 * served). It caches nothing: getProxyUrl hands back the source URL, so the player streams
 * straight from it.
 */
package videocache;

import android.content.Context;

public class VideoProxy {
    private final Context context;

    public VideoProxy(Context context) {
        this.context = context;
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
