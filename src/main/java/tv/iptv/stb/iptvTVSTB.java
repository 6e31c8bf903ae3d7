/*
 * Runs a set-top-box IPTV client as one activity that swaps five fragment pages (login, main menu,
 * TV, VOD, settings) and drives one video player built from one of three back ends. Server work
 * goes out as tasks whose Logger callbacks land back here: login first, then the channel list,
 * then stream URLs for channels or VOD files, plus operator messages. Nearly all timing runs
 * through the single handler field, whose runnables carry retries, debounced EPG loads, seek
 * commits, key replay, the clock, the screensaver and sleep. Playback state lives in the shared
 * settings object playState, which is saved before suspend and reloaded on resume. Remote keys
 * pass from dispatchKeyEvent through onKeyDown's configurable remaps into one handler per page.
 */
package tv.iptv.stb;
import android.app.Dialog;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;

import app.iptv.config.AppConfig;
import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.MediaCollection;
import app.iptv.model.Playlist;
import app.iptv.model.Resource;
import app.iptv.model.Segment;
import app.iptv.model2.Session;
import app.iptv.model2.StreamInfo;
import app.task.ChannelOrVodTask;
import app.task.ConfirmMessageTask;
import app.task.LoginTask;
import app.proxy.AppUtils;
import app.proxy.Log2;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import ott.iptv_gen2.stb.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import androidx.fragment.app.FragmentTransaction;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapSafeProviderType;
import app.iptv.model.BaseEntry;
import app.iptv.model.MediaInfo;
import app.iptv.model.SectionList;
import app.iptv.model.StatusInfo;
import app.iptv.proxy.ProxyIdleMonitor;
import app.proxy.ProxyServer;
import app.task.ChannelsTask;
import app.task.MessagesTask;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import info.debatty.java.stringsimilarity.JaroWinkler;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;


/**
 * Extends FragmentActivity so that pages can be hidden and shown with support-library fragment
 * transactions. The nested player classes and runnables are inner classes, so they read and write
 * this instance's fields directly.
 */
public class iptvTVSTB extends FragmentActivity {

    /**
     * Multiplier that seekBy applies to each step. It rises to 2, 3 or 5 as presses arrive within
     * 300 ms of each other.
     */
    private float seekScale = 1.0F;

    /**
     * True while dimOverlay covers the screen. dimScreen sets it, undimScreen clears it, and
     * goToSleep clears it just before dimming again.
     */
    private Boolean isDimmed;
    /**
     * The chained assignment sets isDimmed to FALSE first, then isAsleep, so both flags start
     * false.
     */
    private Boolean isAsleep = isDimmed = Boolean.FALSE;

    /**
     * reset clears only label, so text keeps its last value. isEmpty tests label alone.
     */
    class TextState {
        /**
         * label holds the shown form of the search title, and an empty label means no EPG title
         * filter is active. text holds the normalised title that onEpgReady compares against.
         */
        String label;
        String text;

        public TextState() {
            reset();
        }

        public void reset() {
            label = "";
        }

        public boolean isEmpty() {
            return label.isEmpty();
        }
    }

    /**
     * Chooses how a player builds its source. getStreamType picks HLS or TS for channels, while
     * VOD replies always use SST_MP4.
     */
    public enum StreamType {
        SST_TS,
        SST_HLS,
        SST_MP4
    }

    /**
     * Keys of the fragments map. showPage hides every fragment except the one stored under the
     * requested value.
     */
    public enum Screen {
        SP_LOGIN,
        SP_MAIN,
        SP_TV,
        SP_VOD,
        SP_SETTINGS
    }

    /**
     * Registered in onResume and abandoned in onPause. Every focus change is only logged, so
     * playback is neither paused nor ducked when focus is lost.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            Log2.debug(logTag, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log2.warn(logTag, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log2.warn(logTag, "AUDIOFOCUS_LOSS_TRANSIENT");
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                            Log2.debug(logTag, "AUDIOFOCUS_GAIN_TRANSIENT");
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log2.debug(logTag, "AUDIOFOCUS_GAIN");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log2.debug(logTag, "AUDIOFOCUS_LOSS");
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * One settings object shared with the rest of the app through AppConfig. It carries saved
     * preferences as well as live playback state (playing channel, archive time, seek offsets,
     * pause flag), and save() and load() persist it.
     */
    private AppConfig.Settings playState = AppConfig.getInstance().getSettings();
    private String logTag="iptvSTB";
    /**
     * Page whose key handlers run. showPage copies the old value into previousPage only when the
     * page actually changes.
     */
    protected Screen currentPage;
    protected Screen previousPage = currentPage = Screen.SP_MAIN;
    /**
     * Filled once in onCreate with one fragment per Screen value.
     */
    protected HashMap<Screen, Fragment> fragments = new HashMap<>();
    protected LoginFragment loginFragment;
    protected TvFragment tvScreen;
    protected VodFragment vodFragment;
    protected MainMenuFragment mainFragment;
    protected SettingsFragment settingsFragment;
    protected TextView messageView;
    protected FrameLayout dimOverlay;

    /**
     * Set when resumeFromSleep finds no network. resumeTask then runs startupTask after 500 ms
     * instead of posting it at once.
     */
    private boolean connectPending = false;
    /**
     * The login task in flight. loginAndThen cancels any earlier one, its own callback clears the
     * field, and suspendPlayback cancels it.
     */
    protected LoginTask activeRequest = null;
    /**
     * At most one stream-URL request, for a channel or a VOD file, is live at a time.
     * playChannelAt and loadVod cancel the previous one before starting theirs.
     */
    private ChannelOrVodTask urlRequest = null;
    /**
     * Guards sendShowRequest so that only one channel-list request is outstanding.
     * groupsResponseHandler clears it on any reply.
     */
    private boolean active = false;
    private ChannelListAdapter channelAdapter;
    private ChannelCategoryAdapter categoryAdapter;
    private Session session;
    /**
     * Channel held while the password prompt is up. onPwdOKButton replays it together with
     * pendingPlayTime through playChannel.
     */
    private int pendingChannelId;
    private Logger groupsResponseHandler;
    private long pendingPlayTime;
    /**
     * Counts network checks that found a link but no usable address or no ping reply. checkNetwork
     * reports the first such failure as offline and lets later ones through.
     */
    private int retryCount;
    /**
     * Consecutive playback retries. scheduleRetry derives its delay from this count and gives up
     * at 20, and a non-forced playChannelAt resets it to 0.
     */
    private int playRetryCount = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every runnable posted below runs there.
     */
    public final Handler handler = new Handler();
    private RelativeLayout overlayLayout;
    private EpgAdapter epgAdapter;
    private Toast toast = null;

    /**
     * During a pending long press, lastKeyCode holds the key to run if the key is held and
     * errorCount the key to run on an early release. onKeyDown sets both from a ChannelGroup
     * entry.
     */
    private int errorCount = 0, lastKeyCode = 0;
    /**
     * Polls once per second until ensureConnected succeeds. It then resumes a stream paused before
     * sleep, restarts the update checker and schedules startupTask.
     */
    private Runnable resumeTask = new Runnable() {
        public void run() {
            if (ensureConnected(false)) {
                togglePlayback();
                Log2.debug(logTag, "onResume runnable");
                if (backgroundHelper != null) backgroundHelper.start();
                if (!connectPending) {
                    handler.post(startupTask);
                } else handler.postDelayed(startupTask, 500);
            } else
                handler.postDelayed(resumeTask, 1000);
        }
    };

    /**
     * Logs in with the saved credentials. After that it replays the last channel when a channel
     * list is already loaded, or requests the list, whose reply handler resumes playback itself.
     */
    private Runnable startupTask = new Runnable() {
        public void run() {
            connectPending = false;
            AppUtils.dismissProgressDialog(iptvTVSTB.this);
            loginAndThen(new LoginCallback() {
                @Override
                public void onComplete() {
                    showPage(currentPage);
                    // With channels present it replays after 100 ms. Without them it asks the
                    // server for the list again.
                    playState.allowRetry = channelList.size() > 0;
                    if (playState.allowRetry) handler.postDelayed(playLastChannel, 100);
                    else {
                        sendShowRequest();
                    }
                }
            });
        }
    };

    /**
     * Continuation that loginAndThen runs only after a successful login. A failed login goes to
     * the login page instead, and this callback is never called.
     */
    interface LoginCallback {
        void onComplete();
    }
    /**
     * From the main page with a saved channel, it opens the TV page, whose entry code posts this
     * runnable again. On that second run the page is already TV, so resumePlayback plays the saved
     * channel.
     */
    private Runnable playLastChannel = new Runnable() {
        public void run() {
            Log2.debug(logTag, "Play Last Channel");
            if (currentPage == Screen.SP_MAIN && hasSavedPosition()) showPage(Screen.SP_TV);
            else resumePlayback();
        }
    };

