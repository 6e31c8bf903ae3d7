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
import app.iptv.model.Topics;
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

public class iptvTVSTB extends FragmentActivity {

    private float scale = 1.0F;

    private Boolean mutedState;
    /**
     * The chained assignment sets mutedState to FALSE first, then isMuted, so both flags start
     * unmuted.
     */
    private Boolean isMuted = mutedState = Boolean.FALSE;

    /**
     * reset clears only label, so text keeps its last value. isEmpty2 tests label alone.
     */
    class TextState {
        String label;
        String text;

        public TextState() {
            reset();
        }

        public void reset() {
            label = "";
        }

        public boolean isEmpty2() {
            return label.isEmpty();
        }
    }

    public enum StreamType {
        SST_TS,
        SST_HLS,
        SST_MP4
    }

    public enum Screen {
        SP_LOGIN,
        SP_MAIN,
        SP_TV,
        SP_VOD,
        SP_SETTINGS
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Focus changes are only logged. Playback and volume are left unchanged here.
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

    private AppConfig.Settings playState = AppConfig.instance().getSettings();
    private String logTag="iptvSTB";
    protected Screen currentPage;
    /**
     * Both the current and previous page start at SP_MAIN.
     */
    protected Screen previousPage = currentPage = Screen.SP_MAIN;
    protected HashMap<Screen, Fragment> fragments = new HashMap<>();
    protected LoginFragment loginFragment;
    protected TvFragment tvScreen;
    protected VodFragment vodFragment;
    protected MainMenuFragment mainFragment;
    protected SettingsFragment settingsFragment;
    protected TextView messageView;
    protected FrameLayout dimOverlay;

    private boolean connectPending = false;
    protected LoginTask activeRequest = null;
    private ChannelOrVodTask activeRequest2 = null;
    private boolean active = false;
    private ChannelListAdapter channelAdapter;
    private ChannelCategoryAdapter categoryAdapter;
    private Session session;
    private int pendingChannelId;
    private Logger apiClient;
    private long lastPlayTime2;
    private int retryCount;
    private int retryCount2 = 0;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. Every
     * posted runnable here runs on the UI thread.
     */
    public final Handler handler = new Handler();
    private RelativeLayout overlayLayout;
    private EpgAdapter favorites;
    private Toast toast = null;

    private int errorCount = 0, lastKeyCode = 0;
    /**
     * Retries every 1000 ms until ensureConnected(false) succeeds. Once connected, startup runs at
     * once, or after 500 ms while a connect is still pending.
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
     * Clears connectPending first, so resumeTask no longer adds the 500 ms delay. Every page
     * change and playback start waits for loginAndThen to complete.
     */
    private Runnable startupTask = new Runnable() {
        public void run() {
            connectPending = false;
            AppUtils.dismissProgressDialog(iptvTVSTB.this);
            loginAndThen(new LoginCallback() {
                @Override
                public void onComplete() {
                    showPage(currentPage);
                    // allowRetry is true only when at least one channel collection is loaded. With
                    // an empty list the show request is sent instead of replaying a channel.
                    playState.allowRetry = channelList.size() > 0;
                    if (playState.allowRetry) handler.postDelayed(playLastChannel, 100);
                    else {
                        sendShowRequest();
                    }
                }
            });
        }
    };

    interface LoginCallback {
        void onComplete();
    }
    private Runnable playLastChannel = new Runnable() {
        public void run() {
            Log2.debug(logTag, "Play Last Channel");
            // Switches to the TV page only from the main page when a saved position exists. In
            // every other case playback is resumed on the current page.
            if (currentPage == Screen.SP_MAIN && hasSavedPosition()) showPage(Screen.SP_TV);
            else resumePlayback();
        }
    };

