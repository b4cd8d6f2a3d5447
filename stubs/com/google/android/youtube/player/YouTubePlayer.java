/*
 * Declares a subset of the library player's members; ErrorReason has two values, where the real
 * enum has many more.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player library's player, which no registry serves: the members the
 * app calls, under their real names.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void play();

    void setFullscreen(boolean fullscreen);

    void seekToMillis(int millis);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        NOT_PLAYABLE,
        UNKNOWN
    }
}
