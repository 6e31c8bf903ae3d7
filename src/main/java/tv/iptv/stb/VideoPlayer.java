/*
 * Wraps a four-renderer ExoPlayer and translates its callbacks and state for the app. prepare asks
 * the PlayerHost to build renderers, and the host hands them back through onRenderersReady, which
 * pads empty slots, prepares the player and moves playerState to PREPARING. getPlaybackState
 * reworks the raw player state using playerState, and dispatchStateChange sends the result to
 * StateListeners only when it or the play-when-ready flag changes. The output surface is kept in
 * surface and pushed to renderer slot 0 by setSurfaceActive, which setSurface, clearSurface,
 * setMuted and onRenderersReady share. Most other ExoPlayer callbacks are passed on to the
 * playback, video, cue or metadata listener when that listener is set.
 */
package tv.iptv.stb;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayer implements
    com.google.android.exoplayer.ExoPlayer.Listener,
    com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener,
    com.google.android.exoplayer.hls.HlsSampleSource.EventListener,
    com.google.android.exoplayer.upstream.BandwidthMeter.EventListener,
    com.google.android.exoplayer.MediaCodecVideoTrackRenderer.EventListener,
    com.google.android.exoplayer.MediaCodecAudioTrackRenderer.EventListener,
    com.google.android.exoplayer.text.TextRenderer,
    com.google.android.exoplayer.metadata.MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>
{

  /**
   * prepare calls cancel and then buildRenderers(this), and reset also calls cancel. The built
   * renderers come back through the package-private onRenderersReady.
   */
  public interface PlayerHost {
    void		cancel();
    void		buildRenderers(final VideoPlayer player);
  }

  private final PlayerHost			host;
  /**
   * Holds the last surface given by setSurface, and is kept while muted so it can be restored.
   * reset and clearSurface set it to null.
   */
  private Surface					surface;
  private TrackRenderer					renderer;
  /**
   * Holds the video track index that setMuted(true) saves and setMuted(false) selects again.
   */
  private int						videoTrackToRestore;
  /**
   * Holds the current mute flag, which is false at construction; setMuted compares against it.
   */
  private boolean					muted;

  private final com.google.android.exoplayer.ExoPlayer		player;
  private Map<String,String>		headers;
  private final CopyOnWriteArrayList<StateListener>	listeners;

  /**
   * playerState uses this class's own codes: INITIAL, IDLE after prepare and PREPARING after
   * onRenderersReady. They are separate from the values player.getPlaybackState() returns and only change what
   * getPlaybackState reports.
   */
  private static final int				INITIAL		= 1;

  private static final int				IDLE		= 2;

  private static final int				PREPARING	= 3;

  private int						playerState;

  /**
   * Hold the values dispatchStateChange last sent. lastReady starts false and lastPlayerState
   * starts as INITIAL.
   */
  private boolean					lastReady;
  private int 					lastPlayerState;

  private final Handler 	handler;

  private PlaybackListener 	playbackListener;
  private MetadataListener 	metadataListener;
  private CueListener 		cueListener;
  private VideoEventListener 	videoListener;

  public VideoPlayer(PlayerHost host, Map<String,String> headers, int minimumBuffer, int playbackBuffer)
  {
    this.host		= host;
    this.headers 	= headers;

    // Creates the player with four renderer slots, matching the four entries onRenderersReady
    // fills. The two buffer sizes are passed straight to the player.
    player		= com.google.android.exoplayer.ExoPlayer.Factory.newInstance(4, minimumBuffer, playbackBuffer);
    player.addListener(this);

    // Handler() binds to the Looper of the constructing thread, so this object must be created on
    // a thread that has one.
    handler = new Handler();
    
    // Copy-on-write lets listeners be added while a dispatch loop is iterating.
    listeners	= new CopyOnWriteArrayList<StateListener>();

    lastPlayerState = INITIAL;
    playerState = INITIAL;
    // track type 2 carries subtitles; start with none selected
    player.setSelectedTrack(2,-1);
  }

  /**
   * Notifies only when the ready flag or the derived playback state differs from what was last
   * sent, so repeated callbacks with the same values are swallowed. The first onStateChanged
   * argument is player.getPlayWhenReady().
   */
  private void dispatchStateChange()
  {
    boolean isReady = player.getPlayWhenReady();
    int playbackState = getPlaybackState();
    // If the last dispatch sent (true, 3) and the player reports (true, 3) again, nothing is sent.
    // A report of (true, 4) notifies every listener and is then stored.
    if (lastReady != isReady || lastPlayerState != playbackState) {
      for (StateListener listener : listeners) {
	listener.onStateChanged(isReady,playbackState);
      }
      lastReady = isReady;
      lastPlayerState = playbackState;
    }
  }

  /**
   * Does nothing until onRenderersReady has set renderer, and again after prepare clears it.
   * The surface held at call time is what gets sent.
   */
  private void setSurfaceActive(boolean active)
  {
    if (renderer == null) {
      return;
    }

    // Showing a surface waits, through blockingSendMessage, until renderer slot 0 has handled
    // message 1. Otherwise the surface is sent without waiting.
    if (active)
      player.blockingSendMessage(renderer,1,surface);
    else
      player.sendMessage(renderer,1,surface);
  }

  /**
   * After prepare this always reports 2. While PREPARING, a raw 1 is also reported as 2. For
   * example, PREPARING with player.getPlaybackState() == 1 gives 2, and with player.getPlaybackState() == 3 gives 3.
   */
  public int getPlaybackState()
  {
    if (playerState == IDLE)
      return 2;
    int state = player.getPlaybackState();
    if (playerState == PREPARING && state == 1)
      return 2;
    return state;
  }

  /**
   * -1 means no track of that type is selected, as the constructor and setMuted use it.
   */
  public int getSelectedTrack(int type)
  {
    return player.getSelectedTrack(type);
  }

  public int getTrackCount(int type)
  {
    return player.getTrackCount(type);
  }

  public com.google.android.exoplayer.MediaFormat getTrackFormat(int type, int index)
  {
    return player.getTrackFormat(type, index);
  }

  @Override
  public void onMetadata(Map<String,Object> result) {
    // Metadata is forwarded only while getSelectedTrack(3) is not -1.
    if (metadataListener != null && getSelectedTrack(3) != -1)
      metadataListener.onMetadata(result);
  }

  /**
   * The array must have at least 4 slots. Null slots are filled with DummyTrackRenderer instances so
   * player.prepare never receives a null entry. PREPARING is set last, after the renderers are handed
   * over.
   */
  void onRenderersReady(TrackRenderer[] renderers, com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter)
  {
    // Only the first four slots are checked, matching the renderer count given to the factory.
    for (int i=0; i<4; i++) {
      if (renderers[i] == null)
	renderers[i] = new com.google.android.exoplayer.DummyTrackRenderer();
    }

    // Slot 0 becomes the target of every surface message that setSurfaceActive sends.
    renderer	= renderers[0];

    // Sends the surface already stored before preparing, so a surface set earlier through
    // setSurface is not lost.
    setSurfaceActive(false);
    player.prepare(renderers);
    playerState = PREPARING;
  }

  /**
   * Reports the error to the playback listener and to every StateListener. It then returns to
   * INITIAL, so getPlaybackState passes the player's own state through again before dispatching.
   */
  void handleError(Exception exception)
  {
    if (playbackListener != null)
      playbackListener.onPlayerError(exception);

    for (StateListener listener : listeners) {
      listener.onFailed(exception);
    }

    playerState = INITIAL;
    dispatchStateChange();
  }

  /**
   * player.stop() is called only while PREPARING. Clearing renderer turns later surface calls into
   * no-ops. IDLE makes listeners see state 2 before host.buildRenderers runs.
   */
  public void prepare()
  {
    if (playerState == PREPARING) {
      player.stop();
    }
    host.cancel();
    renderer = null;
    playerState = IDLE;
    dispatchStateChange();
    host.buildRenderers(this);
  }

  /**
   * Releases the player without notifying listeners. An ExoPlayer must not be used after release,
   * so this wrapper cannot be prepared again.
   */
  public void reset()
  {
    host.cancel();
    playerState = INITIAL;
    surface = null;
    player.release();
  }

  public void seekTo(long position)
  {
    player.seekTo(position);
  }

  /**
   * Setting the same value twice is ignored. Otherwise a second mute would overwrite the saved
   * value with the deselected -1. Muting saves getSelectedTrack(0), deselects type 0 and takes the
   * surface from the renderer. Unmuting selects the saved value as the index and gives the
   * surface back.
   */
  public void setMuted(boolean value)
  {
    if (muted == value)
      return;
    
    muted = value;
    if (value) {
      videoTrackToRestore = getSelectedTrack(0);
      selectTrack(0,-1);
      // clearSurface nulls the field and detaches the surface from the renderer. Putting it back
      // into surface lets unmuting reattach the same surface.
      Surface kept = surface;
      clearSurface();
      surface = kept;
    } else {
      selectTrack(0,videoTrackToRestore);
      setSurfaceActive(true);
    }
  }
  
  public void setCueListener(CueListener cueListener) {
	  this.cueListener = cueListener;
  }
  
  public void setMetadataListener(MetadataListener metadataListener) {
	  this.metadataListener = metadataListener;
  }
  
  public void setPlayWhenReady(boolean playWhenReady) {
	  player.setPlayWhenReady(playWhenReady);
  }

  /**
   * Selects the specified track index for the specified track type.
   *
   * @param trackType                The track type.
   * @param trackIndex               The track index to select.
   */
  public void selectTrack(int trackType, int trackIndex) {
    player.setSelectedTrack(trackType, trackIndex);
    // Deselecting subtitles sends an empty cue list so text already on screen is cleared, because
    // onCues stops forwarding once the track is -1.
    if (trackType == 2 && trackIndex < 0 && cueListener != null) {
      cueListener.onCues(Collections.emptyList());
    }
  }

  /**
   * onStateChanged comes from dispatchStateChange, onFailed from handleError and onPlayerError,
   * and onVideoSizeChanged is passed through from the video renderer.
   */
  public interface  StateListener {
    void onStateChanged(boolean playWhenReady, int playbackState);
    void onFailed(Exception exception);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
  }

  /**
   * Before onRenderersReady the surface is only stored, and onRenderersReady sends it later. After
   * that point it is sent to the renderer without waiting.
   */
  public void setSurface(Surface surface)
  {
    this.surface	= surface;
    setSurfaceActive(false);
  }

  /**
   * Stops the player without changing playerState, so getPlaybackState may still apply the
   * PREPARING rule afterwards.
   */
  public void stopPlayback() {
    player.stop();
    return;
  }

  /*
       Video/Audio/Receiver listeners
  */

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    for (StateListener listener : listeners) {
      listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }
    return;
  }

  @Override
  public void onCues(List<com.google.android.exoplayer.text.Cue> cues) {
    // Cues are forwarded only while getSelectedTrack(2) is not -1.
    if (cueListener != null && getSelectedTrack(2) != -1)
      cueListener.onCues(cues);
  }

  @Override
  public void onDecoderInitializationError(final com.google.android.exoplayer.MediaCodecTrackRenderer.DecoderInitializationException e) {
    if (playbackListener != null)
      playbackListener.onDecoderInitializationError(e);
  }

  @Override
  public void onAudioTrackUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
    if (videoListener != null)
      videoListener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
  }

  @Override
  public void onDroppedFrames(final int droppedFrames, final long elapsedMs) {
    if (videoListener != null)
      videoListener.onDroppedFrames(droppedFrames, elapsedMs);
  }

  /**
   * The callback's arguments are ignored; dispatchStateChange reads both values from the player
   * again.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    dispatchStateChange();
    return;
  }

  @Override
  public void onAudioTrackInitializationError(final com.google.android.exoplayer.audio.AudioTrack.InitializationException e) {
    if (playbackListener != null)
      playbackListener.onAudioTrackInitializationError(e);
  }

  @Override
  public void onLoadCompleted(int trackType, final long bytesLoaded, final int dataType, final int trigger,
                  final com.google.android.exoplayer.chunk.Format format, final long startTimeMs, final long endTimeMs,
                  final long elapsedRealtimeMs, final long loadDurationMs) {
    if (videoListener != null)
      videoListener.onChunkLoadCompleted(trackType, bytesLoaded, dataType, trigger, format,
                                         startTimeMs, endTimeMs, elapsedRealtimeMs, loadDurationMs);
  }

  @Override
  public void onLoadStarted(int trackType, final long length, final int type,
			   final int trigger, final com.google.android.exoplayer.chunk.Format format,
			   final long mediaStartTimeMs, final long mediaEndTimeMs) {
    if (videoListener != null)
      videoListener.onLoadStarted(trackType, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
  }

  @Override
  public void onAudioTrackWriteError(final com.google.android.exoplayer.audio.AudioTrack.WriteException e) {
    if (playbackListener != null)
      playbackListener.onAudioTrackWriteError(e);
  }

  @Override
  public void onCryptoError(MediaCodec.CryptoException exception) {
    if (playbackListener != null)
      playbackListener.onCryptoError(exception);
  }

  @Override
  public void onBandwidthSample(int totalLoadTimeMs, final long totalBytesLoaded, final long bitrateEstimate) {
    if (playbackListener != null)
      playbackListener.onBandwidthSample(totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
  }

  @Override
  public void onLoadError(int trackType, final IOException loadError) {
    if (playbackListener != null)
      playbackListener.onLoadError(trackType, loadError);
  }

  @Override
  public void onDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
    if (videoListener != null)
      videoListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
  }

  @Override
  public void onDrawnToSurface(Surface surface) {
  }

  /**
   * Unlike handleError, this resets to INITIAL and calls onFailed without notifying the playback
   * listener or dispatching a state change.
   */
  @Override
  public void onPlayerError(final com.google.android.exoplayer.ExoPlaybackException error) {
    playerState = INITIAL;
    for (StateListener listener : listeners) {
      listener.onFailed(error);
    }
  }

  @Override
  public void onDownstreamFormatChanged(int trackType, final com.google.android.exoplayer.chunk.Format format,
		   final int trackSelectionReason, final long timeMs) {
    // Nothing is forwarded without a videoListener. Format changes for track types other than 0
    // and 1 are dropped.
    if (videoListener == null)
      return;

    // track type 0 is video, 1 is audio
    if (trackType == 0) {
      videoListener.onVideoInputFormatChanged(format, trackSelectionReason, timeMs);
    } else if (trackType == 1) {
      videoListener.onAudioInputFormatChanged(format, trackSelectionReason, timeMs);
    } else
      return;
  }

  @Override
  public void onPlayWhenReadyCommitted() {
    return;
  }

  @Override
  public void onLoadCanceled(int sourceId, final long bytesLoaded) {
    return;
  }

  /*
       Generic getters/setters
  */

  public void addStateListener(StateListener theListener)
  {
    // Nothing removes listeners, and a listener added twice is called twice.
    listeners.add(theListener);
  }

  /**
   * Sends a null surface with blockingSendMessage, so once this returns the renderer no longer
   * holds the old surface. Before onRenderersReady the send is skipped and only the field is
   * cleared.
   */
  public void    clearSurface()
  {
    surface	= null;
    setSurfaceActive(true);
  }

  public long getCurrentPosition()
  {
    return player.getCurrentPosition();
  }

  public long getDuration()
  {
    return player.getDuration();
  }

  Handler getHandler()
  {
    return handler;
  }

  public Map<String,String> getHeaders()
  {
    return headers;
  }

    /**
     * Receives cues only while subtitle track type 2 is selected, plus one empty list each time
     * that track is deselected.
     */
    public interface CueListener {
		void onCues(List<com.google.android.exoplayer.text.Cue> cues);
	}

	public interface MetadataListener {
		void onMetadata(Map<String, Object> metadata);
	}

	public interface PlaybackListener {
		void onPlayerError(Exception exception);
		void onDecoderInitializationError(com.google.android.exoplayer.MediaCodecTrackRenderer.DecoderInitializationException e);
		void onAudioTrackInitializationError(com.google.android.exoplayer.audio.AudioTrack.InitializationException e);
		void onAudioTrackWriteError(com.google.android.exoplayer.audio.AudioTrack.WriteException e);
		void onCryptoError(MediaCodec.CryptoException exception);
		void onBandwidthSample(int totalLoadTimeMs, final long totalBytesLoaded, final long bitrateEstimate);
		void onLoadError(int sourceId, final IOException e);
	}

    public interface VideoEventListener {
	    void onVideoInputFormatChanged(final com.google.android.exoplayer.chunk.Format format,
	                                   final int trackSelectionReason,
	                                   final long timeMs);
	    void onAudioInputFormatChanged(final com.google.android.exoplayer.chunk.Format format,
	                                   final int trackSelectionReason,
	                                   final long timeMs);
	    void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
	    void onDroppedFrames(int droppedFrames, long elapsedMs);
	    void onChunkLoadCompleted(int trackType,
	                              long bytesLoaded,
	                              int dataType,
	                              int trigger,
	                              com.google.android.exoplayer.chunk.Format format,
	                              long startTimeMs,
	                              long endTimeMs,
	                              long elapsedRealtimeMs,
	                              long loadDurationMs);
	    /**
	     * VideoPlayer.onLoadStarted fills these by position with length, type, trigger, format,
	     * mediaStartTimeMs and mediaEndTimeMs.
	     */
	    void onLoadStarted(int trackType,
	                     long bufferedDurationUs,
	                     int skippedInputBufferCount,
	                     int timeToFirstByteMs,
	                     com.google.android.exoplayer.chunk.Format format,
	                     long bitrate,
	                     long estimatedSize);
      void onDecoderInitialized(String decoderName,
                                long initializedTimestampMs,
                                long intializationDuration);
    }
};