    // Re-sends the stored key code as a key-down event
    private Runnable keyDispatchTask = new Runnable() {
        @Override
        public void run() {
            // activeIndex holds a key code, not a list index. Zero means nothing is stored, so
            // only positive codes are re-dispatched.
            if (activeIndex > 0) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, activeIndex);
                iptvTVSTB.this.dispatchKeyEvent(keyEvent);
            }
        }
    };
    private int activeIndex = 0;
    long lastKeyDownTime = 0;
    private long idleStart = 0, lastEventTime = 0;
    private Runnable epgDelayRunnable = () -> {
        Log2.debug(logTag, "epgDelay run");
        updateEpg();
    };
    private long epgDelayStart = 0;
    private boolean frozen = false;
    private int channelNumber = 0;
    private Runnable channelNumberDone = new Runnable() {
        @Override
        public void run() {
            // A late run after the user left the TV page, or left channel-number entry, does
            // nothing. The state is returned to normal before the number is resolved.
            if (currentPage == Screen.SP_TV && tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_CHANNEL_NUM) {
                tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                Log2.debug(logTag, "Entered Channel Number " + Integer.toString(channelNumber));
                // A number of zero, or one with no matching channel (id not above zero), is
                // dropped silently. playChannel runs only while the lists are hidden, but
                // tuneChannel is called either way.
                if (channelNumber > 0) {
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
    private Runnable groupDelayTask = new Runnable() {
        @Override
        public void run() {
            Log2.debug(logTag, "groupDelay run");
            tvScreen.scrollChannelsToCategory();
        }
    };
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Zero marks "no pending key". Both counters are reset after handling, so one held key
            // is acted on once per post.
            if (lastKeyCode > 0) {
                Log2.debug(logTag, "Run long key " + Integer.toString(lastKeyCode));
                handleKey(lastKeyCode, false);
                lastKeyCode = 0;
                errorCount = 0;
            }
        }
    };
    private ArrayList<MediaCollection> channelList = new ArrayList<>();
    private Logger channelResponseHandler = new Logger() {
        @Override
        public void logWithValue(Object source, String action, Object eventData) {
            Logs.log(this, source, action, eventData);
        }

        @Override
        public void log(Object response, String action) {
            // Cleared before any other check, so every outcome, including the early returns,
            // leaves no channel request recorded as active.
            activeRequest2 = null;
            if (!handleServerError(response)) {
                StreamInfo streamInfo = (StreamInfo) response;
                if (streamInfo != null) {
                    if (streamInfo.getError() == null) {
                        // A response that arrives after the user left the TV page is dropped, and
                        // no retry is scheduled.
                        if (currentPage != Screen.SP_TV) return;
                        // The literal url "protected" is a marker, not a stream address.
                        if (streamInfo.getUrl().equals("protected")) {
                            // channel needs a password: drop the token and ask for it
                            showToast(getString(R.string.password_required), false);
                            AppConfig.instance().setToken("");
                            // The token is emptied before the password prompt opens for the
                            // channel and time that were playing.
                            handlePasswordKey(playState.playingChannel, playState.playingGmt);
                            return;
                        }
                        streamInfo.setUrl(streamInfo.getUrl().replace("/ts", "").replaceAll("\\\\", ""));
                        markIdleStart();
                        // With no player the cleaned url is discarded, and no retry follows.
                        if (player != null)
                            player.startPlayback(streamInfo.getUrl(), 0L, getStreamType(streamInfo.getUrl()));
                        return;
                    }
                    showError(streamInfo.getError());
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
            }
            // Reached after a server error, an error field in the response, or a null response.
            // All three schedule a retry.
            scheduleRetry();
        }
    };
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
                    if (streamInfo.getError() == null) {
                        if (currentPage != Screen.SP_VOD) return;
                        if (streamInfo.getUrl().equals("protected")) {
                            showToast(getString(R.string.password_required), false);
                            AppConfig.instance().setToken("");
                            return;
                        }
                        streamInfo.setUrl(streamInfo.getUrl().replace("/ts", "").replaceAll("\\\\", ""));
                        markIdleStart();
                        // The saved VOD position is used as the start offset and then zeroed. A
                        // later play starts from the beginning unless lastVodTime is set again.
                        playState.playingVodTime = 0L;
                        player.startPlayback(streamInfo.getUrl(), playState.lastVodTime, StreamType.SST_MP4);
                        // Zeroed after being passed to startPlayback, so the offset is used once.
                        playState.lastVodTime = 0L;
                        return;
                    }
                    showError(streamInfo.getError());
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
            }
            scheduleRetry();

        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            epgLoader.pruneCache();
            // Reposts itself, so the cache is pruned every 60000 ms until the callback is removed
            // from handler.
            handler.postDelayed(this, 60000);
        }
    };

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
                    if (epgPlaylist.getError() == null) {
                        // Each item is confirmed to the server and then shown in its own dialog.
                        // Several items open several dialogs at once.
                        if (epgPlaylist.getItems().size() > 0) {
                            for (int i = 0; i < epgPlaylist.getItems().size(); i++) {
                                Resource res = (Resource) epgPlaylist.getItems().get(i);
                                Map<String, String> params = new HashMap<>();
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

                                window.getDecorView().getWindowVisibleDisplayFrame(displayRect);

                                View promo = LayoutInflater.from(iptvTVSTB.this).inflate(R.layout.iptv_stb_message, null);

                                Dialog promoMessage = new Dialog(iptvTVSTB.this, R.style.iptvThemeDialog);

                                // Sizes follow the visible frame. On a 1920x1080 frame the minimum
                                // width is 1152 and the body height is capped at 648.
                                promo.setMinimumWidth((int) (displayRect.width() * 0.6f));

                                promoMessage.setContentView(promo);

                                ((TextView) promo.findViewById(R.id.lbTitle)).setText(res.getTitle());
                                HtmlTextView desc = promo.findViewById(R.id.lbBody);

                                try {
                                    desc.k(res.getBody(), new org.sufficientlysecure.htmltextview.c_2(desc));
                                } catch (Exception e) {
                                }
                                desc.setMaxHeight((int) (displayRect.height() * 0.6f));

                                promo.findViewById(R.id.btnOKButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        promoMessage.dismiss();
                                    }
                                });
                                // Keeps the soft keyboard hidden and puts focus on OK, so the
                                // first confirm key on a remote dismisses the dialog.
                                promoMessage.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                promo.findViewById(R.id.btnOKButton).requestFocus();
                                promoMessage.show();
                            }
                        }
                        // frozen is cleared on success and on an error or null response. It is not
                        // cleared when handleServerError takes the response.
                        frozen = false;
                        return;
                    } else {
                        showError(epgPlaylist.getError());
                    }
                } else {
                    showToast(getString(R.string.server_response_corr), false);
                }
                frozen = false;
            }
        }
    };
    public AdapterView.OnItemSelectedListener programSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selection events are ignored unless the channel lists are shown. The same guard
            // applies to every list listener below.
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

    public AdapterView.OnItemSelectedListener epgSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            // Debounce: each new selection cancels the pending EPG load. When scrolling fast, only
            // the last selection held for 200 ms triggers updateEpg.
            handler.removeCallbacks(epgDelayRunnable);
            tvScreen.setProgramTime(tvScreen.getSelectedDateStart());
            epgDelayStart = AppUtils.elapsedRealtimeSeconds();
            handler.postDelayed(epgDelayRunnable, 200);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    public AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            // A click cancels the delayed scroll from groupSelectListener and scrolls immediately.
            handler.removeCallbacks(groupDelayTask);
            tvScreen.scrollChannelsToCategory();
            tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
        }
    };
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            tvScreen.syncEpgSelection();
            Segment currentSegment = tvScreen.getCurrentProgram();
            // Plays from the program start only when favorites.canRecord accepts the segment.
            // Otherwise the click has no effect.
            if (currentSegment != null && favorites.canRecord(currentSegment)) {
                tvScreen.hideChannelOverlay();
                playChannel(tvScreen.getCurrentChannelId(), tvScreen.getCurrentProgramStart());
            }
        }
    };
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

    public AdapterView.OnItemSelectedListener groupSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible()) return;
            // The scroll to the category happens 250 ms after the selection. A click in the
            // meantime performs it at once.
            handler.postDelayed(groupDelayTask, 250);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    public AdapterView.OnItemSelectedListener channelSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!tvScreen.isListsVisible())
                return;
            Log2.debug(logTag, "channel select");
            // The old EPG is cleared at once, and the new one loads 200 ms after the last channel
            // selection.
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
            // Losing the selection cancels any pending EPG load.
            Log2.debug(logTag, "epgDelay cancel");
            handler.removeCallbacks(epgDelayRunnable);
        }
    };
    private EpgCache epgLoader = new EpgCache(this);
    private TextState epgMatcher = new TextState();
    private Topics categoryList = null;

    AutoUpdater backgroundHelper = null;
}
