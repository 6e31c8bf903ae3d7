// Stand-in for ExoPlayer 1 (r1.5) ExoPlayerImpl for this app: no decoding; it keeps what it is asked and reports states, tracks and video size through its Looper.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * prepare goes PREPARING, then BUFFERING with the renderers' tracks known (the formats their sources know, or those
 * set by setMediaTracks), then READY after the video renderer reported its size. While READY and playing, the
 * position follows the clock, and a known duration ends playback (ENDED). Events queued before a later prepare,
 * stop or release are dropped.
 */
public final class ExoPlayerImpl implements ExoPlayer {
    private static ExoPlayerImpl lastInstance;

    private final Handler eventHandler;
    private final int rendererCount;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private final List<List<MediaFormat>> rendererTracks = new ArrayList<>();
    private final Runnable endOfMedia = this::onEndOfMedia;

    private TrackRenderer[] renderers;
    private List<MediaFormat> mediaFormats;
    private long mediaDurationMs = UNKNOWN_TIME;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long positionClockMs;
    private int generation;
    private boolean released;

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        Looper looper = Looper.myLooper();
        this.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.rendererCount = rendererCount;
        this.selectedTracks = new int[rendererCount];
        for (int i = 0; i < rendererCount; i++)
            rendererTracks.add(Collections.<MediaFormat>emptyList());
        lastInstance = this;
    }

    // ---- stand-in only: what a test reads or pretends the media holds ----

    /** The player built last, or null. */
    public static ExoPlayerImpl getLastInstance() {
        return lastInstance;
    }

    /** The renderers given to the last prepare, or null. */
    public TrackRenderer[] getRenderers() {
        return renderers == null ? null : renderers.clone();
    }

    /**
     * Sets the formats the media holds, in place of what the sources know, and its duration (UNKNOWN_TIME for live
     * streams). Once prepared, the renderers' tracks change at once.
     */
    public void setMediaTracks(long durationMs, MediaFormat... formats) {
        mediaFormats = Arrays.asList(formats);
        mediaDurationMs = durationMs;
        if (renderers != null && playbackState >= STATE_BUFFERING) {
            updateTracks();
            reportVideoFormat();
            scheduleEndOfMedia();
        }
    }

    // ---- ExoPlayer ----

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (renderers.length != rendererCount)
            throw new IllegalArgumentException(renderers.length + " renderers for a player of " + rendererCount);
        generation++;
        eventHandler.removeCallbacks(endOfMedia);
        this.renderers = renderers.clone();
        positionClockMs = SystemClock.elapsedRealtime();
        playbackState = STATE_PREPARING;
        notifyState();
        post(() -> {
            updateTracks();
            playbackState = STATE_BUFFERING;
            notifyState();
            reportVideoFormat();
            post(this::enterReady);
        });
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return rendererTracks.get(rendererIndex).size();
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return rendererTracks.get(rendererIndex).get(trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        commitPosition();
        this.playWhenReady = playWhenReady;
        scheduleEndOfMedia();
        notifyState();
        post(() -> {
            for (Listener listener : listeners)
                listener.onPlayWhenReadyCommitted();
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** A seek once tracks are known goes back to BUFFERING, then READY. */
    @Override
    public void seekTo(long positionMs) {
        commitPosition();
        this.positionMs = mediaDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mediaDurationMs);
        if (playbackState < STATE_BUFFERING)
            return;
        eventHandler.removeCallbacks(endOfMedia);
        playbackState = STATE_BUFFERING;
        notifyState();
        post(this::enterReady);
    }

    @Override
    public void stop() {
        generation++;
        eventHandler.removeCallbacks(endOfMedia);
        commitPosition();
        if (playbackState == STATE_IDLE)
            return;
        playbackState = STATE_IDLE;
        notifyState();
    }

    @Override
    public void release() {
        commitPosition();
        released = true;
        generation++;
        eventHandler.removeCallbacks(endOfMedia);
        playbackState = STATE_IDLE;
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        eventHandler.post(() -> {
            if (!released)
                deliver(target, messageType, message);
        });
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        deliver(target, messageType, message);
    }

    @Override
    public long getDuration() {
        return renderers == null ? UNKNOWN_TIME : mediaDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying())
            return positionMs;
        long position = positionMs + SystemClock.elapsedRealtime() - positionClockMs;
        return mediaDurationMs == UNKNOWN_TIME ? position : Math.min(position, mediaDurationMs);
    }

    // ---- internals ----

    // No renderer here fails a message.
    private static void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void commitPosition() {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
    }

    /** Runs r on the event Looper unless a later prepare, stop or release came first. */
    private void post(final Runnable r) {
        final int postedGeneration = generation;
        eventHandler.post(() -> {
            if (postedGeneration == generation && !released)
                r.run();
        });
    }

    private void notifyState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        post(() -> {
            for (Listener listener : listeners)
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
        });
    }

    private void updateTracks() {
        for (int i = 0; i < renderers.length; i++) {
            TrackRenderer renderer = renderers[i];
            List<MediaFormat> formats = mediaFormats;
            if (formats == null)
                formats = renderer instanceof SampleSourceTrackRenderer
                        ? ((SampleSourceTrackRenderer) renderer).getSourceFormats()
                        : Collections.<MediaFormat>emptyList();
            rendererTracks.set(i, renderer.selectTracks(formats));
        }
    }

    /** The first renderer that plays video reports the size of its selected track. */
    private void reportVideoFormat() {
        for (int i = 0; i < renderers.length; i++) {
            if (!(renderers[i] instanceof MediaCodecVideoTrackRenderer))
                continue;
            int track = selectedTracks[i];
            if (track >= 0 && track < rendererTracks.get(i).size())
                ((MediaCodecVideoTrackRenderer) renderers[i]).reportVideoFormat(rendererTracks.get(i).get(track));
            return;
        }
    }

    private void enterReady() {
        if (playbackState != STATE_BUFFERING)
            return;
        commitPosition();
        playbackState = STATE_READY;
        scheduleEndOfMedia();
        notifyState();
    }

    private void scheduleEndOfMedia() {
        eventHandler.removeCallbacks(endOfMedia);
        if (isPlaying() && mediaDurationMs != UNKNOWN_TIME)
            eventHandler.postDelayed(endOfMedia, Math.max(0, mediaDurationMs - getCurrentPosition()));
    }

    private void onEndOfMedia() {
        if (!isPlaying() || released)
            return;
        positionMs = mediaDurationMs;
        positionClockMs = SystemClock.elapsedRealtime();
        playbackState = STATE_ENDED;
        notifyState();
    }
}