    // Re-sends the stored key code as a key-down event
    private Runnable keyDispatchTask = new Runnable() {
        @Override
        public void run() {
            // activeIndex holds the key code of the last accepted key-down, so 0 means there is
            // nothing to replay.
            if (activeIndex > 0) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, activeIndex);
                iptvTVSTB.this.dispatchKeyEvent(keyEvent);
            }
        }
    };
    /**
     * Key code of the last accepted key-down. dispatchKeyEvent compares each new key-down with it
     * to throttle repeats of the same key.
     */
    private int activeIndex = 0;
    /**
     * Elapsed-realtime milliseconds of the last accepted key-down. clockTask also measures the
     * sleep countdown from it.
     */
    long lastKeyDownTime = 0;
    /**
     * idleStart starts the screensaver countdown and is reset by keys and playback events.
     * lastEventTime limits the vendor-domain probe in ensureConnected to once every 5 s.
     */
    private long idleStart = 0, lastEventTime = 0;
    /**
     * Loads the EPG for the channel and date now selected on the TV page. Selection listeners post
     * it 200 ms later and cancel earlier posts, so fast scrolling loads only the row where the
     * cursor stops.
     */
    private Runnable epgDelayRunnable = () -> {
        Log2.debug(logTag, "epgDelay run");
        updateEpg();
    };
    /**
     * Elapsed seconds of the last day change or date click. Day-flip keys wait until at least a
     * second has passed, so a held key moves one day at a time.
     */
    private long epgDelayStart = 0;
    /**
     * Set while a message request started by loadAppConfig is outstanding. epgResponseHandler
     * clears it once the reply is handled.
     */
    private boolean frozen = false;
    /**
     * Digits typed so far on the TV page. The first digit replaces it, and each later one
     * multiplies it by 10 and adds the new digit.
     */
    private int channelNumber = 0;
    /**
     * Commits the typed number. It leaves the number state, and when a channel has that number it
     * selects it in the list, also playing it live if the lists are hidden.
     */
    private Runnable channelNumberDone = new Runnable() {
        @Override
        public void run() {
            if (currentPage == Screen.SP_TV && tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_CHANNEL_NUM) {
                tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                Log2.debug(logTag, "Entered Channel Number " + Integer.toString(channelNumber));
                if (channelNumber > 0) {
                    // Only a positive id is used. Any other result drops the number without a
                    // message.
                    int chid = channelAdapter.getChannelIdByNumber(channelNumber);
                    if (chid > 0) {
                        if (!tvScreen.isListsVisible())
                            playChannel(chid, 0);
                        tuneChannel(chid);
                    }
                }
            }
        }
    };
    /**
     * Scrolls the channel list to the selected category. groupSelectListener posts it 250 ms after
     * a selection, and groupClickListener runs the same scroll at once.
     */
    private Runnable groupDelayTask = new Runnable() {
        @Override
        public void run() {
            Log2.debug(logTag, "groupDelay run");
            tvScreen.scrollChannelsToCategory();
        }
    };
    /**
     * Fires when a remapped key has been held for minBufferMs. It runs the long-press key and
     * clears both fields, so the later onKeyUp falls through to the default handling.
     */
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            if (lastKeyCode > 0) {
                Log2.debug(logTag, "Run long key " + Integer.toString(lastKeyCode));
                handleKey(lastKeyCode, false);
                lastKeyCode = 0;
                errorCount = 0;
            }
        }
    };
    /**
     * Rows for the channel adapter: the generated favourites collection first, then every server
     * section. buildChannelGroups rebuilds it from scratch.
     */
    private ArrayList<MediaCollection> channelList = new ArrayList<>();
    /**
     * Receives the stream URL for a channel. Success starts the player, while a server status, a
     * null reply or a session error all end in scheduleRetry below.
     */
    private Logger channelResponseHandler = new Logger() {
        @Override
        public void logWithValue(Object source, String action, Object eventData) {
            Logs.log(this, source, action, eventData);
        }

        @Override
        public void log(Object response, String action) {
            // Cleared first, so suspendPlayback and playChannelAt no longer try to cancel a
            // request that has already answered.
            urlRequest = null;
            if (!handleServerError(response)) {
                StreamInfo streamInfo = (StreamInfo) response;
                if (streamInfo != null) {
                    if (streamInfo.getStatus() == null) {
                        // A reply that arrives after the user left the TV page is dropped, and no
                        // retry is scheduled.
                        if (currentPage != Screen.SP_TV) return;
                        if (streamInfo.getUrl().equals("protected")) {
                            // channel needs a password: drop the token and ask for it
                            showToast(getString(R.string.password_required), false);
                            AppConfig.getInstance().setToken("");
                            handlePasswordKey(playState.playingChannel, playState.playingGmt);
                            return;
                        }
                        // String.replace removes every "/ts" and the regex removes every
                        // backslash, so "a\/b/ts" becomes "a/b".
                        streamInfo.setUrl(streamInfo.getUrl().replace("/ts", "").replaceAll("\\\\", ""));
                        markIdleStart();
                        if (player != null)
                            player.startPlayback(streamInfo.getUrl(), 0L, getStreamType(streamInfo.getUrl()));
                        return;
                    }
                    showError(streamInfo.getStatus());
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
            }
            scheduleRetry();
        }
    };
    /**
     * VOD counterpart of channelResponseHandler. It starts the file at the bookmarked lastVodTime
     * and always uses the progressive source type.
     */
    private Logger vodResponseHandler = new Logger() {
        @Override
        public void logWithValue(Object response, String b, Object eventData) {
            Logs.log(this, response, b, eventData);
        }

        @Override
        public void log(Object response, String action) {
            if (!handleServerError(response)) {
                StreamInfo streamInfo = (StreamInfo) response;
                if (streamInfo != null) {
                    if (streamInfo.getStatus() == null) {
                        if (currentPage != Screen.SP_VOD) return;
                        if (streamInfo.getUrl().equals("protected")) {
                            showToast(getString(R.string.password_required), false);
                            AppConfig.getInstance().setToken("");
                            return;
                        }
                        streamInfo.setUrl(streamInfo.getUrl().replace("/ts", "").replaceAll("\\\\", ""));
                        markIdleStart();
                        // With no player (the activity is gone) the url is discarded, and no
                        // retry follows.
                        if (player == null) return;
                        playState.playingVodTime = 0L;
                        // lastVodTime is read once here as the start position and then cleared, so
                        // a later reply for another file starts from 0.
                        player.startPlayback(streamInfo.getUrl(), playState.lastVodTime, StreamType.SST_MP4);
                        playState.lastVodTime = 0L;
                        return;
                    }
                    showError(streamInfo.getStatus());
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
            }
            scheduleRetry();

        }
    };

    /**
     * Prunes the EPG cache and reposts itself every minute. The constructor later assigns an
     * equivalent runnable over this one.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            epgLoader.pruneCache();
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Receives the message list that loadAppConfig requests through MessagesTask. Each message is
     * confirmed to the server by its id and then shown in a dialog of its own.
     */
    private Logger epgResponseHandler = new Logger() {
        @Override
        public void logWithValue(Object response, String action, Object eventData) {
            Logs.log(this, response, action, eventData);
        }

        @Override
        public void log(Object response, String action) {
            if (!handleServerError(response)) {
                Playlist epgPlaylist = (Playlist) response;
                if (epgPlaylist != null) {
                    if (epgPlaylist.getStatus() == null) {
                        // An empty list shows nothing but still clears frozen below.
                        if (epgPlaylist.getItems().size() > 0) {
                            for (int i = 0; i < epgPlaylist.getItems().size(); i++) {
                                Resource res = (Resource) epgPlaylist.getItems().get(i);
                                Map<String, String> params = new HashMap<>();
                                // mids carries the id of this single message, so every message
                                // gets its own confirmation request.
                                params.put("mids", Long.toString(res.getId()));
                                // confirm the message to the server, then show it
                                ConfirmMessageTask confirmer = new ConfirmMessageTask(iptvTVSTB.this, new Logger() {
                                    @Override
                                    public void logWithValue(Object response, String action, Object eventData) {
                                        Logs.log(this, response, action, eventData);
                                    }

                                    @Override
                                    public void log(Object response, String action) {
                                    }
                                }, params);
                                confirmer.start();
                                Rect displayRect = new Rect();
                                Window window = getWindow();

                                // Dialog width and body height are both 60 % of the visible window
                                // frame, e.g. 1152 and 648 px on a 1920x1080 frame.
                                window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

                                View promo = LayoutInflater.from(iptvTVSTB.this).inflate(R.layout.iptv_stb_message, null);

                                Dialog promoMessage = new Dialog(iptvTVSTB.this, R.style.iptvThemeDialog);

                                promo.setMinimumWidth((int) (displayRect.width() * 0.6f));

                                promoMessage.setContentView(promo);

                                ((TextView) promo.findViewById(R.id.lbTitle)).setText(res.getTitle());
                                HtmlTextView desc = promo.findViewById(R.id.lbBody);

                                // Rendering the HTML can throw. Any exception falls back to the
                                // raw body as plain text.
                                try {
                                    desc.setHtml(res.getBody(), new HtmlHttpImageGetter(desc));
                                } catch (Exception e) {
                                    desc.setText(res.getBody());
                                }
                                desc.setMaxHeight((int) (displayRect.height() * 0.6f));

                                promo.findViewById(R.id.btnOKButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        promoMessage.dismiss();
                                    }
                                });
                                promoMessage.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                // Focus is placed on the OK button so the first centre or enter
                                // key press dismisses the dialog.
                                promo.findViewById(R.id.btnOKButton).requestFocus();
                                promoMessage.show();
                            }
                        }
                        frozen = false;
                        return;
                    } else {
                        showError(epgPlaylist.getStatus());
                    }
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
                frozen = false;
            }
        }
    };
    /**
     * Ignored unless the lists panel is open. Otherwise it syncs the EPG selection and shows the
     * selected program's details against the current time.
     */
    public AdapterView.OnItemSelectedListener programSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            Log2.debug(logTag, "epg select");
            tvScreen.syncEpgSelection();
            Segment segment = tvScreen.getCurrentProgram();
            if (segment != null) {
                tvScreen.showProgram(segment, AppUtils.currentTimeSeconds());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private long lastWeatherTime;
    private Date lastUpdate;
    private WeatherClient weatherClient;
    private WeatherConfig weatherConfig;
    private BasePlayerView player;
    private TextView timeView;
    private ImageView logoView;
    private TextView titleView;
    private TextView weatherView;

    /**
     * Sets the program time to the start of the selected date, reloads that day's EPG at once and
     * switches the panel to the EPG list. The timestamp makes day-flip keys wait a second.
     */
    public AdapterView.OnItemClickListener epgClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            tvScreen.setProgramTime(tvScreen.getSelectedDateStart());
            clearEpg();
            updateEpg();
            epgDelayStart = AppUtils.elapsedRealtimeSeconds();
            tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
        }
    };

    /**
     * Same effect as a date click, but debounced: each new selection cancels the pending load and
     * restarts a 200 ms wait.
     */
    public AdapterView.OnItemSelectedListener epgSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            handler.removeCallbacks(epgDelayRunnable);
            tvScreen.setProgramTime(tvScreen.getSelectedDateStart());
            epgDelayStart = AppUtils.elapsedRealtimeSeconds();
            handler.postDelayed(epgDelayRunnable, 200);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * A click skips groupSelectListener's 250 ms wait by cancelling groupDelayTask and scrolling
     * at once, then moves the panel to the channel list.
     */
    public AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            handler.removeCallbacks(groupDelayTask);
            tvScreen.scrollChannelsToCategory();
            tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
        }
    };
    /**
     * Clicking a program replays its channel from the program's start time through the archive
     * path of playChannel.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            tvScreen.syncEpgSelection();
            Segment currentSegment = tvScreen.getCurrentProgram();
            // Plays from the program start only when epgAdapter.canRecord accepts the segment.
            // Otherwise the click has no effect.
            if (currentSegment != null && epgAdapter.canRecord(currentSegment)) {
                tvScreen.hideChannelOverlay();
                playChannel(tvScreen.getCurrentChannelId(), tvScreen.getCurrentProgramStart());
            }
        }
    };
    /**
     * Plays the clicked channel live, at time 0, and closes the lists overlay.
     */
    public AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            tvScreen.setCurrentChannel(id);
            tvScreen.hideChannelOverlay();
            playChannel(tvScreen.getCurrentChannelId(), 0);
        }
    };

    /**
     * Ignored unless the lists panel is open.
     */
    public AdapterView.OnItemSelectedListener groupSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            // The scroll to the category happens 250 ms after the last selection. A click in the
            // meantime performs it at once.
            handler.removeCallbacks(groupDelayTask);
            handler.postDelayed(groupDelayTask, 250);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Moving over channels updates the channel info at once but waits 200 ms before loading the
     * EPG, so only the row where the cursor stops is fetched. Losing the selection cancels the
     * pending load.
     */
    public AdapterView.OnItemSelectedListener channelSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            Log2.debug(logTag, "channel select");
            handler.removeCallbacks(epgDelayRunnable);
            tvScreen.setCurrentChannel(id);
            clearEpg();
            tvScreen.onChannelChanged();
            tvScreen.refreshCurrentProgram();
            Log2.debug(logTag, "epgDelay schedule");
            handler.postDelayed(epgDelayRunnable, 200);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log2.debug(logTag, "epgDelay cancel");
            handler.removeCallbacks(epgDelayRunnable);
        }
    };
    /**
     * Cache behind updateEpg. refreshTask prunes it every minute, and TvFragment receives the same
     * instance in onCreate.
     */
    private EpgCache epgLoader = new EpgCache(this);
    /**
     * Active EPG title filter. onEpgReady keeps only programs whose normalised name is close
     * enough to its text.
     */
    private TextState epgMatcher = new TextState();
    private SectionList categoryList = null;

    /**
     * Created at the end of onCreate, which is why resumeTask checks it for null. It is started on
     * resume and stopped in onPause.
     */
    AutoUpdater backgroundHelper = null;

    /**
     * Last section list received from the server. findChannelById and buildChannelGroups read it.
     */
    private SectionList channelGroups = null;
    // Applies a pending seek once the user stops moving the seek position
    private Runnable screenStateTask = new Runnable() {
        @Override
        public void run() {
            iptvTVSTB tvstb = iptvTVSTB.this;
            Screen page = tvstb.currentPage;
            if (page == Screen.SP_TV) {
                if (tvstb.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_SEEK) {
                    // If the seek state was already left, it returns here without clearing
                    // timeShift or serverStartTime.
                    return;
                }
                iptvTVSTB.this.tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                tvstb1.handler.removeCallbacks(tvstb1.progressTicker);
                iptvTVSTB.this.tvScreen.hideChannelOverlay();
                // On the TV page a seek is applied by restarting the channel at the shifted
                // archive time rather than seeking inside the current stream.
                if (iptvTVSTB.this.playState.timeShift != 0L) {
                    long target = iptvTVSTB.this.playState.getTimeShiftPosition();
                    iptvTVSTB.this.playState.timeShift = 0L;
                    iptvTVSTB.this.playState.serverStartTime = 0L;
                    iptvTVSTB tvstb2 = iptvTVSTB.this;
                    tvstb2.playChannel(tvstb2.playState.playingChannel, target);
                    return;
                }
            } else {
                // The VOD branch applies only while a file plays and the seek state is still
                // active.
                if (page != Screen.SP_VOD || tvstb.vodFragment.getSeekState() != VodFragment.SeekState.VFSS_SEEK
                        || !iptvTVSTB.this.vodFragment.isPlaying()) {
                    return;
                }
                iptvTVSTB.this.vodFragment.setSeekState(VodFragment.SeekState.VFSS_NONE);
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                tvstb1.handler.removeCallbacks(tvstb1.progressTicker);
                iptvTVSTB.this.vodFragment.hidePlayerFrame();
                if (iptvTVSTB.this.playState.timeShift != 0L && iptvTVSTB.this.player != null) {
                    // serverStartTime is in milliseconds and timeShift in seconds. For example, base
                    // 60000 with offset 30 seeks to 90000, capped at the player's duration.
                    long position = iptvTVSTB.this.playState.serverStartTime + iptvTVSTB.this.playState.timeShift * 1000L;
                    long clamped = position > iptvTVSTB.this.player.getDuration() ? iptvTVSTB.this.player.getDuration() : position;
                    iptvTVSTB.this.player.seekTo(clamped);
                }
            }
            // Both seek fields are reset on every path that reaches here, so the next seekBy
            // starts a fresh offset.
            iptvTVSTB.this.playState.timeShift = 0L;
            iptvTVSTB.this.playState.serverStartTime = 0L;
        }
    };
    /**
     * Replays the playing channel as a forced request: live at time 0, or archive at the current
     * position. Being forced, it keeps playRetryCount and the previous-channel memory.
     * scheduleRetry and restartPlayback post it, and stopPlayback cancels it.
     */
    private Runnable epgRefreshTask = new Runnable() {
        public void run() {
            if (iptvTVSTB.this.currentPage == Screen.SP_TV && iptvTVSTB.this.playState.playingChannel > 0) {
                long offset = 0;
                if (iptvTVSTB.this.playState.playingGmt > 0) {
                    offset = iptvTVSTB.this.playState.getCurrentPosition();
                }
                iptvTVSTB.this.playChannelAt(iptvTVSTB.this.playState.playingChannel, offset, true);
            }
        }
    };
    /**
     * Hides the info banner 4.9 s after showInfoBanner arms it, as long as the panel still reports
     * both visible and open.
     */
    private Runnable resumeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (iptvTVSTB.this.tvScreen.isInfoVisible() && iptvTVSTB.this.tvScreen.isInfoPanelOpen()) {
                iptvTVSTB tvstb = iptvTVSTB.this;
                tvstb.handler.removeCallbacks(tvstb.progressTicker);
                iptvTVSTB.this.tvScreen.clearInfoPanelOpen();
                iptvTVSTB.this.tvScreen.hideChannelOverlay();
            }
        }
    };
    /**
     * Minute index of elapsed realtime last seen by clockTask, used to refresh the EPG once per
     * minute.
     */
    private long lastMinute = 0L;
    // Ticks every second: clock, per-minute EPG refresh, screensaver and sleep timers
    private Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            iptvTVSTB tvstb = iptvTVSTB.this;
            // Reposting before the work keeps the one-second cadence. Only removeCallbacks in
            // suspendPlayback and onStop stops the chain.
            tvstb.handler.postDelayed(tvstb.clockTask, 1000L);
            iptvTVSTB.this.updateClock();
            long now = AppUtils.elapsedRealtimeMillis();
            long previousMinute = iptvTVSTB.this.lastMinute;
            // e.g. 125000 ms elapsed gives minute 2. The lists refresh when this value changes.
            long minute = now / 60000L;
            if (previousMinute != minute) {
                iptvTVSTB.this.lastMinute = minute;
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                if (tvstb1.currentPage == Screen.SP_TV && tvstb1.tvScreen.isListsVisible()) {
                    iptvTVSTB.this.tvScreen.refreshEpg();
                    iptvTVSTB.this.tvScreen.updateClock();
                }
            }
            // Dims only while the player is inactive or a VOD id is set. With screensaverDelay
            // 300, the screen dims 300000 ms after the last markIdleStart.
            if (iptvTVSTB.this.idleStart > 0L && !iptvTVSTB.this.isDimmed
                    && (!iptvTVSTB.this.isPlayerActive() || iptvTVSTB.this.playState.playingVod > 0)
                    && iptvTVSTB.this.playState.screensaverDelay > 0
                    && now - iptvTVSTB.this.idleStart >= iptvTVSTB.this.playState.screensaverDelay * 1000) {
                iptvTVSTB.this.dimScreen();
            }
            // With sleepDelay 3600 and sleepWarning 60, the warning message appears 3600 s after
            // the last key and sleep follows at 3660 s.
            if (iptvTVSTB.this.lastKeyDownTime > 0L && !iptvTVSTB.this.isAsleep && iptvTVSTB.this.playState.sleepDelay > 0) {
                if (now - iptvTVSTB.this.lastKeyDownTime >= (iptvTVSTB.this.playState.sleepDelay + iptvTVSTB.this.playState.sleepWarning) * 1000) {
                    iptvTVSTB.this.goToSleep();
                } else if (now - iptvTVSTB.this.lastKeyDownTime >= iptvTVSTB.this.playState.sleepDelay * 1000
                        && iptvTVSTB.this.messageView.getVisibility() == 4) {
                    iptvTVSTB.this.messageView.setVisibility(View.VISIBLE);
                }
            }
            iptvTVSTB tvstb1 = iptvTVSTB.this;
            // A password prompt that has lost input focus is closed, and focus returns to the
            // lists.
            if (tvstb1.currentPage == Screen.SP_TV && tvstb1.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD
                    && !iptvTVSTB.this.tvScreen.hasPasswordFocus()) {
                iptvTVSTB.this.clearPasswordState();
                iptvTVSTB.this.tvScreen.refreshListFocus();
            }
        }
    };

    /**
     * Runs one ping with a one-second timeout to AppConfig.pingHost and treats exit status 0 as
     * online. waitFor blocks the calling thread, and any exception leaves val at -1, which means
     * offline.
     */
    private boolean hasInternet() {
        Runtime runtime = Runtime.getRuntime();
        int val = -1;
        try {
            Process forever = runtime.exec("/system/bin/ping -c 1 -W 1 " + AppConfig.pingHost);
            val = forever.waitFor();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return val == 0;
    }

    /**
     * Restarts the screensaver countdown in clockTask.
     */
    private void markIdleStart() {
        idleStart = AppUtils.elapsedRealtimeMillis();
    }
    /**
     * Restarts the sleep countdown in clockTask.
     */
    private void resetSleepTimer() {
        lastKeyDownTime = AppUtils.elapsedRealtimeMillis();
    }
    /**
     * Points the clock, date and weather views at the top bar inside the page being shown. A null
     * view clears them all so the overlay methods skip their work. Clearing lastUpdate makes
     * updateTime redraw the date for the new page.
     */
    private void bindTopBar(View v) {
        lastUpdate = null;
        if (v != null) {
            overlayLayout = (RelativeLayout) v.findViewById(ott.iptv_gen2.stb.R.id.tbLayout);
            titleView = (TextView) v.findViewById(ott.iptv_gen2.stb.R.id.tbDate);
            timeView = (TextView) v.findViewById(ott.iptv_gen2.stb.R.id.tbTime);
            weatherView = (TextView) v.findViewById(ott.iptv_gen2.stb.R.id.tbTemp);
            logoView = (ImageView) v.findViewById(ott.iptv_gen2.stb.R.id.tbWeatherImage);
            return;
        }
        overlayLayout = null;
        titleView = null;
        timeView = null;
        weatherView = null;
        logoView = null;
    }
    /**
     * Guarded by isDimmed, so repeated clock ticks start the fade only once.
     */
    private void dimScreen() {
        if (!isDimmed) {
            isDimmed = Boolean.valueOf(true);
            Animation fadeOut = AnimationUtils.loadAnimation(this, ott.iptv_gen2.stb.R.anim.fadeout);
            dimOverlay.setAlpha(0.9f);
            dimOverlay.setVisibility(View.VISIBLE);
            dimOverlay.startAnimation(fadeOut);
        }
    }

    /**
     * suspendPlayback runs before isAsleep is set, because it saves the playback position only
     * while isAsleep is still false. isDimmed is cleared first so dimScreen runs again even if the
     * screensaver has already dimmed the screen.
     */
    private void goToSleep() {
        if (!isAsleep) {
            Log2.debug(logTag, "Sleep");
            messageView.setVisibility(View.INVISIBLE);
            isDimmed = Boolean.valueOf(false);
            dimScreen();
            suspendPlayback();
            isAsleep = true;
        }
    }

    /**
     * Cuts at the first newline (char 10) and also drops the character just before it, so
     * "News\r\nMore" gives "News". A string with no newline, or one that starts with it, comes
     * back whole.
     */
    private String firstLine(String buf) {
        int pos = buf.indexOf(10);
        if (pos > 0)
            return buf.substring(0, pos - 1);
        return buf;
    }
    /**
     * Called every second by clockTask. It redraws the time only while the time view is visible,
     * and fetches weather only while the top bar is shown.
     */
    private void updateClock() {
        if ( timeView != null && timeView.getVisibility() == 0) {
            updateTime();
        }
        boolean weatherEnabled = isWeatherEnabled();
        if ( weatherEnabled) {
            // refresh the weather every four hours
            if (lastWeatherTime == 0 || AppUtils.elapsedRealtimeSeconds() - lastWeatherTime >= 14400) {
                requestWeather();
            }
        }
    }
    /**
     * Requests the channel list with the show parameter. The reply goes to groupsResponseHandler,
     * which clears active again.
     */
    private void sendShowRequest() {
        if (!active) {
            active = true;
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("show", "");
            new ChannelsTask(this, requestParams, groupsResponseHandler).start();
        }
    }
    private void clearPasswordState() {
        if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
            tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
        }
    }
    /**
     * Scales the device density by playState.density, e.g. 320 dpi at 0.75 becomes 240, and pushes
     * it into the resources so layouts inflate at that density. It runs before super.onCreate, on
     * resume and on every configuration change.
     */
    private void applyDensity() {
        Resources resources = getResources();
        DisplayMetrics mtr = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mtr);
        Configuration config = resources.getConfiguration();
        config.densityDpi = Math.round(((float)mtr.densityDpi) * playState.density);
        Log2.debug(logTag, "onCreate DPI=" + Integer.toString(config.densityDpi));
        resources.updateConfiguration(config, mtr);
    }

    private boolean isPlayerActive() {
        return player != null && player.isPlayerActive();
    }
    /**
     * Asks whichever player page is visible to redraw its pause indicator. Other pages are left
     * alone.
     */
    private void updatePauseOverlay() {
        if (currentPage == Screen.SP_TV) {
            tvScreen.updatePauseOverlay();
        } else if (currentPage == Screen.SP_VOD) {
            vodFragment.updatePauseLayout();
        }
    }
    /**
     * Returns whether checkNetwork reports a usable connection. On success it refreshes the vendor
     * domain at most once per 5 s. On failure with w set it shows the waiting dialog, which
     * startupTask later dismisses.
     */
    private boolean ensureConnected(boolean w) {
        if (checkNetwork()) {
            long time = AppUtils.elapsedRealtimeMillis();
            if (time - lastEventTime > 5000) {
                AppConfig.getInstance().tryVendorDomain(this);
                lastEventTime = time;
            }
            return true;
        }
        if (w)
            AppUtils.showProgressDialogFor(iptvTVSTB.this, getString(ott.iptv_gen2.stb.R.string.strWaitingConnection));

        return false;
    }
    private void wakeUpIfSleeping() {
        if (isAsleep) {
            Log2.debug(logTag, "Wakeup");
            resumeFromSleep();
        }
    }
    /**
     * Does nothing without a location. The timestamp is set before the request, so a failed fetch
     * still waits the full four hours before the next attempt.
     */
    public void requestWeather() {
        if (playState.weatherLocation != null && !playState.weatherLocation.equals("")) {
            lastWeatherTime = AppUtils.elapsedRealtimeSeconds();
            // Units setting 1 selects imperial, and any other value metric.
            weatherConfig.unitSystem = playState.weatherUnits == 1 ? WeatherConfig.UNIT_SYSTEM.I : WeatherConfig.UNIT_SYSTEM.M;
            weatherClient.getCurrentCondition(playState.weatherLocation, new WeatherClient.WeatherEventListener() {

                @Override
                public void onConnectionError(Throwable t) {
                }

                @Override
                public void onWeatherError(WeatherLibException wle) {
                }

                @Override
                public void onWeatherRetrieved(CurrentWeather weather) {
                    try {
                        if (weather != null && weather.weather != null) {
                            if (weather.weather.temperature != null) {
                                // e.g. 21.46 formats as "+21.5" followed by the degree sign and C
                                // or F.
                                playState.weatherTemp = String.format("%+.1f", weather.weather.temperature.getTemp())
                                        .concat("\u00B0")
                                        .concat(weatherConfig.unitSystem == WeatherConfig.UNIT_SYSTEM.I ? "F" : "C");
                            }
                            if (weather.weather.currentCondition != null) {
                                playState.weatherIcon = weather.weather.currentCondition.getIcon();
                            }
                        }
                        updateWeather();
                    } catch (Exception e) {
                        Log.d("Weather", e.getMessage());
                    }
                }
            });
        }
    }
    /**
     * Called from onPause and goToSleep. It cancels every pending task that could start playback
     * or act on keys, cancels the login and channel requests, saves the playback position unless
     * already asleep, and then stops the player.
     */
    private void suspendPlayback() {
        handler.removeCallbacks(playLastChannel);
        handler.removeCallbacks(resumeTask);
        handler.removeCallbacks(startupTask);
        handler.removeCallbacks(keyDispatchTask);
        handler.removeCallbacks(clockTask);
        handler.removeCallbacks(progressTicker);
        handler.removeCallbacks(resumeCheckTask);
        handler.removeCallbacks(channelNumberDone);
        handler.removeCallbacks(longPressTask);
        if (activeRequest != null) {
            activeRequest.cancel();
            activeRequest = null;
        }
        // A pending channel request is dropped too; the channel is saved below and resumePlayback
        // asks for it again.
        if (urlRequest != null && currentPage == Screen.SP_TV) {
            urlRequest.cancel();
            urlRequest = null;
        }
        if (!isAsleep) {
            updatePlaybackPosition(true);
            // A VOD file and its position become the bookmark that resumePlayback plays, and on
            // the TV page the channel and its time the last-watched ones, as BACK there saves them
            if (playState.playingVodTime > 0) {
                playState.lastVodId = playState.playingVod;
                playState.lastVodTime = playState.playingVodTime;
            } else if (currentPage == Screen.SP_TV) {
                playState.playingChannelId = playState.playingChannel;
                playState.lastGmt = playState.playingGmt;
            }
            playState.save();
        }
        stopPlayback();
        // On API 17 and below the player shrinks its video frame by 4 px on every later layout.
        if (Build.VERSION.SDK_INT <= 17 && player != null) {
            player.enableSmallMargin();
        }
    }
    private void playChannel(int channelId, long gmt) {
        playChannelAt(channelId, gmt, false);
    }

    /**
     * Builds and sends the stream-URL request for a channel. Before the request goes out, the text
     * track is reapplied, the previous channel is remembered for resumeLastChannel, playback is
     * stopped, and the VOD and pause fields are cleared.
     */
    private void playChannelAt(int channelId, long gmt, boolean isForce) {
        if (player != null) {
            player.selectTrack(playState.defaultTextTrack);
        }

        markIdleStart();
        // A forced replay keeps the previous-channel memory used by resumeLastChannel. Otherwise
        // the old channel and its archive position are recorded.
        if (!isForce && playState.playingChannel > 0) {
            playState.playingFlag = playState.playingChannel;
            if (playState.playingGmt> 0) {
                playState.lastChannelChange = playState.getCurrentPosition();
            } else {
                playState.lastChannelChange = 0;
            }
        }
        stopPlayback();
        playState.playingVod = 0;
        playState.lastUpdateTime = 0;
        playState.serverTimeOffset = 0;
        Map<String, String> params = new HashMap<>();
        // The id is masked to its low 24 bits, which strips the 0x2000000 tag that
        // buildChannelGroups adds to favourite copies, e.g. 0x2000005 becomes 5.
        params.put("cid", String.valueOf(channelId & 16777215));
        if (!isForce) {
            playRetryCount = 0;
        }
        MediaInfo channelInfo = channelAdapter.findChannelById(channelId);
        // Channels whose isPasswordProtected() is false clear the token. Flagged channels send a stored
        // token, or stop here when handlePasswordKey returns true.
        if (channelInfo == null || !channelInfo.isPasswordProtected()) {
            AppConfig.getInstance().setToken("");
        } else if (AppConfig.getInstance().getToken().isEmpty()) {
            if (handlePasswordKey(channelId, gmt)) {
                return;
            }
        } else {
            params.put("protect_code", AppConfig.getInstance().getToken());
        }
        // serverTimeOffset was just set to 0, so its term adds nothing. With d =
        // getChannelDuration, now 1000 and d 7200, the limit is 8181: gmt 9000 sends gmt=-1, gmt
        // 5000 sends 5000 - 7200 = -2200, and a channel with d 0 above the limit plays live with
        // gmt cleared.
        if (gmt > AppUtils.currentTimeSeconds() + getChannelDuration(channelId) - 20 + 1 + playState.serverTimeOffset/1000) {
            if (getChannelDuration(channelId) > 0) {
                params.put("gmt", "-1");
            } else {
                gmt = 0;
            }
        } else if (gmt > 0) {
            params.put("gmt", Long.toString(gmt - getChannelDuration(channelId)));
        }
        // Saved before the request returns, so even a request that never answers leaves this
        // channel as the one to resume.
        playState.playingChannel = channelId;
        playState.playingGmt = gmt;
        playState.playingVodTime = 0;
        playState.save();
        // urlType 1 to 3 force the server's URL kind. Any other value sends no force_url_type.
        switch (playState.urlType) {
            case 1:
                params.put("force_url_type", "mpegts");
                break;
            case 2:
                params.put("force_url_type", "direct_archive");
                break;
            case 3:
                params.put("force_url_type", "hls");
                break;
        }

        if (urlRequest != null) {
            urlRequest.cancel();
        }
        urlRequest = new ChannelOrVodTask(this, this.channelResponseHandler, params, "channel", false);
        urlRequest.start();
    }

    /**
     * Switches back to the channel recorded in playingFlag, at the archive position it had when it
     * was left, or live if it was live.
     */
    private void resumeLastChannel() {
        if (playState.playingFlag > 0) {
            playChannel(playState.playingFlag, playState.lastChannelChange);
        }
    }

    /**
     * Places a generated favourites collection first, followed by all server sections. For each
     * favourite id, in list order, every section is scanned and each match is cloned with the tag
     * bit. A channel listed in two sections is therefore added twice.
     */
    private void buildChannelGroups() {
        channelList.clear();
        List<Integer> favidx = playState.favorites;
        MediaCollection fav_channels = new MediaCollection();
        fav_channels.setTotal(-1);
        fav_channels.setLabel(getString(ott.iptv_gen2.stb.R.string.favorite));
        channelList.add(fav_channels);
        for (Integer idx : favidx)
        {
            for (MediaCollection section : channelGroups.getCollections()) {
                for (MediaInfo channel : section.getEntries()) {
                    if (channel.getFrameRate() == idx.intValue())
                    {
                        // favourite copies are tagged with an extra id bit
                        MediaInfo newchannel = channel.clone();
                        newchannel.setFrameRate(channel.getFrameRate() | 0x2000000);
                        fav_channels.getEntries().add(newchannel);
                    }
                }
            }
        }
        channelList.addAll(channelGroups.getCollections());
    }

    /**
     * Builds the key for fuzzy title matching: first line only, upper case, a fixed list of
     * Cyrillic substrings removed, and every digit removed. Titles that differ only in numbers
     * therefore normalise to the same text.
     */
    private String normalizeTitle(String epg) {
        return firstLine(epg).toUpperCase().replace("Х/Ф", "").replace("Т/С", "").replace("МУЛЬТФИЛЬМ", "").replace("СЕРИЯ", "").replace("СЕРАЛ", "").replace("ПРЕМЬЕРА", "").replace("С.", "").replaceAll("\\d", "");
    }

    /**
     * Runs on every key event from dispatchKeyEvent. It hides the sleep warning and removes the
     * dim layer if it is showing.
     */
    private void undimScreen() {
        if (messageView.getVisibility() != 4) {
            messageView.setVisibility(View.INVISIBLE);
        }
        if (isDimmed) {
            isDimmed = Boolean.valueOf(false);
            dimOverlay.clearAnimation();
            dimOverlay.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Loads, or takes from cache, the EPG for the channel and date now selected on the TV page.
     */
    private void updateEpg() {
        epgLoader.ensureLoaded(tvScreen.getCurrentChannelId(), tvScreen.getSelectedDate());
    }

    /**
     * Seeking is allowed on TV only for channels whose getWidth() is nonzero, and in VOD only
     * while a file with a positive id plays.
     */
    private boolean isPlayable() {
        boolean ret = false;
        if (currentPage == Screen.SP_TV) {
            MediaInfo channelInfo = findChannelById(playState.playingChannel);
            if (channelInfo != null) {
                if (channelInfo.getWidth() != 0) {
                    ret = true;
                }
            }
        } else if (currentPage == Screen.SP_VOD) {
            if (vodFragment.isPlaying() && playState.playingVod > 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Pushes the rebuilt rows into the adapter, then restores list focus and scrolls to the
     * current channel.
     */
    private void refreshChannelList() {
        channelAdapter.setGroups(channelList);
        tvScreen.refreshListFocus();
        tvScreen.scrollToCurrentChannel();
    }

    /**
     * Shared by onResume and by a key press while asleep. It clears sleep and dimming and reloads
     * saved settings. It then posts resumeTask at once, or without network sets connectPending and
     * retries after a second, and restarts the clock.
     */
    private void resumeFromSleep() {
        if (this.isAsleep) {
            this.isAsleep = Boolean.valueOf(false);
            this.messageView.setVisibility(View.INVISIBLE);
        }
        markIdleStart();
        resetSleepTimer();
        undimScreen();
        resetRetryCount();
        playState.load(this);
        restoreScreen();
        // When a TextureView's surface is not yet ready, its video container is made visible again
        // before playback restarts.
        if (this.player != null && !this.player.surfaceReady && this.player.textureView != null) {
            this.player.videoContainer.setVisibility(View.VISIBLE);
        }
        if (ensureConnected(true)) {
            connectPending = false;
            handler.post(resumeTask);
        } else {
            connectPending = true;
            handler.postDelayed(resumeTask, 1000);
        }
        handler.postDelayed(clockTask, 1000);
    }

    /**
     * Timing for seek acceleration in seekBy.
     */
    private long lastSeekTime = 0L;
    private int seekRepeat = 0;


    /**
     * Adds a step of delta seconds, scaled by press rate, to playState.timeShift and shows it.
     * Nothing is played until screenStateTask commits the seek 2 s after the last step. Presses
     * within 300 ms of each other form a run, and run counts of 10, 20 and 40 raise the scale to
     * 2, 3 and 5, so delta 10 at scale 3 moves 30 s.
     */
    private void seekBy(long delta) {
        long curTime = AppUtils.elapsedRealtimeMillis();
        if ((curTime - lastSeekTime) <= 300)
            seekRepeat++;
        else
            seekRepeat = 0;
        if (seekRepeat >= 40) seekScale = 5;
        else if (seekRepeat >= 20) seekScale = 3;
        else if (seekRepeat >= 10) seekScale = 2;
        else seekScale = 1;

        lastSeekTime = curTime;

        long seek = Math.round(delta * seekScale);
        if (currentPage == Screen.SP_TV) {
            if (!isPlayable()) return;
            if (!tvScreen.isListsVisible() && ((tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) || (tvScreen.isFullscreenNormal()))) {
                MediaInfo info = channelAdapter.findChannelById(playState.playingChannel);
                if (info == null) return;
                // forceRefresh with playingGmt 0 means live TV is paused.
                if ((playState.playingGmt == 0) && (playState.forceRefresh)) {
                    // add the elapsed time to the server time offset
                    long newUpdate = AppUtils.elapsedRealtimeMillis();
                    playState.serverTimeOffset += (newUpdate - playState.lastUpdateTime);
                    playState.lastUpdateTime = AppUtils.elapsedRealtimeMillis();
                }
                playState.timeShift += seek;
                // adjustTimeShift receives the channel's getHeight() and getOrientation() times
                // 3600 as its limits.
                playState.adjustTimeShift(info.getHeight(), info.getOrientation() * 3600);
                // Set only on the first step of a seek run. Here it holds elapsed seconds, while
                // the VOD branch stores a player position in ms.
                if (playState.serverStartTime <= 0)
                    playState.serverStartTime = AppUtils.elapsedRealtimeSeconds();
                tvScreen.showSeekTime(playState.timeShift);
                tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_SEEK);
                // Program info follows the prospective position, so the banner shows what the seek
                // would land on.
                tvScreen.loadProgramsFor(playState.playingChannel, playState.getTimeShiftPosition());
                if (!tvScreen.isInfoVisible()) {
                    tvScreen.refreshChannelInfoAt(playState.playingChannel);
                    tvScreen.openInfoPanel();
                } else
                    tvScreen.clearInfoPanelOpen();
            } else {
                return;
            }
        } else if (currentPage == Screen.SP_VOD) {
            if (!isPlayable()) return;

            if (vodFragment.isPlaying() && ((vodFragment.getSeekState() == VodFragment.SeekState.VFSS_SEEK) || (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_NONE))) {
                long duration;
                if (player != null)
                    duration = player.getDuration();
                else
                    return;
                // A player without a known duration cannot be seeked.
                if (duration > 0) {
                    playState.timeShift += seek;
                    long position;
                    // e.g. a start of 60000 ms with steps adding up to -90 gives -30000. timeShift
                    // is then limited to -60, the start of the file.
                    if (playState.serverStartTime <= 0)
                        playState.serverStartTime = player.getPosition();
                    position = playState.serverStartTime + playState.timeShift * 1000;
                    // Past the end, the shift is capped at the remaining seconds, e.g. duration
                    // 100000 and start 60000 give 40.
                    if (position > player.getDuration()) {
                        position = player.getDuration();
                        playState.timeShift = (player.getDuration() - playState.serverStartTime) / 1000;
                    }
                    if (position < 0) {
                        playState.timeShift = (-playState.serverStartTime) / 1000;
                    }
                    vodFragment.showSeekTime(playState.timeShift);
                    vodFragment.setSeekState(VodFragment.SeekState.VFSS_SEEK);
                    vodFragment.refreshAll();
                    if (!vodFragment.isInfoVisible()) {
                        vodFragment.showPlayer();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
        // Each step pushes the commit back, so screenStateTask runs once, 2 s after the last step.
        handler.removeCallbacks(screenStateTask);
        handler.postDelayed(screenStateTask, 2000);
    }

    /**
     * Switches to the next audio track whose mime type the player supports and shows its name.
     * With no tracks, one track, or no other supported track, nothing changes.
     */
    public void nextAudioTrack() {
        if (player == null) return;
        BasePlayerView.AudioTrackInfo[] info = player.getAudioTracks();
        if ((info != null) && (info.length > 1)) {
            int videoTracks = player.getActiveAudioTrack();
            // The search starts from index getActiveAudioTrack() and moves forward, wrapping to 0.
            int curTrack = videoTracks;
            int nextTrack = curTrack + 1;
            if (nextTrack >= info.length) nextTrack = 0;
            while ((nextTrack != curTrack) && (!player.isAudioSupported(info[nextTrack].mimeType))) {
                nextTrack++;
                if (nextTrack >= info.length) nextTrack = 0;
            }
            if (curTrack != nextTrack) {
                player.setAudioTrack(info[nextTrack].trackIndex);
                showToast(info[nextTrack].displayName, true);
            }
        }
    }

    // Close session
    protected void releaseLibrary() {
        Session.logout();
    }

    /**
     * Steps through cc_array, where entry 0 pairs with text track -1 and entry i with track i-1.
     * With four entries, track -1 moves to 0, track 1 to 2, and track 2 wraps to entry 0, which is
     * track -1. The choice is saved as defaultTextTrack, which playChannelAt reapplies.
     */
    public void cycleCaptions() {
        if (player == null) return;
        String[] list = getResources().getStringArray(R.array.cc_array);
        if ((list == null) || (list.length <= 1)) return;
        int selected = (player.getSelectedTrack()) + 1 + 1;
        if (selected >= list.length) selected = 0;
        playState.defaultTextTrack = (selected) - 1;
        playState.save();
        player.selectTrack(playState.defaultTextTrack);
        showToast(list[selected],true);
    }

    /**
     * Moves the list cursor and channel info to a channel without starting it. The EPG load is
     * rescheduled 200 ms later, and the banner is shown when the lists are hidden.
     */
    protected void tuneChannel(int channelId) {
        if (!tvScreen.isListsVisible()) {
            showInfoBanner();
        }
        handler.removeCallbacks(epgDelayRunnable);
        tvScreen.onChannelChanged();
        tvScreen.selectChannel(channelId);
        tvScreen.scrollToCurrentChannel();
        tvScreen.refreshChannelInfoAt(channelId);
        tvScreen.loadProgramsFor(channelId, 0L);
        handler.postDelayed(epgDelayRunnable, 200L);
    }

    public void clearEpg() {
        epgAdapter.clear();
    }


    // remap zoom modes that this player setup does not support
    public void setZoomMode(int zoomMode) {
        // Only player type 0 on a SurfaceView remaps: modes 1 and 2 become 3, and modes 6 to 8
        // become 0. Other setups keep every mode.
        if ((playState.playerType == 0) && (playState.videoSurfaceType == 0))
            switch (zoomMode) {
                case 1:
                case 2:
                    zoomMode = 3;
                    break;
                case 6:
                case 7:
                case 8:
                    zoomMode = 0;
                    break;
            }
        playState.zoom = zoomMode;
        showToast(getString(R.string.zoom_caption) + getZoomLabel(playState.zoom), true);
        if (player != null)
            player.refreshLayout();
    }

    /**
     * Switches the visible fragment in one transaction and runs page-entry work only when the page
     * changes. Playback is stopped on every call, even when the page stays the same.
     */
    public void showPage(Screen screen) {
        markIdleStart();
        stopPlayback();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hide any other visible fragments
        for (Map.Entry<Screen, Fragment> entry : fragments.entrySet()) {
            Screen s = entry.getKey();
            Fragment f = entry.getValue();
            // Hiding and showing happen in one transaction, committed by ft.commit() below.
            if (s != screen && f.isVisible())
                ft.hide(f);
        }
        for (Map.Entry<Screen, Fragment> entry : fragments.entrySet()) {
            Screen s = entry.getKey();
            Fragment f = entry.getValue();
            if (s == screen) {
                // Show desired fragment
                ft.show(f);
                final View view = f.getView();
                bindTopBar(view);
                break;
            }
        }
        ft.commit();
        // hide overlay
        hideOverlay();
        if (currentPage != screen) {
            previousPage = currentPage;
            currentPage = screen;
            switch (screen) {
                case SP_MAIN:
                    break;

                case SP_VOD:
                    // Leaving legacy mode rebuilds the player so that the current player-type
                    // setting takes effect.
                    if (playState.legacyMode) {
                        playState.legacyMode = false;
                        recreatePlayer();
                    }
                    // Entering VOD drops any pause, time offset and bookmark, so hasBookmark is
                    // false on arrival.
                    playState.forceRefresh = false;
                    playState.lastUpdateTime = 0;
                    playState.serverTimeOffset = 0;
                    playState.playingVodTime = 0;
                    playState.playingVod = 0;
                    playState.lastVodTime = 0;
                    playState.lastVodId = 0;
                    vodFragment.setScreen(VodFragment.VodScreen.VFS_MAIN);
                    break;

                case SP_TV:
                    if (playState.legacyMode) {
                        playState.legacyMode = false;
                        recreatePlayer();
                    }
                    playState.forceRefresh = false;
                    playState.lastUpdateTime = 0;
                    playState.serverTimeOffset = 0;

                    // TV entry reloads the list and returns to normal fullscreen. It then either
                    // replays the saved channel after 100 ms or opens the lists panel.
                    refreshChannelList();
                    tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                    tvScreen.applyFullscreenState();

                    if (!hasSavedPosition()) {
                        playState.playingChannelId = playState.playingChannel;
                        playState.lastGmt = playState.playingGmt;
                    }
                    if (hasSavedPosition()) {
                        tvScreen.hideChannelOverlay();
                        handler.postDelayed(playLastChannel, 100);
                    } else
                        tvScreen.showListsPanel();
                    break;
                case SP_SETTINGS:
                    break;
            }
        }
        // show overlay
        switch (currentPage) {
            case SP_MAIN:
            case SP_VOD:
                showOverlay();
                break;
        }
    }

    /**
     * Looks only in the server sections, so a favourite copy with bit 0x2000000 resolves to its
     * original after the 24-bit mask. Returns null when no channel matches.
     */
    public MediaInfo findChannelById(int channel) {
        channel &= 0xFFFFFF;

        for (MediaCollection mc : channelGroups.getCollections()) {
            if (mc.getEntries().size() > 0) {
                for (MediaInfo mi : mc.getEntries())
                    if (mi.getFrameRate() == channel)
                        return mi;
            }
        }
        return null;
    }

    /**
     * The first call opens the banner, starts progressTicker after 5 s and arms resumeCheckTask to
     * hide the banner after 4.9 s. A repeat call while the banner is still open only re-arms the
     * hide.
     */
    public void showInfoBanner() {
        if (!tvScreen.isInfoVisible()) {
            tvScreen.loadProgramsFor(playState.playingChannel, playState.getCurrentPosition());
            tvScreen.refreshChannelInfoAt(playState.playingChannel);
            tvScreen.setInfoPanel(true);
            handler.postDelayed(progressTicker, 5000);
        } else {
            if (!tvScreen.isInfoPanelOpen()) {
                return;
            }
            handler.removeCallbacks(resumeCheckTask);
        }

        handler.postDelayed(resumeCheckTask, 4900);
    }

    /**
     * urlType 3 forces HLS. Otherwise an ".m3u8" anywhere in the URL selects HLS and everything
     * else is treated as a transport stream.
     */
    protected StreamType getStreamType(String url) {
        if (playState.urlType == 3)
            return StreamType.SST_HLS;
        else if (url.indexOf(".m3u8") >= 0)
            return StreamType.SST_HLS;
        else
            return StreamType.SST_TS;
    }


    /**
     * Cancels the previous toast, so messages replace each other instead of queueing.
     */
    public void showToast(String message, boolean longMessage) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, message, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The channel's getOrientation() times 3600, e.g. 48 gives 172800. An unknown channel gives 0.
     * playChannelAt measures archive times against this value.
     */
    public long getChannelDuration(int channel) {
        MediaInfo info = channelAdapter.findChannelById(channel);
        if (info != null)
            return info.getOrientation() * 3600;
        else
            return 0;
    }

    public void showOverlay() {
        updateTime();
        updateWeather();
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    public ListAdapter getChannelAdapter() {
        return channelAdapter;
    }

    /**
     * Clears pause state and position fields through playState.reset(), cancels any pending replay
     * and releases the player. It runs before every new channel and on every page switch.
     */
    public void stopPlayback() {
        Log2.debug(logTag, "stopVideo");
        playState.forceRefresh = false;
        playState.lastUpdateTime = 0;
        playState.serverTimeOffset = 0;
        playState.reset();
        handler.removeCallbacks(epgRefreshTask);
        if (player != null) player.releasePlayer();
        tvScreen.updatePauseOverlay();
    }

    /**
     * Indices outside zoom_modes give "Unknown" instead of throwing.
     */
    public String getZoomLabel(int zoom) {
        String[] list = getResources().getStringArray(R.array.zoom_modes);
        if ((zoom >= 0) && (zoom < list.length))
            return list[zoom];
        else
            return "Unknown";
    }

    /**
     * Always shows the message. Codes 2, 11 and 12 also log out and open the login page with the
     * message.
     */
    protected void showError(StatusInfo status) {
        showToast(AppUtils.errorMessage(status, this), false);
        if ((status.getCode() == 11) || (status.getCode() == 12) || (status.getCode() == 2)) {
            Log2.error(logTag, "Error no: " + status.getCode() + " Message: " + status.getMessage());
            reportError(AppUtils.errorMessage(status, this));
            releaseLibrary();

            showPage(Screen.SP_LOGIN);
        }
    }

    public void hideOverlay() {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the visible info panel and returns whether one is visible, and progressTicker
     * keeps reposting only while this returns true. On TV the program shown follows the seek
     * target during a seek and the current position otherwise.
     */
    public boolean seekOrResume() {
        if (currentPage == Screen.SP_TV) {
            if (tvScreen.isInfoVisible()) {
                if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
                    tvScreen.loadProgramsFor(playState.playingChannel, playState.getTimeShiftPosition());
                } else {
                    tvScreen.loadProgramsFor(playState.playingChannel, playState.getCurrentPosition());
                }
                tvScreen.refreshChannelInfoAt(playState.playingChannel);
                return true;
            } else {
                return false;
            }
        } else if (currentPage == Screen.SP_VOD) {
            if (vodFragment.isInfoVisible()) {
                vodFragment.refreshAll();
                return true;
            } else
                return false;
        } else
            return false;
    }

    protected boolean isLibraryReady() {
        return Session.isLoggedIn();
    }

    public void reportError(String eMessage) {
        // the form may be missing
        if (loginFragment != null)
            loginFragment.showError(eMessage);
    }

    /**
     * Requires an active connected network, then a plausible clock and a local IPv4 address not
     * starting with "169.", then a successful ping. A failed check after connecting counts as
     * offline only the first time: retryCount 0 becomes 1 and returns false, and the next failure
     * makes it 2 and returns true.
     */
    public boolean checkNetwork() {
        boolean isON = false;
        NetworkInfo nI = null;
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            nI = connMgr.getActiveNetworkInfo();
        }
        if (nI != null &&
                nI.getState() == NetworkInfo.State.CONNECTED &&
                nI.isConnected()) isON = true;
        if (isON) {

            String sIP4 = AppUtils.getLocalIpAddress(true);
            Log2.debug("Network", "IP Address " + sIP4);
            if ((AppUtils.now().getYear() < 116) || (sIP4.isEmpty()) || (sIP4.startsWith("169."))) {
                retryCount++;
                if (retryCount < 2) return false;
            } else if (!hasInternet()) {
                retryCount++;
                if (retryCount < 2) return false;
            } else
                resetRetryCount();
        }
        return isON;
    }



    /**
     * Hides the status and navigation bars. It is applied in onCreate and onStart and again on
     * every window focus change.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    // set current time on overlay

    public void updateTime() {
        if (timeView == null) return;
        Date curTime = AppUtils.now();
        if (lastUpdate != null) {
            if (curTime.getMinutes() == lastUpdate.getMinutes())
                return;
        }
        if (titleView != null)
            if ((lastUpdate == null) || curTime.getDay() != lastUpdate.getDay())
                // older Android versions
                if (Build.VERSION.SDK_INT < 18) {
                    // Below API 18 the date gets trailing spaces and ellipsizing is switched off.
                    titleView.setMaxLines(1);
                    titleView.setEllipsize(null);
                    titleView.setText(new SimpleDateFormat("EEEE, MMM d       ", Locale.UK).format(curTime));
                } else
                    titleView.setText(new SimpleDateFormat("EEEE, MMM d", Locale.UK).format(curTime));
        timeView.setText(new SimpleDateFormat("HH:mm", Locale.UK).format(curTime));
        lastUpdate = curTime;
    }

    public boolean isWeatherEnabled() {
        return (overlayLayout != null) && (overlayLayout.getVisibility() == View.VISIBLE);
    }

    // update Weather info on overlay

    public void updateWeather() {
        if (weatherView == null) return;
        if ((lastWeatherTime == 0) || (AppUtils.elapsedRealtimeSeconds() - lastWeatherTime >= 4 * 3600))
            requestWeather();
        // use old data
        if (playState.weatherTemp != null)
            weatherView.setText(playState.weatherTemp);
        if ((playState.weatherIcon != null) && (!playState.weatherIcon.equals(""))) {
            weatherClient.getDefaultProviderImage(playState.weatherIcon, new WeatherClient.WeatherImageListener() {
                @Override
                public void onWeatherError(WeatherLibException wle) {
                    if (logoView != null)
                        logoView.setImageBitmap(null);
                }

                @Override
                public void onConnectionError(Throwable t) {
                    if (logoView != null)
                        logoView.setImageBitmap(null);
                }

                @Override
                public void onImageReady(Bitmap bitmap) {
                    if (logoView != null)
                        logoView.setImageBitmap(bitmap);
                }
            });
        } else
            weatherView.setText("");
    }

    /**
     * Starts a message fetch unless one is already outstanding. frozen is the guard, and the reply
     * handler clears it.
     */
    public void loadAppConfig() {
        synchronized (this) {
            if (!frozen) {
                frozen = true;
                HashMap<String, String> data = new HashMap<>();
                new MessagesTask(this, epgResponseHandler, data).start();
            }
        }
    }

    /**
     * Records where playback stands. VOD keeps the player position in ms in playingVodTime, and
     * archive TV moves playingGmt to the current position. Paused live TV with doCheck set becomes
     * an archive time: after 30 s paused, serverTimeOffset 30000 gives now minus 30 minus 12
     * seconds.
     */
    public void updatePlaybackPosition(boolean doCheck) {
        playState.playingVodTime = 0;
        if (currentPage == Screen.SP_VOD) {
            // for VOD just save current playing position
            if (playState.playingVod > 0 && player != null && (player.isPlayerActive() || playState.forceRefresh))
                playState.playingVodTime = player.getPosition();
        } else {
            if ((playState.playingGmt > 0)) {
                playState.playingGmt = playState.getCurrentPosition();
            } else if (doCheck && (playState.playingGmt == 0) && (playState.forceRefresh)) {
                // add the elapsed time to the server time offset
                long newUpdate = AppUtils.elapsedRealtimeMillis();
                playState.serverTimeOffset += (newUpdate - playState.lastUpdateTime);
                playState.lastUpdateTime = AppUtils.elapsedRealtimeMillis();
                playState.playingGmt = AppUtils.currentTimeSeconds() - playState.serverTimeOffset / 1000 - 12L;
            }
        }
        // loginTime, which the players stamp when playback starts, is cleared.
        playState.loginTime = 0;
    }

    public boolean hasSavedPosition() {
        return (playState.playingChannelId > 0);
    }

    public boolean hasBookmark() {
        return (playState.lastVodId > 0);
    }

    /**
     * Cycles through 0 to 8 and wraps. setZoomMode may still remap the chosen mode.
     */
    public void nextZoomMode() {
        if (++playState.zoom > 8) playState.zoom = 0;
        setZoomMode(playState.zoom);
    }

    /**
     * Applies loaded EPG only if it still belongs to what the screen shows: the playing channel
     * for the banner, or the selected channel and date for the lists. Results for anything else
     * are dropped.
     */
    public void onEpgReady(int channel, ArrayList<Segment> data, long time, long gmttime) {

        if (currentPage == Screen.SP_TV) {
            Log2.debug(logTag, "EPG Ready " + Integer.toString(channel));
            if (tvScreen.isInfoVisible()) {
                if (playState.playingChannel == channel) {
                    seekOrResume();
                    tvScreen.refreshChannelInfoAt(playState.playingChannel);
                }
            } else if (tvScreen.isListsVisible()) {
                if ((tvScreen.getCurrentChannelId() & 0xffffff) == channel
                        && tvScreen.getSelectedDate().longValue() == time) {
                    MediaInfo mi = findChannelById(channel);
                    if (mi != null) {
                        Log2.debug(logTag, "EPG Process " + Integer.toString(channel));
                        if (!epgMatcher.isEmpty()) {
                            JaroWinkler similarity = new JaroWinkler();
                            ArrayList<Segment> filtered = new ArrayList<>();
                            for (int j = 0; j < data.size(); j++)
                                if ((data.get(j) != null) && (data.get(j).getName() != null)) {
                                    String sMatch = normalizeTitle(data.get(j).getName());
                                    // Jaro-Winkler similarity runs from 0 to 1, and anything above
                                    // 0.85 counts as the same title.
                                    if (Double.valueOf(similarity.similarity(epgMatcher.text, sMatch)) > 0.85D)
                                        filtered.add(data.get(j));
                                }
                            data = filtered;
                        }
                        epgAdapter.setData(data, time, mi.getWidth() == 1, mi.getHeight());
                        tvScreen.refreshSelection();
                        tvScreen.showProgramAt(AppUtils.currentTimeSeconds());
                    }
                }
            }
        }
    }

    /**
     * Yes starts the update from the settings page on the next handler turn. No switches off
     * automatic updates in playState, which AutoUpdater reads.
     */
    protected void showUpdateDialog(String newVersion) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                settingsFragment.startUpdate();
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        playState.autoUpdate = false;
                        break;
                }
            }
        };
        if (newVersion == null) newVersion = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(iptvTVSTB.this);
        builder.setMessage(String.format(getResources().getString(R.string.strUpdateQuestion), newVersion))
                .setPositiveButton(R.string.strYes, dialogClickListener)
                .setNegativeButton(R.string.strNo, dialogClickListener).show();
    }

    /**
     * Refreshes the info panel every second while seekOrResume reports it visible, and stops
     * reposting once it is hidden.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (seekOrResume()) {
                handler.postDelayed(progressTicker, 1000);
            }
        }
    };

	/**
	 * Java runs the field initializers before this body, so these assignments overwrite them.
	 * refreshTask and keyDispatchTask end up as the runnables created here.
	 */
	public iptvTVSTB() {
		this.pendingChannelId = 0;
		this.pendingPlayTime = 0L;
		this.currentPage = Screen.SP_MAIN;
		this.previousPage = Screen.SP_MAIN;
		this.playRetryCount = 0;
		this.fragments = new HashMap<Screen, Fragment>();
		this.channelGroups = null;
		this.channelList = new ArrayList<MediaCollection>();
		this.active = false;
		this.epgLoader = new EpgCache(this);
		this.refreshTask = new Runnable() {
			@Override
			public void run() {
				iptvTVSTB.this.epgLoader.pruneCache();
				iptvTVSTB.this.handler.postDelayed(this, 60000L);
			}
		};
		this.isAsleep = this.isDimmed = false;
		this.playState = AppConfig.getInstance().getSettings();
		this.backgroundHelper = null;
		this.connectPending = false;
		this.activeIndex = 0;
		this.lastKeyDownTime = 0L;
		this.idleStart = 0L;
		// replays a key press that was throttled in dispatchKeyEvent
		this.keyDispatchTask = new Runnable() {
			@Override
			public void run() {
				if (iptvTVSTB.this.activeIndex > 0) {
					KeyEvent event = new KeyEvent(0, iptvTVSTB.this.activeIndex);
					iptvTVSTB.this.dispatchKeyEvent(event);
				}
			}
		};
		this.errorCount = 0;
		this.lastKeyCode = 0;
		this.urlRequest = null;
		this.seekScale = 1.0f;
	}

	/**
	 * End of stream retries the TV channel when one is set, and moves VOD on to the next episode.
	 */
	public void handlePlaybackEnded() {
		iptvTVSTB.this.markIdleStart();
		if (iptvTVSTB.this.currentPage == Screen.SP_TV) {
			if (iptvTVSTB.this.playState.playingChannel > 0) {
				iptvTVSTB.this.scheduleRetry();
			}
		} else if (iptvTVSTB.this.currentPage == Screen.SP_VOD) {
			iptvTVSTB.this.vodFragment.playNextEpisode();
		}

	}

	/**
	 * From API 24 on, AppConfig wraps the base context before the activity uses it.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Build.VERSION.SDK_INT >= 24 ? AppConfig.getInstance().wrapContext(newBase) : newBase);
	}

	/**
	 * Replays the channel through epgRefreshTask after a delay that grows with playRetryCount: 500
	 * ms for retries 1 to 3, 2500 for 4 and 5, 5000 for 6 to 10 and 10000 for 11 to 19. The 20th
	 * and later retries are not scheduled, and a paused stream is never retried.
	 */
	public void scheduleRetry() {
		this.markIdleStart();
		if (this.playState.forceRefresh) return;
		++this.playRetryCount;
		if (this.playRetryCount >= 20) {
			return;
		}
		// back off the retry delay as failures accumulate
		long n = 500L;
		if (this.playRetryCount > 10) {
			n = 10000L;
		} else if (this.playRetryCount > 5) {
			n = 5000L;
		} else if (this.playRetryCount > 3) {
			n = 2500L;
		}
		AppUtils.prepareRetry();
		this.handler.postDelayed(this.epgRefreshTask, n);
	}

	public void handlePlaybackReady() {
		if (this.currentPage == Screen.SP_VOD) {
			this.vodFragment.hideLoading();
		}

	}

	/**
	 * Pauses the playing stream and sets forceRefresh, which the key handlers treat as paused. The
	 * position is saved and pending replays are cancelled. An inactive player, an already paused
	 * stream, or VOD without a known duration is left alone.
	 */
	public void stopAndSavePosition() {
		if (this.isPlayable() && this.player != null && (this.playState.playingChannel > 0 || this.playState.playingVod > 0) && !this.playState.forceRefresh) {
			if (this.currentPage == Screen.SP_VOD && this.player.getDuration() <= 0L) {
				return;
			}
			this.setControlsVisible(false);
			this.playState.forceRefresh = true;
			// lastUpdateTime marks when the pause began. seekBy and updatePlaybackPosition later
			// add the time since then to serverTimeOffset.
			this.playState.lastUpdateTime = AppUtils.elapsedRealtimeMillis();
			this.savePlaybackState();
			this.handler.removeCallbacks(this.epgRefreshTask);
			this.player.pausePlayback();
		}

	}

	/**
	 * First stop for every key. It undims the screen, swallows keys while asleep, throttles
	 * repeats of the same key, and on the TV page sends D-pad and 92/93 keys straight to onKeyDown
	 * and onKeyUp, bypassing the focused view.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log2.debug(this.logTag, "dispatchKeyEvent " + Integer.toString(event.getKeyCode()) + " " + this.currentPage.name());
		this.undimScreen();
		// While isAsleep is set, every key is consumed. It only refreshes the idle timestamps and
		// wakes the screen.
		if (this.isAsleep) {
			this.idleStart = this.lastKeyDownTime = AppUtils.elapsedRealtimeMillis();
			this.wakeUpIfSleeping();
			return true;
		}

		if (event.getAction() == 0) {
			long t = AppUtils.elapsedRealtimeMillis();
			// throttle repeated presses of the same key
			if (this.activeIndex == event.getKeyCode() && this.lastKeyDownTime > 0L) {
				// A fresh press within maxBufferMs of the previous one is rewritten with repeat
				// count 1, so handlers that ignore repeats ignore it.
				if (event.getRepeatCount() == 0 && t - this.lastKeyDownTime < (long)this.playState.maxBufferMs) {
					event = new KeyEvent(event, event.getEventTime(), 1);
				}
				// With bufferStepMs 400, a press 300 ms after the last one is dropped and replayed
				// in 400 - 300 + 2 = 102 ms. A press 100 ms after gives 302, which is not below
				// 200, so it is dropped for good.
				if (t - this.lastKeyDownTime < (long)this.playState.bufferStepMs) {
					Log2.debug(this.logTag, "skip key " + Integer.toString(event.getKeyCode()));
					long n = (long)this.playState.bufferStepMs - (t - this.lastKeyDownTime) + 2;
					if (n > 0L && n < this.playState.bufferStepMs / 2) {
						this.handler.removeCallbacks(this.keyDispatchTask);
						this.handler.postDelayed(this.keyDispatchTask, n);
					}
					return true;
				}
			}
			// Only accepted key-downs move these markers. Dropped ones leave the timing measured
			// from the earlier accepted press.
			this.activeIndex = event.getKeyCode();
			this.lastKeyDownTime = t;
			this.idleStart = t;
		}


		// Any event that reaches this point cancels a pending replay.
		this.handler.removeCallbacks(this.keyDispatchTask);
		switch (event.getKeyCode()) {
			// The D-pad keys 19 to 23 go straight to onKeyDown only in fullscreen on the TV page
			// with the lists hidden. Elsewhere they take the normal path, so list views can move
			// their selection.
			case 19: case 20: case 21: case 22: case 23: 
			if (this.currentPage != Screen.SP_TV || this.tvScreen.isListsVisible() || 
				!this.tvScreen.isFullscreenNormal() && this.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS && 
				this.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_SEEK) break;
			if (event.getAction() == 0) {
				this.onKeyDown(event.getKeyCode(), event);
			} else if (event.getAction() == 1) {
				this.onKeyUp(event.getKeyCode(), event);
			}
			return true;
			// Keys 92 and 93 reach onTvKey directly on the TV page in every state, even while a
			// list has focus.
			case 92: case 93: 
			if (this.currentPage != Screen.SP_TV) break;
			if (event.getAction() == 0) {
				this.onKeyDown(event.getKeyCode(), event);
			} else if (event.getAction() == 1) {
				this.onKeyUp(event.getKeyCode(), event);
			}
			return true;
		}


		return super.dispatchKeyEvent(event);
	}

	/**
	 * Plays the saved TV channel at its saved time once and clears the saved values, or reloads
	 * the VOD bookmark on the VOD page. Other combinations do nothing.
	 */
	public void resumePlayback() {
		if (this.hasSavedPosition() && this.currentPage == Screen.SP_TV) {
			if (this.tvScreen.getCurrentChannelId() <= 0) {
				this.tvScreen.selectChannel(this.playState.playingChannelId);
			}
			this.playChannel(this.playState.playingChannelId, this.playState.lastGmt);
			this.playState.playingChannelId = 0;
			this.playState.lastGmt = 0L;
			if (!this.tvScreen.isListsVisible()) {
				this.showInfoBanner();
			}
		} else if (this.hasBookmark() && this.currentPage == Screen.SP_VOD) {
			this.loadVod(this.playState.lastVodId);
		}

	}

	/**
	 * Walks forward from the playing channel's row, skipping rows whose view type is not 1, and
	 * wraps to the top once. The row found is played live and tuned.
	 */
	public void nextChannel() {
		if (this.playState.playingChannel > 0) {
			int n = this.channelAdapter.getChannelPosition(this.playState.playingChannel);
			if (n >= 0 && n < this.channelAdapter.getCount()) {
				boolean canWrap = true;
				while (true) {
					if (++n >= this.channelAdapter.getCount()) {
						if (canWrap) {
							canWrap = false;
							n = 0;
						} else break;
					}
					if (this.channelAdapter.getItemViewType(n) != 1) continue;
					break;
				}
				this.playChannel((int)this.channelAdapter.getItemId(n), 0L);
				this.tuneChannel((int)this.channelAdapter.getItemId(n));
			}
		}

	}

	/**
	 * Mirror of nextChannel: walks backward and wraps once to the last row.
	 */
	public void previousChannel() {
		if (this.playState.playingChannel > 0) {
			int n = this.channelAdapter.getChannelPosition(this.playState.playingChannel);
			if (n >= 0 && n < this.channelAdapter.getCount()) {
				boolean canWrap = true;
				while (true) {
					if (--n < 0) {
						if (canWrap) {
							canWrap = false;
							n = this.channelAdapter.getCount() - 1;
						} else break;
					}
					if (this.channelAdapter.getItemViewType(n) != 1) continue;
					break;
				}
				this.playChannel((int)this.channelAdapter.getItemId(n), 0L);
				this.tuneChannel((int)this.channelAdapter.getItemId(n));
			}
		}

	}

	/**
	 * Requests the URL of a VOD file with text tracks switched off. lastVodId is cleared but
	 * lastVodTime is kept, so a bookmark replay starts at its saved position.
	 */
	public void loadVod(int vodId) {
		if (this.player != null) {
			this.player.selectTrack(-1);
		}
		this.markIdleStart();
		this.playState.lastVodId = 0;
		this.playState.playingVod = vodId;
		this.playState.playingVodTime = 0L;
		this.playState.forceRefresh = false;
		this.playState.lastUpdateTime = 0L;
		this.playState.serverTimeOffset = 0L;
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileid", Integer.toString(vodId));
		if (this.urlRequest != null) {
			this.urlRequest.cancel();
		}
		this.urlRequest = new ChannelOrVodTask(this, this.vodResponseHandler, params, "vod", false);
		this.urlRequest.start();
	}

	public long getPlaybackPosition() {
		if (this.player != null) {
			return this.player.getPosition();
		}
		return 0L;
	}

	public long getPlaybackDuration() {
		if (this.player != null) {
			return this.player.getDuration();
		}
		return 0L;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log2.debug(this.logTag, "onConfigurationChanged");
		this.applyDensity();
	}

	/**
	 * Order matters here: the crash handler and weather client come first, density is applied
	 * before super.onCreate, then the layout, adapters and player are built. Finally all five
	 * fragments are added hidden in one transaction before showPage shows the main page.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log2.debug(iptvTVSTB.this.logTag, "Application exception " + e.getMessage());
				// A crash clears playingChannel and saves it before the previous handler runs, so
				// the next start does not reopen that channel automatically.
				iptvTVSTB.this.playState.playingChannel = 0;
				iptvTVSTB.this.playState.save();
				// The previous handler ends the process.
				if (previousHandler != null) previousHandler.uncaughtException(t, e);
			}
		});
		this.weatherConfig = new WeatherConfig();
		try {
			// AppConfig.secretKey is passed through as the weather API key.
			this.weatherConfig.ApiKey = AppConfig.secretKey;
			this.weatherClient = new WeatherClient.ClientBuilder().attach(this).config(this.weatherConfig).provider(new OpenweathermapSafeProviderType()).httpClient(WeatherDefaultClient.class).build();
		}
		catch (WeatherProviderInstantiationException e) {
			e.printStackTrace();
		}
		// Reply to sendShowRequest. On success it stores the sections, rebuilds the channel rows
		// with the stored favourites, and either resumes a saved channel or bookmark or just
		// refreshes the TV list. Any failure ends on the login page.
		this.groupsResponseHandler = new Logger() {
			public void logWithValue(Object value, String msg, Object context) {
				Logs.log(this, value, msg, context);
			}

			public void log(Object value, String msg) {
				iptvTVSTB.this.active = false;
				if (!iptvTVSTB.this.handleServerError(value)) {
					iptvTVSTB.this.channelGroups = (SectionList)value;
					if (iptvTVSTB.this.channelGroups != null) {
						if (iptvTVSTB.this.channelGroups.getStatus() == null) {
							iptvTVSTB.this.playState.favorites = AppConfig.getInstance().getFavorites();
							iptvTVSTB.this.buildChannelGroups();
							if (iptvTVSTB.this.channelList.size() > 0) {
								iptvTVSTB.this.playState.allowRetry = true;
							}
							if (iptvTVSTB.this.hasSavedPosition() || iptvTVSTB.this.hasBookmark()) {
								iptvTVSTB.this.handler.postDelayed(iptvTVSTB.this.playLastChannel, 100L);
								return;
							}
							if (iptvTVSTB.this.currentPage == Screen.SP_TV) {
								iptvTVSTB.this.refreshChannelList();
							}
							return;
						}
						iptvTVSTB.this.showError(iptvTVSTB.this.channelGroups.getStatus());
					} else {
						iptvTVSTB.this.showToast(iptvTVSTB.this.getString(R.string.server_response_corr), false);
					}
				}
				iptvTVSTB.this.showPage(Screen.SP_LOGIN);
			}
		};
		this.getWindow().setFlags(16778241, 16778241);
		this.applyDensity();
		// Passing null instead of savedInstanceState keeps the fragment manager from restoring old
		// fragments, so only the ones added below exist.
		super.onCreate(null);
		this.setContentView(R.layout.iptv_stb_activity);
		this.hideSystemUi();
		this.channelAdapter = new ChannelListAdapter(this, this);
		this.epgAdapter = new EpgAdapter(this);
		this.categoryAdapter = new ChannelCategoryAdapter(this, this.channelList);
		// recreatePlayer looks up R.id.mainFrame, so it must run after setContentView.
		this.recreatePlayer();
		this.getWindow().setSoftInputMode(3);
		this.session = Session.getInstance();
		FrameLayout frame = (FrameLayout)this.findViewById(R.id.mainFrame);
		this.dimOverlay = (FrameLayout)this.findViewById(R.id.dimLayout);
		this.messageView = (TextView)this.findViewById(R.id.tvSleep);
		this.messageView.setVisibility(View.INVISIBLE);
		FrameLayout f = (FrameLayout)this.findViewById(R.id.fragmentsLayout);
		// All five pages are added and hidden in this one transaction. showPage then reveals only
		// the requested one.
		FragmentTransaction mg = this.getSupportFragmentManager().beginTransaction();
		this.mainFragment = new MainMenuFragment(this);
		this.fragments.put(Screen.SP_MAIN, mainFragment);
		mg.add(R.id.fragmentsLayout, this.mainFragment, "MAIN");
		mg.hide(this.mainFragment);
		this.tvScreen = new TvFragment(this, this.channelAdapter, this.epgAdapter, this.categoryAdapter, this.epgLoader);
		this.fragments.put(Screen.SP_TV, this.tvScreen);
		mg.add(R.id.fragmentsLayout, this.tvScreen, "TV");
		mg.hide(this.tvScreen);
		this.vodFragment = new VodFragment(this);
		this.fragments.put(Screen.SP_VOD, this.vodFragment);
		mg.add(R.id.fragmentsLayout, this.vodFragment, "VOD");
		mg.hide(this.vodFragment);
		this.loginFragment = new LoginFragment();
		this.fragments.put(Screen.SP_LOGIN, this.loginFragment);
		mg.add(R.id.fragmentsLayout, this.loginFragment, "LOGIN");
		mg.hide(this.loginFragment);
		this.settingsFragment = new SettingsFragment(this);
		this.fragments.put(Screen.SP_SETTINGS, this.settingsFragment);
		mg.add(R.id.fragmentsLayout, this.settingsFragment, "SETTINGS");
		mg.hide(this.settingsFragment);
		mg.commit();
		this.requestWeather();
		this.showPage(Screen.SP_MAIN);
		this.backgroundHelper = new AutoUpdater(this);
		Log2.debug(this.logTag, "onCreate finished");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.iptv_menu, menu);
		return true;
	}

	protected void onDestroy() {
		if (this.player != null) {
			this.player.releaseViews();
			this.player = null;
		}
		super.onDestroy();
	}

	/**
	 * On TV and VOD pages keys are first looked up in the remote's ChannelGroup list for
	 * playState.rcType. endNumber bits gate a match: 16 or 32 for info shown or not, 1 or 2 for
	 * lists shown or not (VOD accepts only 2), 4 or 8 for normal or on-screen controls. A match
	 * with step 0 redirects to startNumber, and any other match arms a long press.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log2.debug(this.logTag, "onKeyDown " + Integer.toString(keyCode) + " " + this.currentPage.name());
		if (this.currentPage == Screen.SP_TV || this.currentPage == Screen.SP_VOD) {
			ArrayList<AppConfig.ChannelGroup> cg = AppConfig.getInstance().findChannelGroup(this.playState.rcType);
			if (cg != null) {
				for (AppConfig.ChannelGroup g : cg) {
					if (g.keyCode != keyCode) continue;
					boolean match = true;
					if (this.currentPage == Screen.SP_TV) {
						if ((g.endNumber & 48) != 0) {
							match = this.tvScreen.isInfoVisible() ? (g.endNumber & 16) > 0 & match : (g.endNumber & 32) > 0 & match;
						}
						if ((g.endNumber & 3) != 0) {
							match = this.tvScreen.isListsVisible() ? (g.endNumber & 1) > 0 & match : (g.endNumber & 2) > 0 & match;
						}
						if (match && (g.endNumber & 12) != 0) {
							if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_NORMAL) {
								match = (g.endNumber & 4) > 0 & match;
							} else if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
								match = (g.endNumber & 8) > 0 & match;
							} else {
								match = false;
							}
						}
					} else if (!this.vodFragment.isPlaying()) {
						match = false;
					} else {
						if ((g.endNumber & 48) != 0) {
							match = this.vodFragment.isInfoVisible() ? (g.endNumber & 16) > 0 & match : (g.endNumber & 32) > 0 & match;
						}
						if ((g.endNumber & 3) != 0) {
							match = (g.endNumber & 2) > 0 & match;
						}
						if (match && (g.endNumber & 12) != 0) {
							if (this.vodFragment.getSeekState() == VodFragment.SeekState.VFSS_NONE) {
								match = (g.endNumber & 4) > 0 & match;
							} else if (this.vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
								match = (g.endNumber & 8) > 0 & match;
							} else {
								match = false;
							}
						}
					}
					if (!match) continue;
					if (g.step == 0) {
						Log2.debug(this.logTag, "Redirect key " + Integer.toString(keyCode) + " to " + Integer.toString(g.startNumber));
						return this.handleKey(g.startNumber, event.getRepeatCount() > 0);
					}
					// Auto-repeats of an armed key are swallowed, so the long-press timer is not
					// restarted.
					if (event.getRepeatCount() > 0) return true;
					Log2.debug(this.logTag, "Post long key " + Integer.toString(g.step));
					this.lastKeyCode = g.step;
					this.errorCount = g.startNumber;
					// If the key is still down after minBufferMs, longPressTask runs step. An
					// earlier release lets onKeyUp run startNumber instead.
					this.handler.postDelayed(this.longPressTask, (long)this.playState.minBufferMs);
					return true;
				}
			}
		}
		if (this.handleKey(keyCode, event.getRepeatCount() > 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resolves a pending long press. The timer is cancelled and the short-press key is handled, or
	 * the released key itself when startNumber was 0.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log2.debug(this.logTag, "onKeyUp " + Integer.toString(keyCode) + " " + this.currentPage.name());
		if (this.lastKeyCode > 0) {
			this.handler.removeCallbacks(this.longPressTask);
			this.lastKeyCode = 0;
			if (this.errorCount != 0) {
				int key = this.errorCount;
				this.errorCount = 0;
				return this.handleKey(key, false);
			}
			return this.handleKey(keyCode, false);
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onLoginButton(View view) {
		Session.saveCredentials(this.loginFragment.loginField.getText().toString(), this.loginFragment.passwordField.getText().toString());
		this.login();
	}

	/**
	 * Cancel leaves the login page only when the user is logged in or the page was opened from
	 * settings.
	 */
	public void onLoginCancel(View view) {
		if (this.isLibraryReady() || this.previousPage == Screen.SP_SETTINGS) {
			this.showPage(this.previousPage);
		}
	}

	/**
	 * Selected index 0 opens VOD, 1 opens TV and 2 opens settings.
	 */
	public void onMainButtonsClick(View view) {
		switch (this.mainFragment.getSelectedIndex()) {
			case 0: {
				this.showPage(Screen.SP_VOD);
				break;
			}
			case 1: {
				this.showPage(Screen.SP_TV);
				break;
			}
			case 2: {
				this.showPage(Screen.SP_SETTINGS);
				break;
			}
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		this.showPage(Screen.SP_SETTINGS);
		return true;
	}

	/**
	 * The updater stops and playback is suspended and saved before audio focus is given up.
	 */
	public void onPause() {
		Log2.debug(this.logTag, "onPause");
		if (this.backgroundHelper != null) {
			this.backgroundHelper.stop();
		}
		this.suspendPlayback();
		((AudioManager)this.getSystemService("audio")).abandonAudioFocus(this.audioFocusListener);
		super.onPause();
	}

	public void onPwdCancelButton(View view) {
		this.clearPasswordState();
		this.tvScreen.cancelPassword();
	}

	/**
	 * After submitPassword accepts, the held channel and time go through playChannel again.
	 */
	public void onPwdOKButton(View view) {
		if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD && this.tvScreen.submitPassword()) {
			this.clearPasswordState();
			this.playChannel(this.pendingChannelId, this.pendingPlayTime);
		}
	}

	/**
	 * Density is reapplied and audio focus requested before resumeFromSleep restarts playback.
	 */
	public void onResume() {
		Log2.debug(this.logTag, "Resume");
		super.onResume();
		this.applyDensity();
		((AudioManager)this.getSystemService("audio")).requestAudioFocus(this.audioFocusListener, 3, 1);
		this.resumeFromSleep();
	}

	public void onSettingsButton(View view) {
		this.showPage(Screen.SP_SETTINGS);
	}

	/**
	 * The EPG prune cycle starts 10 s after start, and onStop removes it.
	 */
	public void onStart() {
		super.onStart();
		this.handler.postDelayed(this.refreshTask, 10000L);
		this.hideSystemUi();
	}

	/**
	 * Cancels the same tasks as suspendPlayback plus the EPG prune cycle, then stops the player
	 * without saving a position.
	 */
	public void onStop() {
		Log2.debug(this.logTag, "onStop");
		this.handler.removeCallbacks(this.playLastChannel);
		this.handler.removeCallbacks(this.resumeTask);
		this.handler.removeCallbacks(this.startupTask);
		this.handler.removeCallbacks(this.keyDispatchTask);
		this.handler.removeCallbacks(this.clockTask);
		this.handler.removeCallbacks(this.channelNumberDone);
		this.handler.removeCallbacks(this.resumeCheckTask);
		this.handler.removeCallbacks(this.refreshTask);
		this.handler.removeCallbacks(this.longPressTask);
		this.stopPlayback();
		super.onStop();
	}

	public void onTVButton(View view) {
		this.showPage(Screen.SP_TV);
	}

	public void onVODButton(View view) {
		this.showPage(Screen.SP_VOD);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hideSystemUi();
	}



	/**
	 * Routes a key to the handler of the current page. Main and login pages get false, so the
	 * default handling applies.
	 */
	public boolean handleKey(int keyCode, boolean isRepeat) {
		switch (currentPage) {
			case SP_TV:
				return onTvKey(keyCode, isRepeat);
			case SP_VOD:
				return onVodKey(keyCode, isRepeat);
			case SP_SETTINGS:
				return onSettingsKey(keyCode);
			default:
				return false;
		}
	}

	/**
	 * Key handler for the TV page. Most cases ignore auto-repeat, return true to consume the key,
	 * and branch on whether the lists panel is open and on the fullscreen state. Cases that act as
	 * an on-screen control button forward a key and then return false.
	 */
	private boolean onTvKey(int keyCode, boolean isRepeat) {
		switch (keyCode) {
			// Jumps back to the previously played channel, at its saved archive position.
			case 40:
			case 67:
				if (isRepeat) return true;
				resumeLastChannel();
				return true;
			// OK-type keys open the lists in plain fullscreen, commit a pending seek at once, or
			// act as key 85 (play/pause) on the on-screen controls.
			case 41:
			case 66:
			case 172:
			case 23:
				if (isRepeat) return true;
				if (tvScreen.isFullscreenNormal() && !tvScreen.isListsVisible()) {
					tvScreen.showListsPanel();
					return true;
				}
				if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
					handler.removeCallbacks(screenStateTask);
					handler.post(screenStateTask);
					return true;
				}
				if (tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					return true;
				}
				tvScreen.animateOscButton(4);
				handleKey(85, isRepeat);
				tvScreen.updatePlayPauseIcons();
				return false;
			// Outside the lists, keys other than SEARCH toggle the on-screen controls. In the
			// lists they toggle an EPG title filter taken from the selected program and then
			// reload the EPG.
			case 43:
			case 82:
			case 176:
			case 84:
				if (isRepeat) return true;
				if (!tvScreen.isListsVisible() && keyCode != KeyEvent.KEYCODE_SEARCH) {
					if (tvScreen.isFullscreenNormal()) {
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS);
					} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
					}
				} else if (tvScreen.isFullscreenNormal()) {
					if (epgMatcher.isEmpty()) {
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
							tvScreen.syncEpgSelection();
							Segment curProgram = tvScreen.getCurrentProgram();
							if (curProgram != null && curProgram.getName() != null) {
								epgMatcher.label = firstLine(curProgram.getName());
								epgMatcher.text = normalizeTitle(curProgram.getName());
								tvScreen.showSearchImage();
							}
						}
					} else {
						epgMatcher.reset();
						tvScreen.hideSearchImage();
					}
					handler.removeCallbacks(epgDelayRunnable);
					clearEpg();
					updateEpg();
				}
				return true;
			// forceRefresh set means the stream is paused, so this resumes it. Otherwise it
			// pauses.
			case 44:
			case 85:
			case 126:
				if (isRepeat) return true;
				if (this.playState.forceRefresh) {
					checkPlaybackTimeout();
				} else {
					stopAndSavePosition();
				}
				tvScreen.updatePlayPauseIcons();
				return true;
			// Pause only. An already paused stream stays paused.
			case 127:
				if (isRepeat) return true;
				if (!this.playState.forceRefresh) {
					stopAndSavePosition();
				}
				tvScreen.updatePlayPauseIcons();
				return true;
			// Outside the lists this goes to the previous channel. In the EPG list it pages down
			// and, at the bottom, moves to the next day at most once a second. In the other lists
			// it is sent as PAGE_DOWN.
			case 93:
			case 88:
			case 167:
				if (isRepeat) return true;
				if (!tvScreen.isListsVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					Log2.debug(logTag, "CDOWN");
					previousChannel();
				} else if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.onEpgPageDown();
						if (tvScreen.epgListView.getSelectedItemPosition() > 0 && tvScreen.epgListView.getLastVisiblePosition() >= this.epgAdapter.getCount() - 1) {
							if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1) {
								tvScreen.nextDay();
								clearEpg();
								updateEpg();
								epgDelayStart = AppUtils.elapsedRealtimeSeconds();
							}
						} else if (this.epgAdapter.getCount() > 0) {
							tvScreen.epgListView.setSelection(tvScreen.epgListView.getLastVisiblePosition());
						}
					} else {
						KeyEvent nextKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN);
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
							tvScreen.channelsListView.onKeyDown(nextKey.getKeyCode(), nextKey);
						} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
							tvScreen.categoriesListView.onKeyDown(nextKey.getKeyCode(), nextKey);
						}
					}
				}
				return true;
			// Outside the lists this goes to the next channel. In the EPG list it pages up or, at
			// the top, moves to the previous day. In the other lists it is sent as PAGE_UP.
			case 92:
			case 87:
			case 166:
				if (isRepeat) return true;
				if (!tvScreen.isListsVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					Log2.debug(logTag, "CUP");
					nextChannel();
				} else if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						if (tvScreen.epgListView.getFirstVisiblePosition() <= 0) {
							if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1) {
								tvScreen.previousDay();
								clearEpg();
								updateEpg();
								epgDelayStart = AppUtils.elapsedRealtimeSeconds();
							}
						} else if (this.epgAdapter.getCount() > 0) {
							// Places the first visible row near the bottom: the list height minus
							// 2.6 times the selected row's height.
							tvScreen.epgListView.setSelectionFromTop(tvScreen.epgListView.getFirstVisiblePosition(), tvScreen.epgListView.getHeight() - (int) (tvScreen.epgListView.getSelectedView().getHeight() * 2.6f));
						}
					} else {
						KeyEvent prevKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP);
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
							tvScreen.channelsListView.onKeyDown(prevKey.getKeyCode(), prevKey);
						} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
							tvScreen.categoriesListView.onKeyDown(prevKey.getKeyCode(), prevKey);
						}
					}
				}
				return true;
			// Back unwinds one layer at a time: dates list, lists panel, seek, password prompt,
			// on-screen controls, and finally it saves the channel and time and returns to the
			// main menu.
			case 4:
			case 47:
			case 86:
				if (isRepeat) return true;
				if (tvScreen.isListsVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_DATES) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else {
						handler.removeCallbacks(progressTicker);
						handler.removeCallbacks(resumeCheckTask);
						tvScreen.hideChannelOverlay();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
					resetPlaybackState();
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					clearPasswordState();
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
				} else {
					updatePlaybackPosition(true);
					playState.playingChannelId = playState.playingChannel;
					playState.lastGmt = playState.playingGmt;
					playState.save();
					showPage(Screen.SP_MAIN);
				}
				return true;
			// Toggles the info panel. Opening it starts progressTicker after a second and cancels
			// the auto-hide, and closing it stops both.
			case 37:
			case 165:
				if (isRepeat) return true;
				if (!tvScreen.isListsVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					if (!tvScreen.isInfoVisible()) {
						tvScreen.loadProgramsFor(playState.playingChannel, playState.getCurrentPosition());
						tvScreen.refreshChannelInfoAt(playState.playingChannel);
						tvScreen.openInfoPanel();
						handler.removeCallbacks(resumeCheckTask);
						handler.postDelayed(progressTicker, 1000);
					} else {
						handler.removeCallbacks(resumeCheckTask);
						handler.removeCallbacks(progressTicker);
						tvScreen.clearInfoPanelOpen();
						tvScreen.hideChannelOverlay();
					}
				}
				return true;
			case 54:
			case 255:
			case 168:
			case 169:
				if (isRepeat) return true;
				if (!tvScreen.isListsVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					nextZoomMode();
				}
				return true;
			case 29:
			case 222:
				nextAudioTrack();
				return true;
			case 31:
				cycleCaptions();
				return true;
			// Toggles the favourite state of the channel under the list cursor, saves the list and
			// rebuilds the rows.
			case 34:
			case 174:
				if (isRepeat) return true;
				if (tvScreen.isListsVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
					tvScreen.updateCurrentChannel();
					// bit 0x2000000 marks a favorite, the low 24 bits hold the channel id
					int channel = this.playState.pendingChannel;
					List<Integer> favoriteList = this.playState.favorites;
					int newId;
					if ((channel & 0x2000000) > 0) {
						// Boxing to Integer selects List.remove(Object), so the channel id is
						// removed rather than the element at that index.
						favoriteList.remove(new Integer(this.playState.pendingChannel & 0xffffff));
						newId = this.playState.pendingChannel & 0xffffff;
					} else {
						if (!favoriteList.contains(channel)) {
							this.playState.favorites.add(this.playState.pendingChannel);
						}
						newId = this.playState.pendingChannel | 0x2000000;
					}
					// pendingChannel switches to the other form of the id, tagged or plain, to
					// match the rows rebuilt below.
					this.playState.pendingChannel = newId;
					AppConfig.getInstance().saveFavorites(this.playState.favorites);
					buildChannelGroups();
					refreshChannelList();
				}
				return true;
			// Digit keys start or extend a channel number, replacing it when the state is normal
			// and appending in the number state.
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if (isRepeat) return true;
				if (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_CHANNEL_NUM) {
					handler.removeCallbacks(channelNumberDone);
					if (tvScreen.isFullscreenNormal()) {
						channelNumber = keyCode - KeyEvent.KEYCODE_0;
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_CHANNEL_NUM);
					} else {
						channelNumber = channelNumber * 10 + (keyCode - KeyEvent.KEYCODE_0);
					}
					tvScreen.setChannelNumberText(channelNumber);

					// e.g. 1, 2, 3 waits 3 s after the last digit and then commits channel 123,
					// while 1, 0, 0, 1 reaches 1001 and commits at once.
					handler.postDelayed(channelNumberDone, channelNumber > 1000 ? 0 : 3000);
				}
				return true;
			// Up: at the top of the EPG list it moves to the previous day, on the on-screen
			// controls it acts as key 222, and otherwise it seeks +60 s. The password prompt gets
			// false so its fields handle the key.
			case 19:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
					if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1 && tvScreen.epgListView.getSelectedItemPosition() <= 0) {
						tvScreen.previousDay();
						clearEpg();
						updateEpg();
						epgDelayStart = AppUtils.elapsedRealtimeSeconds();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.animateOscButton(2);
					handleKey(222, isRepeat);
					tvScreen.updatePlayPauseIcons();
					return false;
				} else {
					seekBy(60);
				}
				return true;
			// Down: at the bottom of the EPG list it moves to the next day, on the on-screen
			// controls it acts as key 31, and otherwise it seeks -60 s.
			case 20:
				Log2.debug(logTag, "DOWN " + tvScreen.getFullscreenState().toString());
				if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
					if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1 && tvScreen.epgListView.getSelectedItemPosition() >= epgAdapter.getCount() - 1) {
						tvScreen.nextDay();
						clearEpg();
						updateEpg();
						epgDelayStart = AppUtils.elapsedRealtimeSeconds();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.animateOscButton(0);
					handleKey(31, isRepeat);
					tvScreen.updatePlayPauseIcons();
					return false;
				} else {
					seekBy(-60);
				}
				return true;
			// Left moves list focus one column left (dates to EPG, EPG to channels, channels to
			// categories), acts as key 255 on the on-screen controls, or seeks -10 s.
			case 21:
			case 89:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_DATES) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_CATEGORIES);
						tvScreen.syncCategorySelection();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.animateOscButton(1);
					handleKey(255, isRepeat);
					tvScreen.updatePlayPauseIcons();
					return false;
				} else {
					seekBy(-10);
				}
				return true;
			// Right moves list focus one column right, acts as key 165 on the on-screen controls,
			// or seeks +10 s.
			case 22:
			case 90:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListsVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_DATES);
						tvScreen.scrollDatesToSelected();
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
						handler.removeCallbacks(groupDelayTask);
						tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.animateOscButton(3);
					handleKey(165, isRepeat);
					tvScreen.updatePlayPauseIcons();
					return false;
				} else {
					seekBy(10);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * VOD page counterpart of onTvKey. Seeking and most controls work only while a file is
	 * playing, and D-pad keys otherwise return false to reach the fragment's views.
	 */
	private boolean onVodKey(int keyCode, boolean isRepeat) {
		switch (keyCode) {
			case 43:
			case 82:
			case 176:
				if (isRepeat) return true;
				if (vodFragment.getScreen() == VodFragment.VodScreen.VFS_VIDEO) {
					if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_NONE) {
						vodFragment.setSeekState(VodFragment.SeekState.VFSS_ONSCREEN);
					} else if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						vodFragment.setSeekState(VodFragment.SeekState.VFSS_NONE);
					}
				}
				return true;
			case 44:
			case 85:
			case 126:
				if (isRepeat) return true;
				if (playState.forceRefresh) {
					checkPlaybackTimeout();
				} else {
					stopAndSavePosition();
				}
				vodFragment.updateOnscreenButtons();
				return true;
			case 127:
				if (isRepeat) return true;
				if (!playState.forceRefresh) {
					stopAndSavePosition();
				}
				vodFragment.updateOnscreenButtons();
				return true;
			case 4:
			case 86:
				// Back from VOD's main screen stops playback and returns to the main menu. On
				// deeper screens vodFragment goes back one level.
				if (vodFragment.getScreen() == VodFragment.VodScreen.VFS_MAIN) {
					stopPlayback();
					showPage(Screen.SP_MAIN);
				} else {
					vodFragment.goBack();
				}
				return true;
			case 29:
			case 222:
				if (vodFragment.isPlaying()) {
					nextAudioTrack();
				}
				return true;
			case 37:
			case 165:
				if (isRepeat) return true;
				if (vodFragment.isPlaying()
						&& (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN
						|| vodFragment.getSeekState() == VodFragment.SeekState.VFSS_NONE)) {
					if (!vodFragment.isInfoVisible()) {
						vodFragment.showPlayer();
						handler.postDelayed(progressTicker, 1000);
					} else {
						handler.removeCallbacks(progressTicker);
						vodFragment.hidePlayerFrame();
					}
					vodFragment.updateOnscreenButtons();
				}
				return true;
			case 41:
			case 66:
			case 172:
			case 23:
				if (isRepeat) return true;
				if (vodFragment.isPlaying()) {
					if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_SEEK) {
						handler.removeCallbacks(screenStateTask);
						handler.post(screenStateTask);
					} else if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(85, isRepeat);
						vodFragment.updateOnscreenButtons();
						return false;
					}
				}
				return true;
			case 21:
			case 89:
				if (vodFragment.isPlaying()) {
					if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(255, isRepeat);
					} else {
						seekBy(-10);
					}
					return true;
				}
				return false;
			case 22:
			case 90:
				if (vodFragment.isPlaying()) {
					if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(165, isRepeat);
					} else {
						seekBy(10);
					}
					return true;
				}
				return false;
			case 54:
			case 255:
			case 168:
			case 169:
				if (isRepeat) return true;
				if (vodFragment.isPlaying()
						&& (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN
						|| vodFragment.getSeekState() == VodFragment.SeekState.VFSS_NONE)) {
					nextZoomMode();
				}
				return true;
			case 19:
				if (vodFragment.isPlaying()) {
					if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(222, isRepeat);
					} else {
						seekBy(60);
					}
					return true;
				}
				return false;
			// Down seeks -60 s, except on the on-screen controls, where it is consumed without
			// action.
			case 20:
				if (vodFragment.isPlaying()) {
					if (vodFragment.getSeekState() != VodFragment.SeekState.VFSS_ONSCREEN) {
						seekBy(-60);
					}
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Back or key 86 saves the settings and reloads the default key groups. When legacy mode is
	 * set or settings changed, the activity finishes and the process exits. Otherwise the main
	 * page returns.
	 */
	private boolean onSettingsKey(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != 86)
			return false;
		this.playState.save();
		AppConfig.getInstance().loadDefaultGroups();
		if (this.playState.legacyMode || settingsFragment.settingsChanged) {
			finish();
			System.exit(0);
		} else {
			showPage(Screen.SP_MAIN);
		}
		return true;
	}


	/**
	 * Player back end on android.media.MediaPlayer. startPlayback resets the player, binds it to
	 * the SurfaceView or to a Surface made from the TextureView, and prepares asynchronously,
	 * after which onPrepared seeks and starts. Transport streams can be routed through a local
	 * ProxyServer, which pausing throttles and resuming releases.
	 */
	private class MediaPlayerPlayback extends BasePlayerView implements
			SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnErrorListener, ProxyIdleMonitor.Listener
	{

		private boolean proxyEnabled;
		private ProxyServer proxy;
		private MediaPlayer mediaPlayer;
		private Surface surface;
		// Where the source given to startPlayback starts once prepared, in ms
		private long startPosition;



		MediaPlayerPlayback(Context context, boolean enableProxy)
		{
			super(context);
			proxyEnabled = enableProxy;
			// The proxy lives as long as this player object and is stopped only in releaseViews.
			proxy = new ProxyServer();
			proxy.start(3600000,new ProxyIdleMonitor(handler,this,0L));
			initPlayer();
		}
		/**
		 * Creates a MediaPlayer and wires this object as all of its listeners. releasePlayer calls
		 * it again after releasing a playing instance.
		 */
		private void initPlayer()
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){

				@Override
				public boolean onInfo(MediaPlayer p1, int p2, int p3) {
					Log2.info(logTag, "onInfo = " + p2);
					switch (p2)
					{
						// Info codes 3 and 702 stamp loginTime and reveal the video container.
						case 702:
						case 3:
							iptvTVSTB.this.playState.loginTime=AppUtils.elapsedRealtimeSeconds();
							videoContainer.setVisibility(View.VISIBLE);
							break;
						case 701:
							break;
						default:
							break;
					}
					return false;
				}

			});
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
		}
		/**
		 * Applies the layout first when a video size is already known.
		 */
		private void beginVideo()
		{
			Log2.info(logTag, "startVideoPlayback");

			if (hasVideoSize == true)
				updateVideoLayout();

			mediaPlayer.start();
		}

		@Override
		public boolean isPlayerActive()
		{
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}

		@Override
		public void pausePlayback()
		{
			// Pausing needs a prepared, playing instance. The proxy then throttles and the wake
			// lock is released.
			if (mediaPlayer != null && mediaPlayer.isPlaying() && isPrepared)
			{
				mediaPlayer.pause();
				proxy.enableThrottle();
				releaseWakeLock();
			}

		}

		@Override
		public void startPlayback(String url, long position, StreamType type)
		{
			// Without a ready surface the call does nothing at all: no source is set and nothing
			// is retried here.
			if (surfaceReady)
			{
				try
				{
					proxy.disableThrottle();
					iptvTVSTB.this.playState.loginTime=0;
					hasVideoSize = false;
					videoWidth=0;
					videoHeight=0;
					isPrepared = false;
					// Kept for onPrepared, which seeks to it before starting.
					startPosition = position;
					aspectRatio = 1.0f;
					mediaPlayer.reset();
					if (surfaceView != null)
					{
						mediaPlayer.setDisplay(surfaceHolder);
					}
					else
					{
						// The surface of the previous stream is released before the next one is made.
						if (surface != null) surface.release();
						surface = new Surface(textureView.getSurfaceTexture());
						mediaPlayer.setSurface(surface);
					}

					// transport streams go through the local proxy when it is enabled
					if (type == StreamType.SST_TS && proxyEnabled)
					{
						mediaPlayer.setDataSource(iptvTVSTB.this, Uri.parse(proxy.toProxyUrl(url)));
					}
					else
					{
						mediaPlayer.setDataSource(iptvTVSTB.this, Uri.parse(url));
					}

					mediaPlayer.prepareAsync();
					acquireWakeLock();
				}
				catch (IOException e)
				{
					Log2.error(logTag, "Can not create player" + e.toString());
				}
			}
		}

		@Override
		public void resumePlayback()
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying() == false && isPrepared)
			{
				proxy.disableThrottle();
				mediaPlayer.start();
				acquireWakeLock();
			}
		}


		@Override
		public void setAudioTrack(int streamIndex)
		{
			if (mediaPlayer != null)
				mediaPlayer.selectTrack(streamIndex);
		}

		@Override
		public void seekTo(long position)
		{
			if (mediaPlayer != null)
				mediaPlayer.seekTo((int)position);
		}


		@Override
		public void releasePlayer()
		{
			if (surfaceReady)videoContainer.setVisibility(View.INVISIBLE);
			if (mediaPlayer != null)
			{
				// A playing instance is fully released and replaced by a fresh one. An idle one is
				// only reset.
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.setOnPreparedListener(null);
					mediaPlayer.setOnBufferingUpdateListener(null);
					mediaPlayer.setOnCompletionListener(null);
					mediaPlayer.setOnVideoSizeChangedListener(null);
					mediaPlayer.setOnErrorListener(null);
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();

					mediaPlayer = null;
					initPlayer();
				}
				else
				{
					mediaPlayer.reset();
				}
				resetSurfaceFormat();
			}
			releaseWakeLock();
			if (proxy != null) proxy.closeClients();

		}

		@Override
		public void onVideoFormatChanged(com.google.android.exoplayer.MediaFormat format) 
		{
			Log2.info(logTag, "Video Format "+format.toString());
			aspectRatio = format.pixelWidthHeightRatio;
			videoWidth = (int) Math.ceil(format.width * aspectRatio);
			videoHeight = format.height;

			if (textureView != null && videoHeight > 0 && videoWidth > 0)
			{
				textureView.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
			}
			updateVideoLayout();

		}

		@Override
		public void releaseViews()
		{
			proxy.stop();
			proxy=null;
			mediaPlayer = null;
			super.releaseViews();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer p1, int p2)
		{
			Log2.info(logTag, "onBufferingUpdate percent:" + p2);

		}


		@Override
		public void onCompletion(MediaPlayer p1)
		{
			Log2.info(logTag, "onCompletion called");
         	onPlaybackEnded();


		}

		@Override
		public boolean onError(MediaPlayer p1, int p2, int p3)
		{
			Log2.error(logTag, "Error code = " + p2 + " extra code = " + p3);
			switch (p2)
			{
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log2.error(logTag, "unknown media playback error");
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log2.error(logTag, "MEDIA_ERROR_SERVER_DIED");
					scheduleRetry();
					return true;
				default:
					Log2.error(logTag, "generic playback error");
			}

			switch (p3)
			{
				case MediaPlayer.MEDIA_ERROR_IO:
					Log2.error(logTag, "IO media error");
					onPlayerError();
					return true;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					Log2.error(logTag, "media error, malformed");
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					Log2.error(logTag, "unsupported media content");
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					Log2.error(logTag, "media timeout error");
					onPlayerError();
					return true;
				default:
					Log2.error(logTag, "unknown playback error");
			}

			onPlayerError();

			return true;
		}


		@Override
		public void onPrepared(MediaPlayer p1)
		{
			Log2.info(logTag, "onPrepared called");

			// Set before seeking, because pausePlayback and resumePlayback check it.
			isPrepared = true;
			if (startPosition > 0) mediaPlayer.seekTo((int) startPosition);
			beginVideo();
			
			if (videoContainer != null) videoContainer.setVisibility(View.VISIBLE);
         	onPlaybackReady();

		}

		@Override
		public void onVideoSizeChanged(MediaPlayer p1, int p2, int p3)
		{
			Log2.info(logTag, "onVideoSizeChanged called width(" + p2 + ") or height(" + p3 + ")");
			// A zero size is ignored, but an earlier valid size keeps hasVideoSize true so the
			// layout can still use it.
			if (p2 == 0 || p3 == 0)
			{
				Log2.error(logTag,"invalid video width(" + p2 + ") or height(" + p3 + ")");
				if (videoWidth != 0 && videoHeight != 0)
				{
					hasVideoSize = true;
				}
				return;
			}

			hasVideoSize = true;

			videoWidth = (int) Math.ceil(p2 * aspectRatio);
			videoHeight = p3;

			if (textureView != null && videoHeight > 0 && videoWidth > 0)
			{
				textureView.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
			}
		}

		@Override
		public AudioTrackInfo[] getAudioTracks()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				if (mediaPlayer != null)
				{
					MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

					if (tracks != null)
					{
						int count = 0;

						for (int i = 0; i < tracks.length; i++)
						{
							if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
								count++;
						}

						if (count > 0)
						{
							AudioTrackInfo[] trackInfo = new AudioTrackInfo [count];
							int j = 0;

							for (int i = 0; i < tracks.length; i++)
							{
								if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
								{
									trackInfo[j] = new AudioTrackInfo();
									trackInfo[j].trackIndex = i;
									MediaFormat mf = tracks[i].getFormat();

									if (mf != null)
									{
										trackInfo[j].bitrate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
										trackInfo[j].channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
										trackInfo[j].language = mf.getString(MediaFormat.KEY_LANGUAGE);
										trackInfo[j].mimeType = mf.getString(MediaFormat.KEY_MIME);
										trackInfo[j].codecName = getAudioCodecName(trackInfo[j].mimeType);
									}

									trackInfo[j].buildDisplayName();
									j++;
								}
							}

							return trackInfo;
						}
					}
				}
			}
			return null;
		}

		@Override
		public long getPosition()
		{
			if (mediaPlayer != null)
				return mediaPlayer.getCurrentPosition();
			else
				return 0;
		}

		@Override
		public long getDuration()
		{
			if (mediaPlayer != null)
				return mediaPlayer.getDuration();
			else
				return 0;
		}

		// position of the selected audio track among the audio tracks
		@Override
		public int getActiveAudioTrack()
		{
			int result = 0;

			if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				int selectedTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
				MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

				if (tracks != null)
				{
					// Counts the audio tracks before the selected one: tracks [video, audio,
					// audio] with track 2 selected give 1. With no selection getSelectedTrack
					// gives -1 and the result stays 0.
					for (int i = 0; i < selectedTrack; i++)
					{
						if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
							result++;
					}
				}
			}

			return result;
		}


	}



    /**
     * Player back end on ExoPlayer 2. startPlayback builds a SimpleExoPlayer when none exists, and
     * releasePlayer drops it. A DefaultTrackSelector handles audio and subtitle switching, and a
     * SubtitleView is laid over the video.
     */
    private class ExoPlayerImpl extends BasePlayerView implements Player.EventListener, SimpleExoPlayer.VideoListener, TextOutput {
        /**
         * Adds a SurroundDownmixProcessor when downmix (audioMode 1) or AGC is on, and no extra
         * processors otherwise.
         */
        protected class AudioRendererFactory extends DefaultRenderersFactory {
            AudioRendererFactory(Context context, com.google.android.exoplayer2.drm.DrmSessionManager<com.google.android.exoplayer2.drm.FrameworkMediaCrypto> drmSessionManager, int extensionsMode) {
                super(context, drmSessionManager, extensionsMode);
            }

            @Override
            protected AudioProcessor[] buildAudioProcessors() {
                if (playState.audioMode == 1 || playState.audioAgc) {
                    SurroundDownmixProcessor processor = new SurroundDownmixProcessor();
                    processor.setDownmix(playState.audioMode == 1);
                    processor.setFilterEnabled(playState.audioAgc);
                    return new AudioProcessor[]{ processor };
                }

                return new AudioProcessor[0];
            }
        }

        private SubtitleView subtitleView = null;
        private SimpleExoPlayer exoPlayer = null;
        private DefaultTrackSelector trackSelector = null;
        private LoadControl loadControl = null;

        ExoPlayerImpl(Context context)
        {
            super(context);
            Log2.debug(logTag, "FFMPEG Version " + FfmpegLibrary.getVersion());
        }

        @Override
        public void onSurfaceSizeChanged(int w, int h) {
            SimpleExoPlayer.VideoListener.super.onSurfaceSizeChanged(w, h);
        }

        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleView != null)
                subtitleView.onCues(cues);
        }

        @Override
        public void onVideoSizeChanged(int w, int h, int unappliedRotation, float pixelWidthHeightRatio) {
            Log2.debug(logTag, "onVideoSizeChanged called");
            if (w == 0 || h == 0) {
                Log2.error(logTag, "invalid video width(" + w + ") or height(" + h + ")");
                return;
            }

            hasVideoSize = true;
            videoWidth = (int) Math.ceil(w * pixelWidthHeightRatio);
            videoHeight = h;
            aspectRatio = pixelWidthHeightRatio;

            updateVideoLayout();
            videoContainer.setVisibility(View.VISIBLE);
        }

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
                        trackSelector.setRendererDisabled(3, false);
                        MappingTrackSelector.MappedTrackInfo trackSelections = trackSelector.getCurrentMappedTrackInfo();
                        if (trackSelections != null) {
                            DefaultTrackSelector.SelectionOverride f = new DefaultTrackSelector.SelectionOverride(trackIndex, 0);
                            trackSelector.setSelectionOverride(trackGroupIndex, trackSelections.getTrackGroups(trackGroupIndex), f);
                        }
                        return;
                    }
                }
                // no valid subtitle track: disable text output
                trackSelector.setRendererDisabled(3, true);
                trackSelector.clearSelectionOverrides(trackGroupIndex);
            }
        }

        @Override
        public boolean isPlayerActive() {
            return exoPlayer != null;
        }

        @Override
        public void pausePlayback() {
            // 3 is the ready state
            if (exoPlayer != null && exoPlayer.getPlaybackState() == 3) {
                exoPlayer.setPlayWhenReady(false);
                this.releaseWakeLock();
            }
        }

        @Override
        public void resumePlayback() {
            if (exoPlayer != null && exoPlayer.getPlaybackState() == 3) {
                exoPlayer.setPlayWhenReady(true);
                this.acquireWakeLock();
            }
        }

        public void stopPlayback() {
            if (exoPlayer != null)
                exoPlayer.stop();
            releaseWakeLock();
            videoContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void seekTo(long position) {
            if (exoPlayer != null) {
                exoPlayer.seekTo(position);
            }
        }

        @Override
        public long getPosition() {
            if (exoPlayer != null) {
                long position = exoPlayer.getCurrentPosition();
                return position;
            }
            return 0;
        }

        @Override
        public long getDuration() {
            if (exoPlayer != null) {
                long duration = exoPlayer.getDuration();
                return duration;
            }
            return 0;
        }

        @Override
        public void releasePlayer() {
            // Drops the player, selector and load control so the next startPlayback builds fresh
            // ones.
            stopPlayback();
            if (exoPlayer != null) {
                exoPlayer.clearVideoSurface();
                exoPlayer.release();
                exoPlayer = null;
            }
            trackSelector = null;
            loadControl = null;
            subtitleView = null;
            super.releasePlayer();
        }

        @Override
        public void onRenderedFirstFrame()
        {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log2.debug(logTag, "EP2 onStateChanged " +
                    (playWhenReady ? "true" : "false") + " " +
                    Integer.toString(playbackState));
            switch (playbackState) {
                case 2: // buffering
                    Log2.info(logTag, "EP2 Buffering " + Integer.toString(exoPlayer.getBufferedPercentage()));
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
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log2.debug(logTag, "EP2 onError");
            this.onPlayerError();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log2.info("ExoPlayer2", "TracksChanged");
            // Reapplies the remembered subtitle choice to the new set of tracks.
            onTrackSelected(selectedTrack);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        protected boolean isAudioSupported(String mimeType) {
            if (mimeType == null)
                return false;

            return mimeType.equalsIgnoreCase("audio/mp4a-latm")
                    || mimeType.equalsIgnoreCase("audio/mpeg")
                    || mimeType.equalsIgnoreCase("audio/mpeg-L1")
                    || mimeType.equalsIgnoreCase("audio/mpeg-L2")
                    || mimeType.equalsIgnoreCase("audio/mp4")
                    || mimeType.equalsIgnoreCase("audio/ac3") && playState.audioAc3
                    ;
        }

        @Override
        public AudioTrackInfo[] getAudioTracks() {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    MappingTrackSelector.MappedTrackInfo trackSelections = trackSelector.getCurrentMappedTrackInfo();
                    if (trackSelections != null) {
                        TrackGroupArray trackGroups = trackSelections.getTrackGroups(trackGroupIndex);
                        if (trackGroups.length > 0) {
                            int trackCount = 0;
                            for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                                if (trackGroups.get(groupIndex).length > 0
                                        && MimeTypes.isAudio(trackGroups.get(groupIndex).getFormat(0).sampleMimeType)) {
                                    ++trackCount;
                                }
                            }
                            if (trackCount > 0) {
                                AudioTrackInfo[] result = new AudioTrackInfo[trackCount];
                                int index = 0;
                                for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                                    if (trackGroups.get(groupIndex).length > 0
                                            && MimeTypes.isAudio(trackGroups.get(groupIndex).getFormat(0).sampleMimeType)) {
                                        result[index] = new AudioTrackInfo();
                                        result[index].trackIndex = groupIndex;
                                        Format format = trackGroups.get(groupIndex).getFormat(0);
                                        if (format != null) {
                                            result[index].bitrate = format.bitrate;
                                            result[index].channelCount = format.channelCount;
                                            result[index].language = format.language;
                                            result[index].mimeType = format.sampleMimeType;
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
        public int getActiveAudioTrack() {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    TrackSelectionArray currentTracks = exoPlayer.getCurrentTrackSelections();
                    if (currentTracks != null && trackSelector.getCurrentMappedTrackInfo() != null && currentTracks.length > 0) {
                        for (int i = 0; i < currentTracks.length; ++i) {
                            TrackSelection currentTrackSelection = currentTracks.get(i);
                            if (currentTrackSelection != null
                                    && MimeTypes.isAudio(currentTrackSelection.getFormat(0).sampleMimeType))
                                return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(trackGroupIndex).indexOf(currentTracks.get(i).getTrackGroup());
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Same counting pattern as getAudioTracks, for text and application formats. trackId is
         * the group index that onTrackSelected overrides.
         */
        public TrackLanguage[] getSubtitleTracks() {
            if (exoPlayer != null) {
                int trackGroupIndex = findTextTrack();
                if (trackGroupIndex >= 0) {
                    MappingTrackSelector.MappedTrackInfo trackSelections = trackSelector.getCurrentMappedTrackInfo();
                    if (trackSelections != null) {
                        TrackGroupArray trackGroups = trackSelections.getTrackGroups(trackGroupIndex);
                        if (trackGroups.length > 0) {
                            int trackCount = 0;
                            for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                                if (trackGroups.get(groupIndex).length > 0
                                        && (MimeTypes.isText(trackGroups.get(groupIndex).getFormat(0).sampleMimeType)
                                                || MimeTypes.isApplication(trackGroups.get(groupIndex).getFormat(0).sampleMimeType))) {
                                    ++trackCount;
                                }
                            }
                            if (trackCount > 0) {
                                TrackLanguage[] result = new TrackLanguage[trackCount];
                                int index = 0;
                                for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                                    if (trackGroups.get(groupIndex).length > 0
                                            && (MimeTypes.isText(trackGroups.get(groupIndex).getFormat(0).sampleMimeType)
                                                    || MimeTypes.isApplication(trackGroups.get(groupIndex).getFormat(0).sampleMimeType))) {
                                        result[index] = new TrackLanguage();
                                        result[index].trackId = groupIndex;
                                        Format format = trackGroups.get(groupIndex).getFormat(0);
                                        if (format != null) {
                                            result[index].language = format.language;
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

        @Override
        public void setAudioTrack(int trackIndex) {
            if (exoPlayer != null) {
                int trackGroupIndex = findAudioTrack();
                if (trackGroupIndex >= 0) {
                    MappingTrackSelector.MappedTrackInfo trackSelections = trackSelector.getCurrentMappedTrackInfo();
                    if (trackSelections != null) {
                        TrackGroupArray trackGroups = trackSelections.getTrackGroups(trackGroupIndex);
                        DefaultTrackSelector.SelectionOverride af = new DefaultTrackSelector.SelectionOverride(trackIndex,0);
                        trackSelector.setSelectionOverride(trackGroupIndex, trackGroups, af);
                    }
                }
            }
        }

        /**
         * Returns the first enabled audio renderer that has track groups, otherwise the last
         * enabled audio renderer without any, otherwise -1.
         */
        private int findAudioTrack() {
            int audioTrack = -1;

            if (exoPlayer != null) {
                for (int i = 0; i < exoPlayer.getRendererCount(); ++i)
                    if (!trackSelector.getRendererDisabled(i))
                        // 1 is the audio renderer type
                        if (exoPlayer.getRendererType(i) == 1) {
                            if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length > 0)
                                return i;
                            else
                                audioTrack = i;
                        }
            }
            return audioTrack;
        }


        /**
         * Returns the first renderer of the text type, enabled or not, or -1.
         */
        private int findTextTrack() {
            if (exoPlayer != null) {
                for (int i = 0; i < exoPlayer.getRendererCount(); ++i)
                    // 3 is the text renderer type
                    if (exoPlayer.getRendererType(i) == 3)
                        return i;
            }
            return -1;
        }

        @Override
        public void startPlayback(String url, long position, StreamType type)
        {
            try {
                playState.loginTime = 0;
                hasVideoSize = false;
                if (exoPlayer == null) {
                    trackSelector = new DefaultTrackSelector();
                    loadControl = new DefaultLoadControl(
                            new DefaultAllocator(true, 64 * 1024)
                            , playState.minBufferMs
                            , playState.maxBufferMs
                            , playState.bufferMs
                            , playState.bufferMs
                            , -1
                            , true
                    );
                    // extension renderer mode: 2 = prefer extensions, 1 = extensions on
                    AudioRendererFactory arf = new AudioRendererFactory(iptvTVSTB.this, null, playState.audioAc3 ? 2 : 1);
                    exoPlayer = ExoPlayerFactory.newSimpleInstance(context, arf, trackSelector, loadControl);
                    exoPlayer.addListener(this);
                    exoPlayer.setVideoListener(this);
                    exoPlayer.setVideoSurfaceHolder(surfaceHolder);
                    exoPlayer.getTextComponent();
                    exoPlayer.addTextOutput(this);
                }

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(iptvTVSTB.this, "Android exoPlayer2", new DefaultBandwidthMeter());
                DefaultExtractorsFactory ef = new DefaultExtractorsFactory();
                ef.setTsExtractorFlags(1);
                MediaSource mediaSource;
                switch (type) {
                    case SST_HLS:
                        mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                        break;
                    case SST_MP4: mediaSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory,
                            ef, null, null); break;
                    default: mediaSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory,
                                ef, null, null ); break;
                }

                if (position > 0) {
                    exoPlayer.seekTo(position);
                    exoPlayer.prepare(mediaSource, false, true);
                }
                else
                    exoPlayer.prepare(mediaSource, true, true);

                Log2.debug(logTag, "setPlay");
                exoPlayer.setPlayWhenReady(true);
                // loginTime is stamped only when the whole start succeeds. An exception leaves it
                // at 0.
                playState.loginTime = AppUtils.elapsedRealtimeSeconds();
                acquireWakeLock();
            } catch (Exception e) {
                Log2.error(logTag, "Can not create player" + e);
            }
        }

        /**
         * Subtitles render on top of the video only if a container is given. Otherwise cues are
         * dropped in onCues(). The view is kept unfocusable so remote-control focus stays on the UI.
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

                subtitleView.setFractionalTextSize(0.06f, false);

                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/cour.ttf");
                CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, typeface);
                subtitleView.setStyle(captionStyle);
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


    /**
     * Common base of the three players. It tracks the surface and video size, owns a screen wake
     * lock and lays the video out for the zoom mode. Subclasses call onPlaybackReady,
     * onPlaybackEnded and onPlayerError, which forward to the activity.
     */
    private abstract class BasePlayerView implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
        protected final Context context;
        protected SurfaceView surfaceView;
        protected SurfaceHolder surfaceHolder;
        protected FrameLayout videoContainer;
        protected int videoWidth;
        protected int videoHeight;
        protected boolean hasVideoSize = false;
        protected boolean isPrepared = false;
        /**
         * True between creation and destruction of the surface for either view kind.
         * MediaPlayerPlayback starts playback only while it is set.
         */
        protected boolean surfaceReady = false;
        protected float aspectRatio = 1.0f;
        protected boolean useSmallMargin = false;
        /**
         * Subtitle track chosen through selectTrack, where -1 means none.
         */
        protected int selectedTrack = -1;
        protected PowerManager powerManager;
        /**
         * Screen-bright wake lock, acquired while playing and released on pause or release.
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
         * Stores the choice before notifying the subclass, so a later onTracksChanged can apply it
         * again.
         */
        public void selectTrack(int trackIndex) {
            selectedTrack = trackIndex;
            onTrackSelected(trackIndex);
        }

        public abstract void seekTo(long position);

        public abstract void setAudioTrack(int trackIndex);

        public void releasePlayer() {
        }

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

        public void releaseViews() {
            releasePlayer();
            surfaceHolder = null;
            surfaceView = null;
            textureView = null;
            videoContainer = null;
        }

        /**
         * Relayouts only while the video is visible and a size is known. setZoomMode calls it
         * after every mode change.
         */
        public void refreshLayout() {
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

        /**
         * Fits the video into the window for playState.zoom and applies size and centring margins
         * to the SurfaceView and its frame, or to the TextureView. For a 1920x1080 window and
         * 720x576 video, mode 0 gives 1350x1080 with 285 px side margins. Mode 6 first gives 1536
         * high, above 1.15 times 1080, so it becomes 1552.5 x 1242 with a top margin of -81.
         */
        protected void updateVideoLayout() {
            double surfW = getWindow().getDecorView().getWidth();
            double surfH = getWindow().getDecorView().getHeight();

            double screenWidth = surfW;
            double screenHeight = surfH;

            int configuration = getResources().getConfiguration().orientation;
            boolean isPortrait = (configuration == Configuration.ORIENTATION_PORTRAIT);

            // Width and height are swapped when they disagree with the reported orientation.
            if ((surfW > surfH && isPortrait) || (surfW < surfH && !isPortrait)) {
                surfW = screenHeight;
                surfH = screenWidth;
            }
            if (surfW * surfH != 0 && (videoWidth * videoHeight != 0)) {
                double viewAspect;
                double videoAspect = (double) videoWidth / videoHeight;
                double screenAspect = surfW / surfH;
                // zoom: 0 fit, 1 fill width, 2 fill height, 4 force 16:9, 5 force 4:3, 6..8 limited crop
                switch (playState.zoom) {
                    case 0: {
                        if (screenAspect < videoAspect) {
                            surfH = surfW / videoAspect;
                        } else {
                            surfW = surfH * videoAspect;
                        }
                    }
                    break;
                    case 1: {
                        surfH = surfW / videoAspect;
                    }
                    break;
                    case 2: {
                        surfW = surfH * videoAspect;
                    }
                    break;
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
                    // Mode 3 and any unlisted value keep the full window size.
                    default:
                        break;
                }

                if (surfaceView != null) {
                    SurfaceHolder surfaceHolder = this.surfaceHolder;
                    FrameLayout surfaceFrame = this.videoContainer;

                    // setFixedSize keeps the buffer at the video's own size while the view is
                    // scaled.
                    surfaceHolder.setFixedSize(videoWidth, videoHeight);

                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    params.width = (int) Math.ceil(surfW);
                    params.height = (int) Math.ceil(surfH);
                    surfaceView.setLayoutParams(params);

                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) surfaceFrame.getLayoutParams();
                    frameParams.setMargins((int) Math.ceil((screenWidth - surfW) / 2), (int) Math.ceil((screenHeight - surfH) / 2),
                            (int) Math.ceil((screenWidth - surfW) / 2), (int) Math.ceil((screenHeight - surfH) / 2));
                    frameParams.width = (int) Math.ceil(surfW);
                    frameParams.height = (int) Math.ceil(surfH);
                    frameParams.gravity = Gravity.TOP | Gravity.LEFT;

                    Log2.info(logTag, "surfaceFrame.setLayoutParams = " + params.width + "x" + params.height);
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

                    // API 21 and up, and 17 and below, size the TextureView through layout params.
                    // API 18 to 20 scale a video-sized view with a matrix instead.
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
         * Both wake lock methods check isHeld first, so repeated starts or stops never acquire
         * twice or release an unheld lock.
         */
        protected void acquireWakeLock() {
            synchronized (this) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }

        protected void releaseWakeLock() {
            synchronized (this) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        /**
         * Maps known audio mime types to short codec labels. Unknown types come back unchanged and
         * null gives "".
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
         * The base set leaves out AC3, which only ExoPlayerImpl can allow through its setting.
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

        /**
         * Subtitle entry: trackId is the track group index, and the three-letter codes rus and eng
         * are expanded to names.
         */
        public class TrackLanguage {
            int trackId;
            String language;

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
             * e.g. language "eng", 6 channels, AC3 and bitrate 384000 give "English 5.1 AC3
             * (375Kbps)". Bitrates up to 1024 are shown without a unit.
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

    /**
     * Player back end on ExoPlayer 1 through VideoPlayer. A VideoPlayer with its source is created
     * only when none exists, and releasePlayer discards it, so each stopPlayback and startPlayback
     * pair builds a new one.
     */
    private class ExoPlayerView extends BasePlayerView implements VideoPlayer.StateListener, VideoPlayer.CueListener, VideoPlayer.MetadataListener, com.google.android.exoplayer.audio.AudioCapabilitiesReceiver.Listener {
        private VideoPlayer mediaPlayer = null;
        private boolean needsPrepare = true;
        private com.google.android.exoplayer.audio.AudioCapabilities audioCapabilities;

        ExoPlayerView(Context context) {
            super(context);
            new com.google.android.exoplayer.audio.AudioCapabilitiesReceiver(getApplicationContext(), this);
        }

        @Override
        public boolean isPlayerActive() {
            return mediaPlayer != null;
        }

        @Override
        public void startPlayback(String url, long seekPosition, StreamType playMode) {
            try {
                // loginTime stays 0 unless the whole start succeeds.
                playState.loginTime = 0;
                hasVideoSize = false;
                Map<String, String> flags = new HashMap<>();

                if (mediaPlayer == null) {
                    if (playState.audioMode == 1) {
                        flags.put("downmix", "1");
                    }

                    if (playState.audioAgc) {
                        flags.put("agc", "1");
                    }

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

                    // The start position is applied before prepare.
                    if (seekPosition > 0) {
                        mediaPlayer.seekTo(seekPosition);
                    }
                    needsPrepare = true;
                }

                if (needsPrepare) {
                    mediaPlayer.prepare();
                    needsPrepare = false;
                }

                mediaPlayer.setSurface(surfaceHolder.getSurface());
                Log2.info(logTag, "setPlay");

                mediaPlayer.setPlayWhenReady(true);
                playState.loginTime = AppUtils.elapsedRealtimeSeconds();
                acquireWakeLock();
            } catch (Exception error) {
                Log2.error(logTag, "Can not create player" + error);
            }
        }

        @Override
        public void pausePlayback() {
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
                // Track type index 1 is used for audio throughout this class.
                mediaPlayer.selectTrack(1, audioTrackIndex);
            }
        }

        @Override
        public void seekTo(long seekPosition) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekPosition);
            }
        }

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
        public void onCues(List<com.google.android.exoplayer.text.Cue> cues) {
        }

        @Override
        public void onMetadata(Map<String, Object> metadata) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log2.info(logTag, "onVideoSizeChanged called");

            if (width == 0 || height == 0) {
                Log2.error(logTag, "invalid video width(" + width + ") or height(" + height + ")");
                return;
            }

            hasVideoSize = true;
            videoWidth = (int) Math.ceil(width * pixelWidthHeightRatio);
            videoHeight = height;
            aspectRatio = pixelWidthHeightRatio;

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

        @Override
        public void onAudioCapabilitiesChanged(com.google.android.exoplayer.audio.AudioCapabilities capabilities) {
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

        @Override
        public void releaseViews() {
            releasePlayer();
            mediaPlayer = null;
            super.releaseViews();
        }

        @Override
        public int getActiveAudioTrack() {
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

                        com.google.android.exoplayer.MediaFormat format = mediaPlayer.getTrackFormat(1, i);
                        if (format != null) {
                            tracks[i].bitrate = format.bitrate;
                            tracks[i].channelCount = format.channelCount;
                            tracks[i].language = format.language;
                            tracks[i].mimeType = format.mimeType;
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


    /**
     * Codes 2, 11 and 12 mean the session is gone: showError takes the server's message back to
     * the login page. Every other response, null included, is left to the caller.
     */
    public boolean handleServerError(Object response) {
        if (!(response instanceof BaseEntry) || ((BaseEntry) response).getStatus() == null) return false;
        int code = ((BaseEntry) response).getStatus().getCode();
        if (code != 2 && code != 11 && code != 12) return false;
        showError(((BaseEntry) response).getStatus());
        return true;
    }

    // Logs in with the saved account, then runs the callback; any failure shows the login page
    private void loginAndThen(LoginCallback callback) {
        // An empty saved login goes straight to the login page without sending a request.
        if (Session.getSavedLogin().isEmpty()) {
            showPage(Screen.SP_LOGIN);
            return;
        }
        if (activeRequest != null) activeRequest.cancel();
        activeRequest = new LoginTask(Session.getAuthParams(), new Logger() {
            @Override
            public void logWithValue(Object response, String action, Object eventData) {
                Logs.log(this, response, action, eventData);
            }

            @Override
            public void log(Object response, String action) {
                activeRequest = null;
                // action holds the server's message, or the task's own one when nothing came back
                if (response == null || ((Session) response).getStatus() != null) {
                    Session.setLoggedIn(false);
                    reportError(action);
                    showPage(Screen.SP_LOGIN);
                    return;
                }
                session = (Session) response;
                Session.setInstance(session);
                Session.setLoggedIn(true);
                // operator messages are fetched once per login
                loadAppConfig();
                callback.onComplete();
            }
        }, this, true);
        activeRequest.start();
    }

    /**
     * Used by the login button: after a successful login the main page shows and the channel list
     * is requested.
     */
    private void login() {
        loginAndThen(new LoginCallback() {
            @Override
            public void onComplete() {
                showPage(Screen.SP_MAIN);
                sendShowRequest();
            }
        });
    }

    /**
     * Player type 0 is MediaPlayer, 1 ExoPlayer 1 and 2 ExoPlayer 2. Only MediaPlayer can draw on
     * a TextureView (videoSurfaceType 1); the others always get a SurfaceView.
     */
    private void recreatePlayer() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.mainFrame);
        if (player != null) player.releaseViews();
        frame.removeAllViews();
        FrameLayout videoFrame = new FrameLayout(this);
        frame.addView(videoFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (playState.playerType == 1) player = new ExoPlayerView(this);
        else if (playState.playerType == 2) player = new ExoPlayerImpl(this);
        else player = new MediaPlayerPlayback(this, playState.useProxy);
        if (playState.playerType == 0 && playState.videoSurfaceType == 1) {
            TextureView view = new TextureView(this);
            videoFrame.addView(view);
            player.attachTextureView(view, videoFrame);
        } else {
            SurfaceView view = new SurfaceView(this);
            videoFrame.addView(view);
            player.attachSurfaceView(view, videoFrame);
        }
    }

    // Keeps the channel to play and asks for its password; onPwdOKButton plays it
    private boolean handlePasswordKey(int channelId, long gmt) {
        pendingChannelId = channelId;
        pendingPlayTime = gmt;
        tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_PASSWORD);
        return true;
    }

    // Drops a pending seek without applying it
    public void resetPlaybackState() {
        handler.removeCallbacks(screenStateTask);
        playState.timeShift = 0L;
        playState.serverStartTime = 0L;
        if (currentPage == Screen.SP_TV && tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
            tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
            tvScreen.hideChannelOverlay();
        }
    }

    /**
     * Stops the once-a-second info refresh started by the info keys.
     */
    public void stopProgressTicker() {
        handler.removeCallbacks(progressTicker);
    }

    // Ends the pause that stopAndSavePosition started
    private void checkPlaybackTimeout() {
        // paused live becomes a timeshift from the paused time, so seeks and retries start there
        updatePlaybackPosition(true);
        playState.forceRefresh = false;
        // the saved position counts on from here
        playState.loginTime = AppUtils.elapsedRealtimeSeconds();
        setControlsVisible(true);
        if (player != null) player.resumePlayback();
    }

    /**
     * doCheck is false, so a live stream that is just being paused is not turned into an archive
     * time.
     */
    private void savePlaybackState() {
        updatePlaybackPosition(false);
        playState.save();
    }

    // The pause overlay follows forceRefresh, which the caller sets right after hiding the controls
    private void setControlsVisible(boolean visible) {
        handler.post(this::updatePauseOverlay);
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    private void restoreScreen() {
        hideSystemUi();
    }

    // A pause that was saved before sleep ends once the connection is back
    private void togglePlayback() {
        if (playState.forceRefresh) checkPlaybackTimeout();
    }

    // Plays the current channel again, e.g. after the audio output changed
    private void restartPlayback() {
        handler.post(epgRefreshTask);
    }

    // A player error is retried like a failed request, with the same back-off
    private void handlePlaybackError() {
        scheduleRetry();
    }

    /**
     * While automatic updates are on, looks for a newer update file a minute after each start and
     * every four hours after that, and offers it through showUpdateDialog.
     */
    class AutoUpdater implements Runnable {
        private final iptvTVSTB activity;

        AutoUpdater(iptvTVSTB activity) {
            this.activity = activity;
        }

        /**
         * Runs a minute after each resume. A repeated start replaces the pending run instead of
         * adding a second one.
         */
        void start() {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 60000);
        }

        void stop() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The next check is scheduled before the setting is read, so the cycle keeps running
            // while automatic updates are off.
            handler.postDelayed(this, 4 * 3600 * 1000L);
            if (!playState.autoUpdate) return;
            // The network request runs on a new thread, and only the dialog is posted back to the
            // handler.
            new Thread(() -> {
                try {
                    // newer means the file changed after this installation
                    HttpURLConnection con = (HttpURLConnection) new URL(AppConfig.updateUrl).openConnection();
                    long installed = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
                    // A non-OK response counts as modified 0, which is never newer than the
                    // installation.
                    long modified = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getLastModified() : 0;
                    con.disconnect();
                    if (modified > installed)
                        handler.post(() -> activity.showUpdateDialog(AppUtils.formatDate(modified / 1000)));
                } catch (Exception e) {
                    Log2.warn(logTag, "Update check failed " + e);
                }
            }).start();
        }
    }

}
