package tv.iptv.stb;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.iptv.config.AppConfig;
import app.iptv.model2.Session;
import app.iptv.model.MediaCollection;
import app.iptv.model.SectionList;
import app.iptv.model.api.ApiClient;
import app.proxy.AppUtils;
import app.proxy.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class iptvTVSTB extends FragmentActivity {
    private String logTag = "iptvSTB";
    protected HashMap<Screen, Fragment> fragments = new HashMap<>();
    private ApiClient apiClient;
    private BasePlayerView player;
    private RelativeLayout overlayLayout;
    protected VodFragment vodFragment;
    protected LoginFragment loginFragment;
    private ChannelListAdapter channelAdapter;
    private long lastWeatherTime;
    private ChannelCategoryAdapter categoryAdapter;
    private EpgAdapter epgAdapter;
    private Session session;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity.
     */
    public final Handler handler = new Handler();
    private int channelNumber = 0;
    private SectionList channelGroups = null;
    private ArrayList<MediaCollection> channelList = new ArrayList<>();
    private boolean active = false;
    private long epgDelayStart = 0;
    private Runnable epgDelayRunnable = () -> {
        Log2.info(logTag, "epgDelay run");
        updateEpg();
    };
    private TextState epgMatcher = new TextState();
    private EpgCache epgLoader = new EpgCache(this);
    /**
     * This reposts itself every 60 s until it is removed from handler.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            epgLoader.pruneCache();
            handler.postDelayed(this, 60_000);
        }
    };
    private Boolean isMuted;
    /**
     * Both isLocked and isMuted start as FALSE.
     */
    private Boolean isLocked = isMuted = Boolean.FALSE;
    /**
     * Settings are taken once, and zoom, audioMode, audioAgc and bufferMs are read from them each
     * time they are used.
     */
    private AppConfig.Settings playState = AppConfig.getInstance().getSettings();

    private abstract class BasePlayerView implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
        protected final Context context;
        protected SurfaceView surfaceView;
        protected SurfaceHolder surfaceHolder;
        protected FrameLayout videoContainer;
        protected int videoWidth;
        protected int videoHeight;
        protected boolean hasVideoSize = false;
        protected boolean isPrepared = false;
        protected boolean surfaceReady = false;
        protected float aspectRatio = 1.0f;
        protected boolean useSmallMargin = false;
        protected int selectedTrack = -1;
        protected PowerManager powerManager;
        /**
         * This initializer calls the activity's getSystemService, so a player view must be created
         * only after the activity has its context (onCreate or later). A screen-bright lock keeps
         * the display on while it is held.
         */
        PowerManager.WakeLock wakeLock = (powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "iptvTVLock");
        protected TextureView textureView;

        public BasePlayerView(Context context) {
            this.context = context;
        }

        public void enableSmallMargin() {
            useSmallMargin = true;
        }

        public abstract boolean isPlayerActive();

        public abstract void pausePlayback();

        public abstract void resumePlayback();

        public abstract void startPlayback(String mediaUrl, long startTimeMs, StreamType streamType);

        public void onTrackSelected(int trackIndex) {
        }

        /**
         * The index is stored before the hook runs. The base hook does nothing.
         */
        public void selectTrack(int trackIndex) {
            selectedTrack = trackIndex;
            onTrackSelected(trackIndex);
        }

        public abstract void seekTo(long position);

        public abstract void setAudioTrack(int trackIndex);

        public abstract void releasePlayer();

        public int getSelectedTrack() {
            return selectedTrack;
        }

        public void attachSurfaceView(SurfaceView surfaceView, FrameLayout videoFrame) {
            this.videoContainer = videoFrame;
            this.surfaceView = surfaceView;
            this.surfaceHolder = surfaceView.getHolder();
            this.surfaceHolder.addCallback(this);
        }

        public void attachTextureView(TextureView textureView, FrameLayout videoFrame) {
            this.videoContainer = videoFrame;
            this.textureView = textureView;
            textureView.setSurfaceTextureListener(this);
        }

        /**
         * The player is released first because releasePlayer still uses videoContainer before it
         * is nulled.
         */
        public void releaseViews() {
            releasePlayer();
            surfaceHolder = null;
            surfaceView = null;
            textureView = null;
            videoContainer = null;
        }

        public void refreshLayout() {
            // videoContainer must be attached, so do not call this after releaseViews. Layout is
            // redone only once a video size is known.
            if (videoContainer.getVisibility() == View.VISIBLE) {
                if (hasVideoSize) {
                    updateVideoLayout();
                }
            }
        }

        // Switching the format back and forth forces the surface to be recreated
        public void resetSurfaceFormat() {
            if (surfaceHolder != null) {
                surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
                surfaceHolder.setFormat(PixelFormat.OPAQUE);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log2.info(logTag, "onSurfaceTextureDestroyed");
            surfaceReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceReady = true;
            Log2.info(logTag, "onSurfaceTextureAvailable");
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        protected void onPlaybackReady() {
            handlePlaybackReady();
        }

        protected void onPlaybackEnded() {
            handlePlaybackEnded();
        }

        protected void onPlayerError() {
            handlePlaybackError();
        }

        protected void updateVideoLayout() {
            double surfW = getWindow().getDecorView().getWidth();
            double surfH = getWindow().getDecorView().getHeight();

            double screenWidth = surfW;
            double screenHeight = surfH;

            int configuration = getResources().getConfiguration().orientation;
            boolean isPortrait = (configuration == Configuration.ORIENTATION_PORTRAIT);

            // The decor view can report its size before it follows a rotation, so width and height
            // are swapped to match the orientation. For example, 1080x1920 in landscape becomes
            // 1920x1080. screenWidth and screenHeight keep the unswapped values, and the margins
            // below use them.
            if ((surfW > surfH && isPortrait) || (surfW < surfH && !isPortrait)) {
                surfW = screenHeight;
                surfH = screenWidth;
            }
            // Both products must be nonzero, or the aspect divisions below would divide by zero.
            // Until a real size is known, nothing is laid out.
            if (surfW * surfH != 0 && (videoWidth * videoHeight != 0)) {
                double viewAspect;
                double videoAspect = (double) videoWidth / videoHeight;
                double screenAspect = surfW / surfH;
                // zoom: 0 fit, 1 fill width, 2 fill height, 4 force 16:9, 5 force 4:3, 6..8 limited crop
                switch (playState.zoom) {
                    // Fit inside the screen. For example, 1440x1080 video on a 1920x1080 screen:
                    // 1.78 > 1.33, so surfW = 1080 * 1.33 = 1440, leaving 240 px on each side.
                    case 0: {
                        if (screenAspect < videoAspect) {
                            surfH = surfW / videoAspect;
                        } else {
                            surfW = surfH * videoAspect;
                        }
                    }
                    break;
                    // Fill the width, so the height may exceed the screen. For example, 4:3 video
                    // on 1920x1080 gives 1920x1440, with a top margin of -180.
                    case 1: {
                        surfH = surfW / videoAspect;
                    }
                    break;
                    // Fill the height, so the width may exceed the screen.
                    case 2: {
                        surfW = surfH * videoAspect;
                    }
                    break;
                    // The box is fixed at 16:9 whatever the video's own aspect is, so the picture
                    // is stretched to fit it.
                    case 4: {
                        viewAspect = 16.0 / 9.0;
                        if (screenAspect < viewAspect) {
                            surfH = surfW / viewAspect;
                        } else {
                            surfW = surfH * viewAspect;
                        }
                    }
                    break;
                    case 5: {
                        viewAspect = 4.0 / 3.0;
                        if (screenAspect < viewAspect) {
                            surfH = surfW / viewAspect;
                        } else {
                            surfW = surfH * viewAspect;
                        }
                    }
                    break;
                    // Fill the width, but let the height overflow the screen by at most 15%, 25%
                    // or 35%. For example, 4:3 video on 1920x1080 with zoom 6 gives 1440 / 1080 =
                    // 1.33 > 1.15, so surfH = 1242 and surfW = 1656. With zoom 8 the limit is
                    // 1.35, so it stays 1920x1440.
                    case 6:
                    case 7:
                    case 8: {
                        double maxCrop = 1.15;
                        if (playState.zoom == 7) {
                            maxCrop = 1.25;
                        } else if (playState.zoom == 8) {
                            maxCrop = 1.35;
                        }
                        viewAspect = videoAspect;
                        surfH = surfW / viewAspect;
                        if (surfH / screenHeight > maxCrop) {
                            surfH = screenHeight * maxCrop;
                            surfW = surfH * viewAspect;
                        }
                    }
                    break;
                    // Any other zoom value, 3 included, keeps the full screen size and stretches
                    // the video to it.
                    default:
                        break;
                }

                if (surfaceView != null) {
                    SurfaceHolder surfaceHolder = this.surfaceHolder;
                    FrameLayout surfaceFrame = this.videoContainer;

                    // The buffer stays at the decoded video size, and the view scales it to the
                    // size set below.
                    surfaceHolder.setFixedSize(videoWidth, videoHeight);

                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    params.width = (int) Math.ceil(surfW);
                    params.height = (int) Math.ceil(surfH);
                    surfaceView.setLayoutParams(params);

                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) surfaceFrame.getLayoutParams();
                    // These margins centre the frame. They go negative when the picture is larger
                    // than the screen.
                    frameParams.setMargins((int) Math.ceil((screenWidth - surfW) / 2), (int) Math.ceil((screenHeight - surfH) / 2),
                            (int) Math.ceil((screenWidth - surfW) / 2), (int) Math.ceil((screenWidth - surfW) / 2));
                    frameParams.width = (int) Math.ceil(surfW);
                    frameParams.height = (int) Math.ceil(surfH);
                    frameParams.gravity = Gravity.TOP | Gravity.LEFT;

                    Log2.info(logTag, "surfaceFrame.setLayoutParams = " + params.width + "x" + params.height);
                    // After enableSmallMargin, the frame is 4 px narrower and 4 px shorter than
                    // the computed size.
                    if (useSmallMargin) {
                        frameParams.width = frameParams.width - 4;
                        frameParams.height = frameParams.height - 4;
                        surfaceFrame.setLayoutParams(frameParams);
                    }

                    surfaceFrame.setLayoutParams(frameParams);
                    surfaceView.invalidate();

                } else {
                    int leftMargin = (int) Math.ceil((screenWidth - surfW) / 2);
                    int topMargin = (int) Math.ceil((screenHeight - surfH) / 2);

                    // On API 21+ and on 17 or lower, the texture view itself is sized and offset.
                    // On 18 to 20 the view keeps the video's size, and a matrix scales it to surfW
                    // x surfH and shifts it by the margins.
                    if (Build.VERSION.SDK_INT >= 21 || Build.VERSION.SDK_INT <= 17) {
                        FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams((int) Math.ceil(surfW), (int) Math.ceil(surfH));
                        textureParams.leftMargin = leftMargin;
                        textureParams.topMargin = topMargin;
                        textureView.setLayoutParams(textureParams);
                    } else {
                        Matrix transform = new Matrix();
                        transform.setScale(
                                (float) (surfW / (double) videoWidth),
                                (float) (surfH / (double) videoHeight)
                        );
                        transform.postTranslate(leftMargin, topMargin);

                        textureView.setLayoutParams(new FrameLayout.LayoutParams(videoWidth, videoHeight));

                        textureView.setTransform(transform);
                    }
                }
            } else {
                Log2.error(logTag, "Invalid surface size");
            }
        }

        /**
         * WakeLock counts references by default. The isHeld check keeps at most one acquisition
         * outstanding, so a single release drops it.
         */
        protected void acquireWakeLock() {
            synchronized (this) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }

        /**
         * Releasing a lock that is not held throws, so the release is skipped when it is not held.
         */
        protected void releaseWakeLock() {
            synchronized (this) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        /**
         * null gives "", and any unlisted type is returned unchanged. Both "audio/mpeg" and
         * "audio/mpeg-L1" map to "MPEG".
         */
        protected String getAudioCodecName(String mimeType) {
            if (mimeType == null) {
                return "";
            }
            if (mimeType.equalsIgnoreCase("audio/mp4a-latm")) {
                return "AAC";
            } else if (mimeType.equalsIgnoreCase("audio/ac3")) {
                return "AC3";
            } else if (mimeType.equalsIgnoreCase("audio/mpeg")) {
                return "MPEG";
            } else if (mimeType.equalsIgnoreCase("audio/mpeg-L1")) {
                return "MPEG";
            } else if (mimeType.equalsIgnoreCase("audio/mpeg-L2")) {
                return "MPEG2";
            } else if (mimeType.equalsIgnoreCase("audio/mp4")) {
                return "MP4";
            } else {
                return mimeType;
            }
        }

        /**
         * null is never supported. "audio/ac3" gets a name in getAudioCodecName but is not in this
         * list.
         */
        protected boolean isAudioSupported(String mimeType) {
            if (mimeType == null) {
                return false;
            }
            return mimeType.equalsIgnoreCase("audio/mp4a-latm") ||
                    mimeType.equalsIgnoreCase("audio/mpeg") ||
                    mimeType.equalsIgnoreCase("audio/mpeg-L1") ||
                    mimeType.equalsIgnoreCase("audio/mpeg-L2") ||
                    mimeType.equalsIgnoreCase("audio/mp4");
        }

        public abstract int getActiveAudioTrack();

        public abstract AudioTrackInfo[] getAudioTracks();

        public abstract long getPosition();

        public abstract long getDuration();

        public class TrackLanguage {
            int trackId;
            String language;

            /**
             * null becomes "". Only "rus" and "eng" are expanded, and any other code is kept as
             * is.
             */
            public void normalizeLanguage() {
                if (this.language == null) {
                    this.language = "";
                }

                if (this.language.equalsIgnoreCase("rus")) {
                    this.language = "Russian";
                } else if (this.language.equalsIgnoreCase("eng")) {
                    this.language = "English";
                }
            }
        }

        public class AudioTrackInfo {
            int trackIndex;
            String language;
            String mimeType;
            int channelCount;
            String codecName;
            int bitrate;
            String displayName;

            /**
             * For example, language "eng", 6 channels, codec "AC3" and bitrate 384000 give
             * "English 5.1 AC3 (375Kbps)". An empty language leaves a leading space.
             */
            public void buildDisplayName() {
                String channelLayout;
                if (this.mimeType == null) {
                    this.mimeType = "";
                }
                if (this.codecName == null) {
                    this.codecName = "";
                }
                if (this.language == null) {
                    this.language = "";
                }

                if (this.language.equalsIgnoreCase("rus")) {
                    this.language = "Russian";
                } else if (this.language.equalsIgnoreCase("eng")) {
                    this.language = "English";
                }

                switch (this.channelCount) {
                    case 1:
                        channelLayout = "Mono";
                        break;
                    case 2:
                        channelLayout = "Stereo";
                        break;
                    case 3:
                        channelLayout = "2.1";
                        break;
                    case 6:
                        channelLayout = "5.1";
                        break;
                    case 8:
                        channelLayout = "7.1";
                        break;
                    default:
                        channelLayout = Integer.toString(this.channelCount);
                        break;
                }

                this.displayName = this.language + " " + channelLayout + " " + this.codecName;

                // Kbps here means bitrate / 1024. A bitrate from 1 to 1024 is shown raw with no
                // unit, for example "(512)". Zero or negative adds nothing.
                if (this.bitrate > 0) {
                    if (this.bitrate > 1024) {
                        this.displayName = this.displayName + " (" + Integer.toString(this.bitrate / 1024) + "Kbps)";
                    } else {
                        this.displayName = this.displayName + " (" + Integer.toString(this.bitrate) + ")";
                    }
                }
                Log2.debug("stbMediaPlayer", "Audio codec name: " + this.displayName);
            }
        }
    }

    interface LoginCallback {
        void onComplete();
    }

    private class ExoPlayerView extends BasePlayerView implements VideoPlayer.StateListener, VideoPlayer.CueListener, VideoPlayer.MetadataListener, d.b.a.a.b0.b_2.c_2 {
        private VideoPlayer mediaPlayer = null;
        private boolean needsPrepare = true;
        private d.b.a.a.b0.a audioCapabilities;

        ExoPlayerView(Context context) {
            super(context);
            new d.b.a.a.b0.b_2(getApplicationContext(), this);
        }

        @Override
        public boolean isPlayerActive() {
            return mediaPlayer != null;
        }

        /**
         * A player is built only when none exists. If one is already alive, url, seekPosition and
         * playMode are ignored and it simply plays again. A surface view must be attached, because
         * surfaceHolder is read here. Every failure is logged and swallowed.
         */
        @Override
        public void startPlayback(String url, long seekPosition, StreamType playMode) {
            try {
                // playStartTime stays 0 unless the whole start succeeds.
                playState.playStartTime = 0;
                hasVideoSize = false;
                Map<String, String> flags = new HashMap<>();

                if (mediaPlayer == null) {
                    // Flags are read only when a new player is built, so changes in settings take
                    // effect after releasePlayer.
                    if (playState.audioMode == 1) {
                        flags.put("downmix", "1");
                    }

                    if (playState.audioAgc) {
                        flags.put("agc", "1");
                    }

                    // Unknown modes fall through to the same source as SST_TS.
                    switch (playMode) {
                        case SST_HLS:
                            mediaPlayer = new VideoPlayer(
                                    new SourceLoader(iptvTVSTB.this, "Android exoPlayer", url),
                                    flags,
                                    playState.bufferMs,
                                    playState.bufferMs
                            );
                            break;
                        case SST_MP4:
                            mediaPlayer = new VideoPlayer(
                                    new UriSourceFactory(iptvTVSTB.this, "Android exoPlayer", Uri.parse(url)),
                                    flags,
                                    playState.bufferMs,
                                    playState.bufferMs
                            );
                            break;
                        case SST_TS:
                        default:
                            mediaPlayer = new VideoPlayer(
                                    new UriSourceFactory(iptvTVSTB.this, "Android exoPlayer", Uri.parse(url)),
                                    flags,
                                    playState.bufferMs,
                                    playState.bufferMs
                            );
                            break;
                    }

                    mediaPlayer.addStateListener(this);
                    mediaPlayer.setCueListener(this);
                    mediaPlayer.setMetadataListener(this);

                    // The seek happens before prepare so that playback begins at that position.
                    // Zero and negative values start from the default position.
                    if (seekPosition > 0) {
                        mediaPlayer.seekTo(seekPosition);
                    }
                    needsPrepare = true;
                }

                // prepare runs once per player instance.
                if (needsPrepare) {
                    mediaPlayer.prepare();
                    needsPrepare = false;
                }

                // The surface must be set before setPlayWhenReady, so that the first frames have
                // somewhere to render.
                mediaPlayer.setSurface(surfaceHolder.getSurface());
                Log2.info(logTag, "setPlay");

                mediaPlayer.setPlayWhenReady(true);
                playState.playStartTime = AppUtils.getTime();
                acquireWakeLock();
            } catch (Exception error) {
                Log2.error(logTag, "Can not create player" + error);
            }
        }

        @Override
        public void pausePlayback() {
            // This is ignored unless the player is ready, for example while it is buffering.
            if (mediaPlayer != null && mediaPlayer.getPlaybackState() == 4) {
                mediaPlayer.setPlayWhenReady(false);
                releaseWakeLock();
            }
        }

        @Override
        public void resumePlayback() {
            if (mediaPlayer != null && mediaPlayer.getPlaybackState() == 4) {
                mediaPlayer.setPlayWhenReady(true);
                acquireWakeLock();
            }
        }

        @Override
        public void setAudioTrack(int audioTrackIndex) {
            if (mediaPlayer != null) {
                // Index 1 is used for audio in every track call of this class, so keep them in
                // step.
                mediaPlayer.selectTrack(1, audioTrackIndex);
            }
        }

        @Override
        public void seekTo(long seekPosition) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekPosition);
            }
        }

        /**
         * With or without a player, the wake lock is released and videoContainer is hidden, so the
         * container must still be attached.
         */
        @Override
        public void releasePlayer() {
            if (mediaPlayer != null) {
                mediaPlayer.stopPlayback();
                mediaPlayer.clearSurface();
                mediaPlayer.reset();
                mediaPlayer = null;
            }
            releaseWakeLock();
            videoContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCues(List<d.b.a.a.h0.a> cues) {
        }

        @Override
        public void onMetadata(Map<String, Object> metadata) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log2.info(logTag, "onVideoSizeChanged called");

            // A zero dimension is ignored, and the previous layout stays.
            if (width == 0 || height == 0) {
                Log2.error(logTag, "invalid video width(" + width + ") or height(" + height + ")");
                return;
            }

            hasVideoSize = true;
            // The width is scaled by the pixel aspect so the layout follows the display shape. For
            // example, 720x576 with ratio 1.4222 gives ceil(1023.98) = 1024 x 576.
            videoWidth = (int) Math.ceil(width * pixelWidthHeightRatio);
            videoHeight = height;
            aspectRatio = pixelWidthHeightRatio;

            // The layout is set before the container is shown, so it first appears at its final
            // size.
            updateVideoLayout();
            videoContainer.setVisibility(View.VISIBLE);
        }

        // playbackState 4 is ready, 5 is ended
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            Log2.info(logTag, "onStateChanged " + (playWhenReady ? "true" : "false") + " " + Integer.toString(playbackState));

            if (playbackState == 4) {
                onPlaybackReady();
            } else if (playbackState == 5) {
                onPlaybackEnded();
            }
        }

        @Override
        public void onFailed(Exception error) {
            Log2.info(logTag, "onError " + error.getLocalizedMessage());
            onPlayerError();
        }

        /**
         * audioCapabilities starts null and equals(null) is false, so the first call always
         * restarts playback. Later calls restart only when the value differs; otherwise the player
         * is unmuted.
         */
        @Override
        public void k(d.b.a.a.b0.a capabilities) {
            boolean capabilitiesChanged = !capabilities.equals(audioCapabilities);

            if (mediaPlayer == null || capabilitiesChanged) {
                Log2.info(logTag, "onAudioCapabilitiesChanged");
                audioCapabilities = capabilities;
                iptvTVSTB.this.restartPlayback();
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.setMuted(false);
                }
            }
        }

        /**
         * releasePlayer runs again inside super.releaseViews. That second call finds no player and
         * only re-releases the guarded lock and hides the container, which is still attached at
         * that point.
         */
        @Override
        public void releaseViews() {
            releasePlayer();
            mediaPlayer = null;
            super.releaseViews();
        }

        @Override
        public int getActiveAudioTrack() {
            // 0 is returned both without a player and for the first track.
            return mediaPlayer != null ? mediaPlayer.getSelectedTrack(1) : 0;
        }

        @Override
        public AudioTrackInfo[] getAudioTracks() {
            if (mediaPlayer != null) {
                int count = mediaPlayer.getTrackCount(1);

                if (count > 0) {
                    AudioTrackInfo[] tracks = new AudioTrackInfo[count];

                    for (int i = 0; i < count; i++) {
                        tracks[i] = new AudioTrackInfo();
                        tracks[i].trackIndex = i;

                        d.b.a.a.s format = mediaPlayer.getTrackFormat(1, i);
                        if (format != null) {
                            tracks[i].bitrate = format.c;
                            tracks[i].channelCount = format.n;
                            tracks[i].language = format.p;
                            tracks[i].mimeType = format.b;
                            tracks[i].codecName = getAudioCodecName(tracks[i].mimeType);
                            tracks[i].buildDisplayName();
                        }
                    }

                    return tracks;
                }
            }

            return null;
        }

        @Override
        public long getPosition() {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public long getDuration() {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }
    }

    public enum StreamType {
        SST_TS,
        SST_HLS,
        SST_MP4
    }
}
