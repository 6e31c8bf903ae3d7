// Stand-in for ExoPlayer 2.10's SimpleExoPlayer for this app: no decoding or rendering; it keeps what it is asked and reports states, tracks and video size to its listeners on the main Looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Calls change the state at once and their events follow through the main Looper: prepare goes to BUFFERING and
 * then to READY, reporting the timeline, the tracks (the media set by setMediaTracks, none by default) and the
 * selected video format's size. While READY and playing, the position follows the clock, and a known duration ends
 * playback (ENDED). Events queued before a later prepare, stop or release are dropped.
 */
public class SimpleExoPlayer implements Player, Player.VideoComponent, Player.TextComponent,
        TrackSelector.InvalidationListener {

    /** @deprecated Use {@link com.google.android.exoplayer2.video.VideoListener}. */
    @Deprecated
    public interface VideoListener extends com.google.android.exoplayer2.video.VideoListener {
    }

    private static SimpleExoPlayer lastInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Renderer[] renderers;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<com.google.android.exoplayer2.video.VideoListener> videoListeners =
            new CopyOnWriteArraySet<>();
    private com.google.android.exoplayer2.video.VideoListener videoListener;
    private final Runnable endOfMedia = this::onEndOfMedia;

    private SurfaceHolder surfaceHolder;
    private MediaSource mediaSource;
    private TrackGroupArray mediaTracks = TrackGroupArray.EMPTY;
    private long mediaDurationMs = C.TIME_UNSET;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long positionClockMs;
    private int generation;
    private boolean released;

    protected SimpleExoPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector,
            LoadControl loadControl) {
        this.renderers = renderersFactory.createRenderers(handler);
        this.trackSelector = trackSelector;
        trackSelector.init(this);
        lastInstance = this;
    }

    // ---- stand-in only: what a test reads or pretends the media holds ----

    /** The player built last, or null. */
    public static SimpleExoPlayer getLastInstance() {
        return lastInstance;
    }

    /** The source given to the last prepare, or null. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /** The processors the first audio renderer runs its output through (from buildAudioProcessors). */
    public AudioProcessor[] getAudioProcessors() {
        for (Renderer renderer : renderers)
            if (renderer instanceof MediaCodecAudioRenderer)
                return ((MediaCodecAudioRenderer) renderer).getAudioProcessors();
        return new AudioProcessor[0];
    }

    /**
     * Sets the media every source plays: one track group per format and the duration (C.TIME_UNSET when unknown,
     * as for live streams). If a source is prepared, its tracks change at once.
     */
    public void setMediaTracks(long durationMs, Format... formats) {
        TrackGroup[] groups = new TrackGroup[formats.length];
        for (int i = 0; i < formats.length; i++)
            groups[i] = new TrackGroup(formats[i]);
        mediaTracks = new TrackGroupArray(groups);
        mediaDurationMs = durationMs;
        if (mediaSource != null && playbackState != STATE_IDLE) {
            trackGroups = mediaTracks;
            updateSelections(true);
            scheduleEndOfMedia();
        }
    }

    // ---- Player ----

    @Override
    public TextComponent getTextComponent() {
        return this;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** @deprecated Use addVideoListener. Replaces the listener set before. */
    @Deprecated
    public void setVideoListener(VideoListener listener) {
        if (videoListener != null)
            videoListeners.remove(videoListener);
        videoListener = listener;
        if (listener != null)
            videoListeners.add(listener);
    }

    /** No cues come from this player. */
    @Override
    public void addTextOutput(TextOutput listener) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    public void clearVideoSurface() {
        surfaceHolder = null;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        generation++;
        handler.removeCallbacks(endOfMedia);
        this.mediaSource = mediaSource;
        if (resetPosition)
            positionMs = 0;
        positionClockMs = SystemClock.elapsedRealtime();
        trackGroups = mediaTracks;
        playbackState = STATE_BUFFERING;
        post(() -> {
            for (EventListener listener : listeners)
                listener.onTimelineChanged(Timeline.EMPTY, null, TIMELINE_CHANGE_REASON_PREPARED);
        });
        notifyState();
        updateSelections(true);
        post(this::enterReady);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        commitPosition();
        this.playWhenReady = playWhenReady;
        scheduleEndOfMedia();
        notifyState();
    }

    /** Seeking a prepared source goes back to BUFFERING, then reports the discontinuity, the seek and READY. */
    @Override
    public void seekTo(long positionMs) {
        commitPosition();
        this.positionMs = mediaDurationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, mediaDurationMs);
        if (playbackState == STATE_IDLE)
            return;
        handler.removeCallbacks(endOfMedia);
        playbackState = STATE_BUFFERING;
        notifyState();
        post(() -> {
            for (EventListener listener : listeners)
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            for (EventListener listener : listeners)
                listener.onSeekProcessed();
            enterReady();
        });
    }

    @Override
    public void stop() {
        generation++;
        handler.removeCallbacks(endOfMedia);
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
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        surfaceHolder = null;
    }

    @Override
    public int getRendererCount() {
        return renderers.length;
    }

    @Override
    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    @Override
    public long getDuration() {
        return mediaSource == null ? C.TIME_UNSET : mediaDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying())
            return positionMs;
        long position = positionMs + SystemClock.elapsedRealtime() - positionClockMs;
        return mediaDurationMs == C.TIME_UNSET ? position : Math.min(position, mediaDurationMs);
    }

    /** 0 with an unknown duration; everything is buffered once READY. */
    @Override
    public int getBufferedPercentage() {
        if (getDuration() == C.TIME_UNSET)
            return 0;
        if (playbackState == STATE_READY || playbackState == STATE_ENDED)
            return 100;
        return mediaDurationMs == 0 ? 100 : (int) (getCurrentPosition() * 100 / mediaDurationMs);
    }

    // ---- TrackSelector.InvalidationListener ----

    @Override
    public void onTrackSelectionsInvalidated() {
        if (playbackState != STATE_IDLE)
            updateSelections(false);
    }

    // ---- internals ----

    private boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void commitPosition() {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
    }

    /** Runs r on the main Looper unless a later prepare, stop or release came first. */
    private void post(final Runnable r) {
        final int postedGeneration = generation;
        handler.post(() -> {
            if (postedGeneration == generation && !released)
                r.run();
        });
    }

    private void notifyState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        post(() -> {
            for (EventListener listener : listeners)
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
        });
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
        handler.removeCallbacks(endOfMedia);
        if (isPlaying() && mediaDurationMs != C.TIME_UNSET)
            handler.postDelayed(endOfMedia, Math.max(0, mediaDurationMs - getCurrentPosition()));
    }

    private void onEndOfMedia() {
        if (!isPlaying())
            return;
        positionMs = mediaDurationMs;
        positionClockMs = SystemClock.elapsedRealtime();
        playbackState = STATE_ENDED;
        notifyState();
    }

    /** Selects tracks again; a changed selection (or always) is reported, with the selected video format's size. */
    private void updateSelections(boolean always) {
        TrackSelectionArray selections = trackSelector.selectTracks(renderers, trackGroups);
        if (!always && selections.equals(trackSelections))
            return;
        Format oldVideo = selectedFormat(C.TRACK_TYPE_VIDEO);
        trackSelections = selections;
        final TrackGroupArray reportedGroups = trackGroups;
        post(() -> {
            for (EventListener listener : listeners)
                listener.onTracksChanged(reportedGroups, selections);
        });
        final Format video = selectedFormat(C.TRACK_TYPE_VIDEO);
        if (video != null && (always || video != oldVideo) && video.width > 0 && video.height > 0) {
            post(() -> {
                float ratio = video.pixelWidthHeightRatio > 0 ? video.pixelWidthHeightRatio : 1f;
                for (com.google.android.exoplayer2.video.VideoListener listener : videoListeners)
                    listener.onVideoSizeChanged(video.width, video.height, 0, ratio);
                if (surfaceHolder != null)
                    for (com.google.android.exoplayer2.video.VideoListener listener : videoListeners)
                        listener.onRenderedFirstFrame();
            });
        }
    }

    private Format selectedFormat(int trackType) {
        for (int i = 0; i < trackSelections.length && i < renderers.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection != null && renderers[i].getTrackType() == trackType
                    && MimeTypes.getTrackType(selection.getFormat(0).sampleMimeType) == trackType)
                return selection.getFormat(0);
        }
        return null;
    }
}
