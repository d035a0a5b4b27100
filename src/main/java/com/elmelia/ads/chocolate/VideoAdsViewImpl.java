/*
 * Plays an ad video in an Android VideoView and forwards its completion, error, prepared and click
 * events to the listener fields held by AbstractVideoAdsView. Playback calls map directly onto the
 * VideoView, and the video URL is replaced by a proxy URL before it is set. Muting acts on the
 * device music stream: from Android M onward it uses the system mute and unmute adjustments, and
 * on older versions mute saves the current volume so unmute can restore it.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.VideoView;

class VideoAdsViewImpl extends AbstractVideoAdsView
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener {

    private VideoView videoView;
    /**
     * 999 marks "no volume saved yet", so on older versions unmute changes nothing until mute has
     * run once.
     */
    private float previousVolume = 999f;

    public VideoAdsViewImpl(Context context) {
        super(context);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void play() {
        videoView.start();
    }

    @Override
    public void seekTo(long position) {
        // The narrowing cast wraps positions above Integer.MAX_VALUE milliseconds.
        videoView.seekTo((int)position);
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void stop() {
        videoView.stopPlayback();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public long getPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void setVideoUrl(String vidUrl) {
        // The proxy for this context rewrites the URL, and the result is parsed into the Uri the
        // VideoView plays.
        videoView.setVideoURI(Uri.parse(LVDOAdUtil.getProxy(videoView.getContext()).getProxyUrl(vidUrl)));
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener fields come from the base class and must be set before the VideoView
        // reports events.
        completionListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The MediaPlayer what and extra codes are not passed on; a true result tells the
        // VideoView that the error was handled.
        return errorListener.onError(new Exception("Some Video Exception"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparedListener.onPrepared();
    }

    @Override
    public void onClick(View v) {
        clickListener.onClick(v);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void mute() {
        try {
            AudioManager am = (AudioManager) videoView.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                // The stream volume is saved before muting so unmute can put it back.
                previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            }
        } catch (Throwable t) {
            // Any failure, including a missing audio service, is logged instead of being thrown to
            // the caller.
            ChocolateLogger.e("VideoAdsViewImpl", "mute failed: " + t);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void unmute() {
        try {
            AudioManager am = (AudioManager) videoView.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                // Volume is restored only after an earlier mute has saved it.
                if (previousVolume != 999f) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)previousVolume, 0);
                }
            }

        } catch (Throwable t) {
            ChocolateLogger.e("VideoAdsViewImpl", "unmute failed: " + t);
        }
    }
}
