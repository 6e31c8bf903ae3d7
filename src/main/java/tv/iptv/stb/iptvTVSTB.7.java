package tv.iptv.stb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.iptv.config.AppConfig;
import app.iptv.log.Logger;
import app.iptv.model.MediaCollection;
import app.iptv.model.SectionList;
import app.iptv.model2.Session;
import app.proxy.AppUtils;
import app.proxy.Log2;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.survivingwithandroid.weather.lib.WeatherClient;

import d.b.a.b.b0;
import d.b.a.b.b1.f0;
import d.b.a.b.r0;
import d.b.a.b.s0;
import d.b.a.b.u;
import d.b.a.b.y;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class iptvTVSTB extends FragmentActivity {

    public enum StreamType {
        SST_TS,
        SST_HLS,
        SST_MP4
    }

    /**
     * reset clears text but keeps label. The constructor's reset guarantees text is non-null,
     * which isEmpty relies on.
     */
    class TextState {
        String text;
        String label;

        public TextState() {
            reset();
        }

        public void reset()
        {
            text = "";
        }

        public boolean isEmpty() {
            return text.isEmpty();
        }
    }

    private String logTag = "iptvSTB";
    /**
     * Both pages start at SP_MAIN, so the first navigation already has a defined previous page.
     */
    protected Screen previousPage = currentPage = Screen.SP_MAIN;
    protected HashMap<Screen, Fragment> fragments = new HashMap<Screen, Fragment>();
    public final Handler handler = new Handler();
    private int channelNumber;

    private SectionList channelGroups = null;
    private Session session;
    private Logger apiClient;

    private ArrayList<MediaCollection> channelList = new ArrayList<MediaCollection>();
    private ChannelCategoryAdapter categoryAdapter;
    private ChannelListAdapter channelAdapter;
    private EpgAdapter favorites;
    private boolean active = false;
    private RelativeLayout overlayLayout;
    private TextView titleView;
    private TextView timeView;
    private ImageView logoView;
    private long epgDelayStart = 0;
    private TextView weatherView;
    private TextState epgMatcher = new TextState();
    /**
     * Reposts itself every 60000 ms (one minute), so once posted it keeps running until removed
     * from the handler.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            epgLoader.refresh();
            handler.postDelayed(this, 60000);
        }
    };

    private Boolean wasMuted;
    /**
     * Both mute flags start as FALSE.
     */
    private Boolean isMuted = wasMuted = Boolean.FALSE;
    private boolean frozen = false;
    private AppConfig.Settings playState = AppConfig.getInstance().getSettings();
    private boolean connectPending = false;
    private BasePlayerView player;
    private WeatherClient weatherClient;
    private Date lastUpdate;
    private long lastWeatherTime;
    protected VodFragment vodFragment;
    protected LoginFragment loginFragment;
    long lastEventTime = 0;
    private int activeIndex = 0;

    /**
     * Player view that listens to its own player's events; the listeners are registered in
     * startPlayback.
     */
    private class ExoPlayerImpl extends BasePlayerView implements d.b.a.b.j0.a, r0.c_2, d.b.a.b.c1.k {
        protected class AudioRendererFactory extends d.b.a.b.s {
            AudioRendererFactory(Context context, d.b.a.b.w0.l<d.b.a.b.w0.p> drmSessionManager, int extensionsMode) {
                super(context, drmSessionManager, extensionsMode);
            }

            /**
             * Returns an empty array, meaning no extra processing, unless mode 1 or AGC is on.
             * When a processor is built, each flag is applied on its own, so AGC alone runs with
             * the mode disabled.
             */
            @Override
            protected d.b.a.b.u0.n[] b() {
                if (playState.audioMode == 1 || playState.audioAgc) {
                    CustomAudioProcessor processor = new CustomAudioProcessor();
                    processor.setModeEnabled(playState.audioMode == 1);
                    processor.setAgcEnabled(playState.audioAgc);
                    return new d.b.a.b.u0.n[]{ processor };
                }

                return new d.b.a.b.u0.n[0];
            }
        }

        private SubtitleView subtitleView = null;
        private r0 exoPlayer = null;
        private d.b.a.b.d1.d_2 trackSelector = null;
        private b0 loadControl = null;

        ExoPlayerImpl(Context context)
        {
            super(context);
            Log2.debug(logTag, "FFMPEG Version " + FfmpegLibrary.b());
        }

        @Override
        public void G(int w, int h) {
            d.b.a.b.g1.p.a(this, w, h);
        }

        /**
         * Cues arriving before a subtitle view is attached are dropped.
         */
        @Override
        public void b(List<d.b.a.b.c1.b_2> cues) {
            if (subtitleView != null)
                subtitleView.onCues(cues);
        }

        @Override
        public void a(int w, int h, int unappliedRotation, float pixelWidthHeightRatio) {
            Log2.debug(logTag, "onVideoSizeChanged called");
            // A zero dimension is rejected before hasVideoSize is set, so the previous layout
            // stays and a hidden container stays hidden.
            if (w == 0 || h == 0) {
                Log2.error(logTag, "invalid video width(" + w + ") or height(" + h + ")");
                return;
            }

            hasVideoSize = true;
            // Non-square pixels widen the stored width and leave the height alone. For example,
            // 720 x 576 with ratio 1.3333 gives ceil(959.98) = 960 x 576. Rounding up means the
            // width never shrinks from truncation.
            videoWidth = (int) Math.ceil(w * pixelWidthHeightRatio);
            videoHeight = h;
            aspectRatio = pixelWidthHeightRatio;

            updateVideoLayout();
            videoContainer.setVisibility(View.VISIBLE);
        }

        /**
         * A negative index or one past the end of the subtitle list falls through to the disabling
         * branch. With no text renderer, nothing changes at all.
         */
        @Override
        public void onTrackSelected(int trackIndex) {
            int trackGroupIndex = findTextTrack();
            if (trackGroupIndex >= 0) {
                if (trackIndex >= 0) {
                    TrackLanguage[] tracks = this.getSubtitleTracks();
                    if (tracks == null)
                        return;
                    if (tracks.length > trackIndex) {
                        // 3 is the text renderer type
                        trackSelector.P(3, false);
                        d.b.a.b.d1.f_2.a trackSelections = trackSelector.g();
                        if (trackSelections != null) {
                            d.b.a.b.d1.d_2.f_2 f = new d.b.a.b.d1.d_2.f_2(trackIndex, 0);
                            trackSelector.Q(trackGroupIndex, trackSelections.e(trackGroupIndex), f);
                        }
                        return;
                    }
                }
                // no valid subtitle track: disable text output
                trackSelector.P(3, true);
                trackSelector.n(trackGroupIndex);
            }
        }

        @Override
        public boolean isPlayerActive() {
            return exoPlayer != null;
        }

        @Override
        public void pausePlayback() {
            // 3 is the ready state
            if (exoPlayer != null && exoPlayer.c() == 3) {
                exoPlayer.d0(false);
                this.releaseWakeLock();
            }
        }

        @Override
        public void resumePlayback() {
            // Same state-3 rule as pausePlayback; a resume in any other state does nothing.
            if (exoPlayer != null && exoPlayer.c() == 3) {
                exoPlayer.d0(true);
                this.acquireWakeLock();
            }
        }

        @Override
        public void stopPlayback() {
            // The wake lock is released and the video hidden even when no player exists. The
            // container is shown again only by a valid video size.
            if (exoPlayer != null)
                exoPlayer.t();
            releaseWakeLock();
            videoContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void seekTo(long position) {
            if (exoPlayer != null) {
                exoPlayer.s(position);
            }
        }

        @Override
        public long getPosition() {
            if (exoPlayer != null) {
                long position = exoPlayer.e();
                return position;
            }
            return 0;
        }

        @Override
        public long getDuration() {
            if (exoPlayer != null) {
                long duration = exoPlayer.d();
                return duration;
            }
            return 0;
        }

        /**
         * stopPlayback runs first so the wake lock and container are handled even with no player.
         * Fields are nulled so isPlayerActive turns false and the next startPlayback builds
         * everything again. The base class is released last.
         */
        @Override
        public void releasePlayer() {
            stopPlayback();
            if (exoPlayer != null) {
                exoPlayer.S();
                exoPlayer.a0();
                exoPlayer = null;
            }
            trackSelector = null;
            loadControl = null;
            subtitleView = null;
            super.releasePlayer();
        }

        @Override
        public void q()
        {
        }

        @Override
        public void i(int repeatMode) {
            d.b.a.b.i0.e(this, repeatMode);
        }

        @Override
        public void M(boolean shuffleModeEnabled) {
            d.b.a.b.i0.a(this, shuffleModeEnabled);
        }

        @Override
        public void g(boolean isLoading) {
        }

        @Override
        public void f(boolean playWhenReady, int playbackState) {
            Log2.debug(logTag, "EP2 onStateChanged " +
                    (playWhenReady ? "true" : "false") + " " +
                    Integer.toString(playbackState));
            switch (playbackState) {
                case 2: // buffering
                    Log2.info(logTag, "EP2 Buffering " + Integer.toString(exoPlayer.p()));
                    break;
                case 4: // ended
                    onPlaybackEnded();
                    break;
                case 3: // ready
                    onPlaybackReady();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void r() {
            d.b.a.b.i0.f(this);
        }

        @Override
        public void o(d.b.a.b.t error) {
            Log2.debug(logTag, "EP2 onError");
            this.onPlayerError();
        }

        @Override
        public void n(s0 timeline, Object manifest, int reason) {
            d.b.a.b.i0.g(this, timeline, manifest, reason);
        }

        /**
         * Track groups can change while playing, so the stored subtitle choice is applied again
         * each time.
         */
        @Override
        public void D(f0 trackGroups, d.b.a.b.d1.k trackSelections) {
            Log2.info("ExoPlayer2", "TracksChanged");
            onTrackSelected(selectedSubtitleTrack);
        }

        @Override
        public void h(d.b.a.b.h0 playbackParameters) {
        }

        @Override
        protected boolean isAudioSupported(String mimeType) {
            if (mimeType == null)
                return false;

            // && binds tighter than ||, so the audioAc3 setting gates only the "audio/ac3" branch.
            // The other MIME types are accepted whatever the settings say, and a null type is
            // always rejected.
            return mimeType.equalsIgnoreCase("audio/mp4a-latm")
                    || mimeType.equalsIgnoreCase("audio/mpeg")
                    || mimeType.equalsIgnoreCase("audio/mpeg-L1")
                    || mimeType.equalsIgnoreCase("audio/mpeg-L2")
                    || mimeType.equalsIgnoreCase("audio/mp4")
                    || mimeType.equalsIgnoreCase("audio/ac3") && playState.audioAc3
                    ;
        }

        /**
         * Two passes over the same groups: the first counts matches to size the array, the second
         * fills it. Both conditions must stay identical, or the second pass leaves null slots or
         * overruns the array. Returns null, not an empty array, when nothing matches.
         */
        @Override
        public AudioTrackInfo[] getAudioTracks() {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    d.b.a.b.d1.f_2.a trackSelections = trackSelector.g();
                    if (trackSelections != null) {
                        f0 trackGroups = trackSelections.e(trackGroupIndex);
                        if (trackGroups.b > 0) {
                            int trackCount = 0;
                            for (int groupIndex = 0; groupIndex < trackGroups.b; ++groupIndex) {
                                if (trackGroups.a(groupIndex).b > 0
                                        && d.b.a.b.f1.s.l(trackGroups.a(groupIndex).a(0).j)) {
                                    ++trackCount;
                                }
                            }
                            if (trackCount > 0) {
                                AudioTrackInfo[] result = new AudioTrackInfo[trackCount];
                                int index = 0;
                                for (int groupIndex = 0; groupIndex < trackGroups.b; ++groupIndex) {
                                    if (trackGroups.a(groupIndex).b > 0
                                            && d.b.a.b.f1.s.l(trackGroups.a(groupIndex).a(0).j)) {
                                        result[index] = new AudioTrackInfo();
                                        // trackIndex is the group's position among all groups of
                                        // the audio renderer, not its position in the result. That
                                        // position is the value setAudioTrack expects.
                                        result[index].trackIndex = groupIndex;
                                        y format = trackGroups.a(groupIndex).a(0);
                                        // A null format still takes a slot, because the index
                                        // advances anyway, so callers may see an entry with only
                                        // trackIndex set.
                                        if (format != null) {
                                            result[index].bitrate = format.f;
                                            result[index].channelCount = format.w;
                                            result[index].language = format.B;
                                            result[index].mimeType = format.j;
                                            result[index].codecName = getAudioCodecName(result[index].mimeType);
                                            result[index].buildDisplayName();
                                        }
                                        ++index;
                                    }
                                }
                                return result;
                            }
                        }
                    }
                }
            }

            return null;
        }

        // index of the currently selected audio track within its track group
        @Override
        public int getSelectedAudioTrack() {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    d.b.a.b.d1.k currentTracks = exoPlayer.U();
                    if (currentTracks != null && trackSelector.g() != null && currentTracks.a > 0) {
                        for (int i = 0; i < currentTracks.a; ++i) {
                            d.b.a.b.d1.j_2 currentTrackSelection = currentTracks.a(i);
                            if (currentTrackSelection != null
                                    && d.b.a.b.f1.s.l(currentTrackSelection.d(0).j))
                                return trackSelector.g().e(trackGroupIndex).b(currentTracks.a(i).h());
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Uses the same two-pass count-then-fill rule as getAudioTracks, with a match being a
         * first format that passes either check. Returns null when no group matches, and
         * onTrackSelected then leaves the selection untouched.
         */
        public TrackLanguage[] getSubtitleTracks() {
            if (exoPlayer != null) {
                int trackGroupIndex = findTextTrack();
                if (trackGroupIndex >= 0) {
                    d.b.a.b.d1.f_2.a trackSelections = trackSelector.g();
                    if (trackSelections != null) {
                        f0 trackGroups = trackSelections.e(trackGroupIndex);
                        if (trackGroups.b > 0) {
                            int trackCount = 0;
                            for (int groupIndex = 0; groupIndex < trackGroups.b; ++groupIndex) {
                                if (trackGroups.a(groupIndex).b > 0
                                        && (d.b.a.b.f1.s.m(trackGroups.a(groupIndex).a(0).j)
                                                || d.b.a.b.f1.s.k(trackGroups.a(groupIndex).a(0).j))) {
                                    ++trackCount;
                                }
                            }
                            if (trackCount > 0) {
                                TrackLanguage[] result = new TrackLanguage[trackCount];
                                int index = 0;
                                for (int groupIndex = 0; groupIndex < trackGroups.b; ++groupIndex) {
                                    if (trackGroups.a(groupIndex).b > 0
                                            && (d.b.a.b.f1.s.m(trackGroups.a(groupIndex).a(0).j)
                                                    || d.b.a.b.f1.s.k(trackGroups.a(groupIndex).a(0).j))) {
                                        result[index] = new TrackLanguage();
                                        result[index].trackId = groupIndex;
                                        y format = trackGroups.a(groupIndex).a(0);
                                        if (format != null) {
                                            result[index].language = format.B;
                                            result[index].normalizeLanguage();
                                        }
                                        ++index;
                                    }
                                }
                                return result;
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * trackIndex is passed straight through without a range check against the group count.
         */
        @Override
        public void setAudioTrack(int trackIndex) {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    d.b.a.b.d1.f_2.a trackSelections = trackSelector.g();
                    if (trackSelections != null) {
                        f0 trackGroups = trackSelections.e(trackGroupIndex);
                        d.b.a.b.d1.d_2.f_2 af = new d.b.a.b.d1.d_2.f_2(trackIndex,0);
                        trackSelector.Q(trackGroupIndex, trackGroups, af);
                    }
                }
            }
        }

        /**
         * Prefers the first type-1 renderer that y() does not exclude and that has at least one
         * group. Failing that, it returns the last such renderer without groups, and -1 only if
         * there is none.
         */
        private int findAudioTrack() {
            int audioTrack = -1;

            if (exoPlayer != null) {
                for (int i = 0; i < exoPlayer.V(); ++i)
                    if (!trackSelector.y(i))
                        // 1 is the audio renderer type
                        if (exoPlayer.W(i) == 1) {
                            if (trackSelector.g().e(i).b > 0)
                                return i;
                            else
                                audioTrack = i;
                        }
            }
            return audioTrack;
        }


        /**
         * Returns the first type-3 renderer, or -1. Every subtitle method treats -1 as "nothing to
         * do".
         */
        private int findTextTrack() {
            if (exoPlayer != null) {
                for (int i = 0; i < exoPlayer.V(); ++i)
                    // 3 is the text renderer type
                    if (exoPlayer.W(i) == 3)
                        return i;
            }
            return -1;
        }

        /**
         * Builds the player once and reuses it for later URLs. Only the media source is rebuilt
         * per call, and releasePlayer is what forces a fresh build.
         */
        @Override
        public void startPlayback(String url, long position, StreamType type)
        {
            try {
                // loginTime stays 0 unless the whole start succeeds. It is set again only after
                // playback is requested, so an exception leaves it at 0 with no wake lock held.
                playState.loginTime = 0;
                hasVideoSize = false;
                if (exoPlayer == null) {
                    trackSelector = new d.b.a.b.d1.d_2();
                    // Buffer durations come from the settings; bufferMs fills both of its slots.
                    // The allocator uses 64 * 1024 = 65536-byte segments.
                    loadControl = new d.b.a.b.q(
                            new d.b.a.b.e1.p(true, 64 * 1024)
                            , playState.minBufferMs
                            , playState.maxBufferMs
                            , playState.bufferMs
                            , playState.bufferMs
                            , -1
                            , true
                    );
                    // extension renderer mode: 2 = prefer extensions, 1 = extensions on
                    AudioRendererFactory arf = new AudioRendererFactory(iptvTVSTB.this, null, playState.audioAc3 ? 2 : 1);
                    exoPlayer = u.b(context, arf, trackSelector, loadControl);
                    // Listeners are registered before the first media source is passed in, so no
                    // early state or track event is missed.
                    exoPlayer.P(this);
                    exoPlayer.e0(this);
                    exoPlayer.g0(surfaceHolder);
                    exoPlayer.X();
                    exoPlayer.l(this);
                }

                d.b.a.b.e1.s dataSourceFactory = new d.b.a.b.e1.s(iptvTVSTB.this, "Android exoPlayer2", new d.b.a.b.e1.q());
                d.b.a.b.x0.e_2 ef = new d.b.a.b.x0.e_2();
                ef.b(1);
                d.b.a.b.b1.k mediaSource;
                switch (type) {
                    case SST_HLS:
                        mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                        break;
                    // MP4 and every other type, TS included, share the same source construction;
                    // only HLS differs.
                    case SST_MP4: mediaSource = new d.b.a.b.b1.s(Uri.parse(url), dataSourceFactory,
                            ef, null, null); break;
                    default: mediaSource = new d.b.a.b.b1.s(Uri.parse(url), dataSourceFactory,
                                ef, null, null ); break;
                }

                // A zero or negative position means no seek. A positive one is sought before the
                // source is passed in, and the second argument differs between the two paths.
                if (position > 0) {
                    exoPlayer.s(position);
                    exoPlayer.Z(mediaSource, false, true);
                }
                else
                    exoPlayer.Z(mediaSource, true, true);

                Log2.debug(logTag, "setPlay");
                exoPlayer.d0(true);
                playState.loginTime = AppUtils.elapsedRealtimeSeconds();
                acquireWakeLock();
            } catch (Exception e) {
                Log2.error(logTag, "Can not create player" + e);
            }
        }

        /**
         * Subtitles render on top of the video only if a container is given. Otherwise cues are
         * dropped in b(). The view is kept unfocusable so remote-control focus stays on the UI.
         */
        @Override
        public void attachSurfaceView(SurfaceView view, FrameLayout videoContainer) {
            super.attachSurfaceView(view, videoContainer);

            if (videoContainer != null) {
                subtitleView = new SubtitleView(videoContainer.getContext());
                videoContainer.addView(subtitleView);
                subtitleView.setFocusable(false);
                subtitleView.setFocusableInTouchMode(false) ;
                subtitleView.setClickable(false);

                // The size is a fraction of the view height; false means padding is honoured.
                subtitleView.setFractionalTextSize(0.06f, false);

                // Loaded from assets on every attach; createFromAsset throws if the file is
                // absent.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/cour.ttf");
                d.b.a.b.c1.a captionStyle = new d.b.a.b.c1.a(Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, typeface);
                subtitleView.setStyle(captionStyle);
                // 20 dp of padding, for example 30 px at density 1.5 or 40 px at 2.0.
                int pixels = Math.round(20 * getResources().getDisplayMetrics().density);
                subtitleView.setPadding(pixels, pixels, pixels, pixels);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                subtitleView.setLayoutParams(lp);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

}
