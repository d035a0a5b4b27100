package com.elmelia.ads.chocolate;

import android.content.Context;
import android.view.View;

/**
 * A video player for ads: the view it shows, its playback calls and the listeners it reports to.
 */
abstract class AbstractVideoAdsView {

    /**
     * Each listener type is held in one field below. Calling the matching setter again replaces
     * the listener.
     */
    interface AbstractVideoViewClickListener {
        void onClick(View v);
    }

    interface AbstractVideoViewCompletionListener {
        void onCompletion();
    }

    interface AbstractVideoViewErrorListener {
        /**
         * @return true if the error was handled.
         */
        boolean onError(Exception error);
    }

    interface AbstractVideoViewPreparedListener {
        void onPrepared();
    }

    /**
     * Each field is null until its setter is called.
     */
    protected AbstractVideoViewClickListener clickListener;
    protected AbstractVideoViewCompletionListener completionListener;
    protected AbstractVideoViewErrorListener errorListener;
    protected AbstractVideoViewPreparedListener preparedListener;

    /** The implementation builds its player view from the context. */
    AbstractVideoAdsView(Context context) {
    }

    /**
     * This is the only implementation handed out. Callers work with the abstract type alone.
     */
    static AbstractVideoAdsView create(Context context) {
        return new VideoAdsViewImpl(context);
    }

    void setClickListener(AbstractVideoViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setCompletionListener(AbstractVideoViewCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    void setErrorListener(AbstractVideoViewErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    void setPreparedListener(AbstractVideoViewPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public abstract View getView();

    public abstract void play();

    public abstract void seekTo(long position);

    public abstract void pause();

    public abstract void stop();

    /** In milliseconds. */
    public abstract long getDuration();

    /** In milliseconds. */
    public abstract long getPosition();

    public abstract void setVideoUrl(String vidUrl);

    public abstract boolean isPlaying();

    public abstract void mute();

    public abstract void unmute();
}
