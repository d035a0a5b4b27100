package com.elmelia.ads.chocolate;

/**
 * Told of the music-stream volume by VolumeContentObserver.
 */
interface VolumeChangeListener {
    /** The volume level after a change. */
    void onVolumeChange(int volume);

    /** The volume level when the observer starts. */
    void onPrepared(int volume);
}
