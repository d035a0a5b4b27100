/*
 * Callback for playback progress, reported as either an int or a float position.
 */
package com.elmelia.ads.chocolate;

interface ProgressListener {
    void onProgress(int position);

    void onProgress(float position);
}
