// Stand-in for ExoPlayer 2.10's Player interface for this app: the listener, component and state members it uses.
package com.google.android.exoplayer2;

import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares only the members this app calls, so, unlike ExoPlayer's Player, there is no
 * getVideoComponent here and the video component is reached through SimpleExoPlayer itself, while
 * the state and reason constants keep the library's values.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int TIMELINE_CHANGE_REASON_PREPARED = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    /** Player events; every method does nothing unless overridden. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }

    interface VideoComponent {
        void setVideoSurfaceHolder(SurfaceHolder surfaceHolder);

        void clearVideoSurface();
    }

    interface TextComponent {
        void addTextOutput(TextOutput listener);
    }

    TextComponent getTextComponent();

    void addListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void stop();

    void release();

    int getRendererCount();

    int getRendererType(int index);

    TrackSelectionArray getCurrentTrackSelections();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
