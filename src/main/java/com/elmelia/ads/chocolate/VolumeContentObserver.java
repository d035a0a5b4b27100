package com.elmelia.ads.chocolate;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Observes the system settings (where volume changes show up) and reports each change of the
 * music-stream volume to its listener; the level at creation goes to onPrepared.
 */
class VolumeContentObserver extends ContentObserver {

    private final AudioManager audioManager;
    private final VolumeChangeListener listener;
    private int previousVolume;

    VolumeContentObserver(Context context, Handler handler, VolumeChangeListener listener) {
        super(handler);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        // Seeded before onPrepared, so that the first onChange reports only a real change from
        // this level.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // listener must be non-null, since it is called before the constructor returns.
        listener.onPrepared(previousVolume);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Settings changes that leave the music volume as it was are not passed on.
        if (volume != previousVolume) {
            previousVolume = volume;
            listener.onVolumeChange(volume);
        }
    }
}
