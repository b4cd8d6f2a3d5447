package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player view, a renderer that no registry serves: initialising hands
 * back a player that plays nothing and shows the id of the video it was given.
 */
public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Succeeds at once, unlike the library, which first connects to the YouTube service and
        // can fail.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer {
        private boolean fullscreen;
        private OnFullscreenListener fullscreenListener;

        @Override
        public void loadVideo(String videoId) {
            setText(videoId);
        }

        @Override
        public void play() {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen && fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
            this.fullscreen = fullscreen;
        }

        @Override
        public void seekToMillis(int millis) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        /**
         * Drops the listener; no state callbacks ever come.
         */
        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        }
    }
}
