package tv.iptv.stb;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

import app.iptv.config.AppConfig;
import app.iptv.handler.ResponseHandler;
import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;
import app.iptv.model.SectionList;
import app.iptv.model.data.DataModel;
import app.iptv.task.ApiRequestTask;
import app.task.ChannelOrVodTask;
import app.task.ChannelsTask;
import app.proxy.AppUtils;
import app.proxy.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class iptvTVSTB extends FragmentActivity {

    private DataModel dataModel;
    private ResponseHandler apiClient;
    private ChannelListAdapter channelAdapter;
    private ChannelCategoryAdapter categoryAdapter;
    private ScreenPanel screenPanel;
    private int retryCount;
    private RelativeLayout overlayLayout;
    private TextView titleView;
    private TextView timeView;
    private TextView weatherView;
    private ImageView logoView;
    private WeatherConfig weatherConfig;
    private WeatherClient weatherClient;
    private Date lastUpdate;
    private long lastWeatherTime;
    private BasePlayerView player;
    protected FrameLayout dimOverlay;
    protected TextView messageView;
    protected TvFragment tvScreen;
    protected VodFragment channelAdapter2;
    protected LoginFragment categoryAdapter2;
    private String logTag = "iptvSTB";
    protected Screen currentPage;
    protected HashMap<Screen, Fragment> fragments = new HashMap<>();
    public final Handler handler = new Handler();
    private SectionList channelGroups = null;
    private ArrayList<MediaCollection> channelList = new ArrayList<>();
    private boolean active = false;
    private long lastActionTime = 0L;
    private Runnable epgDelayTask = () -> {
        Log2.log(logTag, "epgDelay run");
        loadEpg();
    };
    private PlayerEvents playerEvents = new PlayerEvents();
    private EpgLoader epgLoader = new EpgLoader(this);
    /**
     * Refreshes the EPG every 60 seconds until it is removed from the handler.
     */
    private Runnable epgTimer = new Runnable() {
        @Override
        public void run() {
            iptvTVSTB.this.epgLoader.refresh();
            iptvTVSTB.this.handler.postDelayed(this, 60000L);
        }
    };
    private Boolean dimmed;
    /**
     * Both flags start as FALSE. They are unboxed in conditions, so they must never be null.
     */
    private Boolean isMuted = dimmed = Boolean.FALSE;
    private int retryCount2 = 0;
    private AppConfig.Session playState = AppConfig.getInstance().getSession();
    private boolean connectPending = false;
    long lastEventTime = 0L;
    private long lastKeyDownTime = 0L;
    private long idleStart = 0L;
    private Runnable keyDispatchTask = new Runnable() {
        @Override
        public void run() {
            // Replays the pending key as an ACTION_DOWN event, only for positive codes.
            if (iptvTVSTB.this.pendingKeyCode > 0) {
                KeyEvent event = new KeyEvent(0, iptvTVSTB.this.pendingKeyCode);
                iptvTVSTB.this.dispatchKeyEvent(event);
            }
        }
    };
    private int keyCount = 0;
    private Toast toast = null;
    protected ApiRequestTask activeRequest = null;
    private ChannelOrVodTask activeRequest2 = null;

    public enum Screen {SP_LOGIN, SP_MAIN, SP_TV, SP_VOD, SP_SETTINGS}

    // Applies a pending seek once the user stops moving the seek position
    private Runnable seekCommitTask = new Runnable() {
        @Override
        public void run() {
            iptvTVSTB tvstb = iptvTVSTB.this;
            Screen page = tvstb.currentPage;
            if (page == Screen.SP_TV) {
                if (tvstb.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_SEEK) {
                    // If the seek state was already left, it returns here without clearing
                    // seekOffset or seekBase.
                    return;
                }
                iptvTVSTB.this.tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                tvstb1.handler.removeCallbacks(tvstb1.progressTicker);
                iptvTVSTB.this.tvScreen.hideChannelOverlay();
                // Live TV is restarted at the target time rather than seeked in place. Both seek
                // fields are zeroed before the restart and the method returns early.
                if (iptvTVSTB.this.playState.seekOffset != 0L) {
                    long target = iptvTVSTB.this.playState.getSeekTarget();
                    iptvTVSTB.this.playState.seekOffset = 0L;
                    iptvTVSTB.this.playState.seekBase = 0L;
                    iptvTVSTB tvstb2 = iptvTVSTB.this;
                    tvstb2.playChannel(tvstb2.playState.playingChannel, target);
                    return;
                }
            } else {
                if (page != Screen.SP_VOD || tvstb.channelAdapter2.getScreenState() != VodFragment.ScreenState.VFSS_SEEK
                        || !iptvTVSTB.this.channelAdapter2.isPlaying()) {
                    return;
                }
                iptvTVSTB.this.channelAdapter2.setScreenState(VodFragment.ScreenState.VFSS_NONE);
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                tvstb1.handler.removeCallbacks(tvstb1.progressTicker);
                iptvTVSTB.this.channelAdapter2.hideVodOverlay();
                if (iptvTVSTB.this.playState.seekOffset != 0L && iptvTVSTB.this.player != null) {
                    // seekBase is in milliseconds and seekOffset in seconds. For example, base
                    // 60000 with offset 30 seeks to 90000, capped at the player's duration.
                    long position = iptvTVSTB.this.playState.seekBase + iptvTVSTB.this.playState.seekOffset * 1000L;
                    long clamped = position > iptvTVSTB.this.player.getDuration() ? iptvTVSTB.this.player.getDuration() : position;
                    iptvTVSTB.this.player.seekTo(clamped);
                }
            }
            iptvTVSTB.this.playState.seekOffset = 0L;
            iptvTVSTB.this.playState.seekBase = 0L;
        }
    };
    private long seekStartTime = 0L;
    private int seekCount = 0;
    private float playbackSpeed = 1.0F;
    /**
     * Replays the current channel with force set, so the retry count and previous channel are
     * kept. An offset of 0 means live.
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
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Keeps ticking every second only while updateProgress returns true.
            if (iptvTVSTB.this.updateProgress()) {
                iptvTVSTB tvstb = iptvTVSTB.this;
                tvstb.handler.postDelayed(tvstb.progressTicker, 1000L);
            }
        }
    };
    private Runnable resumeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (iptvTVSTB.this.tvScreen.isInfoShown() && iptvTVSTB.this.tvScreen.isInfoTimedOut()) {
                iptvTVSTB tvstb = iptvTVSTB.this;
                tvstb.handler.removeCallbacks(tvstb.progressTicker);
                iptvTVSTB.this.tvScreen.hideInfo();
                iptvTVSTB.this.tvScreen.hideChannelOverlay();
            }
        }
    };
    private long lastMinute = 0L;
    // Ticks every second: clock, per-minute EPG refresh, screensaver and sleep timers
    private Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            iptvTVSTB tvstb = iptvTVSTB.this;
            // It reschedules itself first, so a tick continues after the early paths below.
            // suspendPlayback removes it.
            tvstb.handler.postDelayed(tvstb.clockTask, 1000L);
            iptvTVSTB.this.updateClock();
            long now = AppUtils.elapsedRealtimeMillis();
            long previousMinute = iptvTVSTB.this.lastMinute;
            // Elapsed time is bucketed into whole minutes, e.g. 125000 ms gives minute 2. The EPG
            // refreshes once per change.
            long minute = now / 60000L;
            if (previousMinute != minute) {
                iptvTVSTB.this.lastMinute = minute;
                iptvTVSTB tvstb1 = iptvTVSTB.this;
                if (tvstb1.currentPage == Screen.SP_TV && tvstb1.tvScreen.isEpgVisible()) {
                    iptvTVSTB.this.tvScreen.refreshEpg();
                    iptvTVSTB.this.tvScreen.refreshTime();
                }
            }
            // Dims only after the idle timer has started, when not already dimmed and playback is
            // stopped or is VOD. screensaverDelay is in seconds.
            if (iptvTVSTB.this.idleStart > 0L && !iptvTVSTB.this.dimmed
                    && (!iptvTVSTB.this.isPlayerActive() || iptvTVSTB.this.playState.playingVod)
                    && iptvTVSTB.this.playState.screensaverDelay > 0
                    && now - iptvTVSTB.this.idleStart >= iptvTVSTB.this.playState.screensaverDelay * 1000) {
                iptvTVSTB.this.dimScreen();
            }
            if (iptvTVSTB.this.lastKeyDownTime > 0L && !iptvTVSTB.this.isMuted && iptvTVSTB.this.playState.sleepDelay > 0) {
                // The sleep delays are seconds. With sleepDelay 3600 and sleepWarning 60, the
                // message appears at 3600 s of no keys and sleep follows at 3660 s. Visibility 4
                // is INVISIBLE and 0 is VISIBLE.
                if (now - iptvTVSTB.this.lastKeyDownTime >= (iptvTVSTB.this.playState.sleepDelay + iptvTVSTB.this.playState.sleepWarning) * 1000) {
                    iptvTVSTB.this.goToSleep();
                } else if (now - iptvTVSTB.this.lastKeyDownTime >= iptvTVSTB.this.playState.sleepDelay * 1000
                        && iptvTVSTB.this.messageView.getVisibility() == 4) {
                    iptvTVSTB.this.messageView.setVisibility(0);
                }
            }
            iptvTVSTB tvstb1 = iptvTVSTB.this;
            // Leaves the password state once its field has lost focus.
            if (tvstb1.currentPage == Screen.SP_TV && tvstb1.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD
                    && !iptvTVSTB.this.tvScreen.hasPasswordFocus()) {
                iptvTVSTB.this.leavePasswordState();
                iptvTVSTB.this.tvScreen.restoreFocus();
            }
        }
    };

    /**
     * Blocks the calling thread until ping exits. It returns true only for exit code 0, and an
     * interrupt or I/O failure gives false.
     */
    private boolean pingInternet() {
        Runtime runtime = Runtime.getRuntime();
        int val = -1;
        try {
            Process forever = runtime.exec("/system/bin/ping -c 1 -W 1 8.8.8.8");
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

    private void resetIdleTimer() {
        idleStart = AppUtils.elapsedRealtimeMillis();
    }
    private void resetSleepTimer() {
        lastKeyDownTime = AppUtils.elapsedRealtimeMillis();
    }
    /**
     * A null view clears every top-bar reference, so updateClock skips the time update.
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
     * This is a no-op when already dimmed. The overlay is set to 0.9 alpha before the fade-out
     * starts.
     */
    private void dimScreen() {
        if (!dimmed) {
            dimmed = Boolean.valueOf(true);
            Animation fadeOut = AnimationUtils.loadAnimation(this, ott.iptv_gen2.stb.R.anim.fadeout);
            dimOverlay.setAlpha(0.9f);
            dimOverlay.setVisibility(0);
            dimOverlay.startAnimation(fadeOut);
        }
    }

    /**
     * suspendPlayback runs before isMuted is set, because it saves the playback position only
     * while isMuted is still false. dimmed is cleared first so dimScreen runs again even if the
     * screensaver has already dimmed the screen.
     */
    private void goToSleep() {
        if (!isMuted) {
            Log2.log(logTag, "Sleep");
            messageView.setVisibility(4);
            dimmed = Boolean.valueOf(false);
            dimScreen();
            suspendPlayback();
            isMuted = true;
        }
    }

    /**
     * Cuts at the first newline and also drops the character before it, e.g. "ab\r\ncd" gives
     * "ab". With no newline, or one at index 0, buf comes back unchanged.
     */
    private String firstLine(String buf) {
        int pos = buf.indexOf(10);
        if (pos > 0)
            return buf.substring(0, pos - 1);
        return buf;
    }
    private void updateClock() {
        if ( timeView != null && timeView.getVisibility() == 0) {
            updateTime();
        }
        boolean weatherEnabled = isWeatherEnabled();
        if ( weatherEnabled) {
            // refresh the weather every four hours
            if (lastWeatherTime == 0 || AppUtils.elapsedRealtimeSeconds() - lastWeatherTime >= 14400) {
                refreshWeather();
            }
        }
    }
    private void loadChannels() {
        // The active flag prevents a second channel load from starting while one has begun.
        if (!active) {
            active = true;
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("show", "");
            new ChannelsTask(this, requestParams, apiClient).start();
        }
    }
    private void leavePasswordState() {
        if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
            tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
        }
    }
    private void applyDensity() {
        Resources resources = getResources();
        DisplayMetrics mtr = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mtr);
        Configuration config = resources.getConfiguration();
        // Scales the device DPI by the session factor, e.g. 320 times 0.75 gives 240.
        config.densityDpi = Math.round(((float)mtr.densityDpi) * playState.density);
        Log2.log(logTag, "onCreate DPI=" + Integer.toString(config.densityDpi));
        resources.updateConfiguration(config, mtr);
    }

    private boolean isPlayerActive() {
        return player != null && player.isPlayerActive();
    }
    private void updatePauseOverlay() {
        if (currentPage == Screen.SP_TV) {
            tvScreen.updatePauseOverlay();
        } else if (currentPage == Screen.SP_VOD) {
            channelAdapter2.updatePauseLayout();
        }
    }
    private boolean checkConnection(boolean w) {
        if (checkNetwork()) {
            long time = AppUtils.elapsedRealtimeMillis();
            // While the network is up, the vendor domain is retried at most once per 5 seconds.
            if (time - lastEventTime > 5000) {
                AppConfig.getInstance().tryVendorDomain(this);
                lastEventTime = time;
            }
            return true;
        }
        // When w is true and there is no network, a waiting dialog is shown.
        if (w)
            AppUtils.showProgressDialogFor(iptvTVSTB.this, getString(ott.iptv_gen2.stb.R.string.strWaitingConnection));

        return false;
    }
    private void wakeUp() {
        if (isMuted) {
            Log2.log(logTag, "Wakeup");
            resumeFromSleep();
        }
    }
    private void requestWeather() {
        // A null or empty location sends no request.
        if (playState.weatherLocation != null && !playState.weatherLocation.equals("")) {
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
    private void suspendPlayback() {
        // Removes every scheduled callback, so nothing restarts playback or the clock after
        // suspension. resumeFromSleep posts the clock again.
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
        // The position is saved only on the first suspension. A second call while asleep does not
        // overwrite it.
        if (!isMuted) {
            updatePlaybackPosition(true);
            playState.save();
        }
        stopPlayback();
        if (Build.VERSION.SDK_INT <= 17 && player != null) {
            player.enableSmallMargin();
        }
    }
    private void playChannel(int channelId, long gmt) {
        playChannelAt(channelId, gmt, false);
    }

    private void playChannelAt(int channelId, long gmt, boolean isForce) {
        if (player != null) {
            player.selectTrack(playState.defaultTextTrack);
        }

        resetIdleTimer();
        // A forced replay keeps the previous-channel memory used by playPreviousChannel. Otherwise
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
        playState.playingVod = false;
        playState.lastUpdateTime = 0;
        playState.serverTimeOffset = 0;
        Map<String, String> params = new HashMap<>();
        // The id is masked to its low 24 bits, which strips the 0x2000000 tag that
        // buildChannelList adds to favourite copies, e.g. 0x2000005 becomes 5.
        params.put("cid", String.valueOf(channelId & 16777215));
        // Only user-started plays reset the retry counter. Forced replays keep counting.
        if (!isForce) {
            retryCount2 = 0;
        }
        MediaInfo channelInfo = channelAdapter.findChannelById(channelId);
        // Channels whose getFavorite() is false clear the token. Flagged channels send a stored
        // token, or stop here when requestProtectCode returns true.
        if (channelInfo == null || !channelInfo.getFavorite()) {
            AppConfig.getInstance().setToken("");
        } else if (AppConfig.getInstance().getToken().isEmpty()) {
            if (requestProtectCode(channelId, gmt)) {
                return;
            }
        } else {
            params.put("protect_code", AppConfig.getInstance().getToken());
        }
        // serverTimeOffset was zeroed above, so that term is 0 here. A gmt later than now plus the
        // channel duration minus 19 seconds plays live: it sends "-1" when there is a duration,
        // otherwise it resets gmt to 0. An earlier gmt is sent shifted back by the duration.
        if (gmt > AppUtils.currentTimeSeconds() + getChannelDuration(channelId) - 20 + 1 + playState.serverTimeOffset/1000) {
            if (getChannelDuration(channelId) > 0) {
                params.put("gmt", "-1");
            } else {
                gmt = 0;
            }
        } else if (gmt > 0) {
            params.put("gmt", Long.toString(gmt - getChannelDuration(channelId)));
        }
        playState.playingChannel = channelId;
        playState.playingGmt = gmt;
        playState.playingVodTime = 0;
        playState.save();
        // Values other than 1 to 3 send no URL type override.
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

        // Cancels any previous channel request before the new one starts.
        if (activeRequest2 != null) {
            activeRequest2.cancel();
        }
        activeRequest2 = new ChannelOrVodTask(this, this.channelResponseHandler, params, "channel", false);
        activeRequest2.start();
    }

    /**
     * playingFlag holds the previously played channel id. A value of 0 means none.
     */
    private void playPreviousChannel() {
        if (playState.playingFlag > 0) {
            playChannel(playState.playingFlag, playState.lastChannelChange);
        }
    }

    /**
     * Favourites always come first as a group with total -1, in the order of playState.favorites.
     * The channel id is matched through getFrameRate. channelGroups must be non-null.
     */
    private void buildChannelList() {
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
                        // Tagged copies keep ids distinct from the originals. playChannelAt masks
                        // the tag off before sending the id.
                        newchannel.setFrameRate(channel.getFrameRate() | 0x2000000);
                        fav_channels.getEntries().add(newchannel);
                    }
                }
            }
        }
        channelList.addAll(channelGroups.getCollections());
    }

    /**
     * Uppercases the first line, removes the listed Cyrillic markers, and strips every digit.
     */
    private String cleanTitle(String epg) {
        return firstLine(epg).toUpperCase().replace("Х/Ф", "").replace("Т/С", "").replace("МУЛЬТФИЛЬМ", "").replace("СЕРИЯ", "").replace("СЕРАЛ", "").replace("ПРЕМЬЕРА", "").replace("С.", "").replaceAll("\\d", "");
    }

    private void undimScreen() {
        if (messageView.getVisibility() != 4) {
            messageView.setVisibility(4);
        }
        if (dimmed) {
            dimmed = Boolean.valueOf(false);
            dimOverlay.clearAnimation();
            dimOverlay.setVisibility(4);
        }
    }
    private void loadEpg() {
        epgLoader.ensureLoaded(tvScreen.getCurrentChannelId(), tvScreen.getSelectedDate());
    }

    /**
     * TV is seekable when the channel has a nonzero width. VOD is seekable while playing with a
     * positive id.
     */
    private boolean isSeekable() {
        boolean ret = false;
        if (currentPage == Screen.SP_TV) {
            MediaInfo channelInfo = findChannelById(playState.playingChannel);
            if (channelInfo != null) {
                if (channelInfo.getWidth() != 0) {
                    ret = true;
                }
            }
        } else if (currentPage == Screen.SP_VOD) {
            if (channelAdapter2.isPlaying() && playState.playingVodId > 0) {
                ret = true;
            }
        }
        return ret;
    }

    private void applyChannelList() {
        channelAdapter.setGroups(channelList);
        tvScreen.refreshListFocus();
        tvScreen.scrollToCurrentChannel();
    }

    private void resumeFromSleep() {
        if (this.isMuted) {
            this.isMuted = Boolean.valueOf(false);
            this.messageView.setVisibility(View.INVISIBLE);
        }
        resetIdleTimer();
        resetSleepTimer();
        undimScreen();
        resetRetryCount();
        playState.load(this);
        restoreScreen();
        // The video container is shown again when its surface is not ready but a texture view
        // exists.
        if (this.player != null && !this.player.surfaceReady && this.player.textureView != null) {
            this.player.videoContainer.setVisibility(View.VISIBLE);
        }
        // When offline, connectPending is set and resume is retried after one second.
        if (checkConnection(true)) {
            connectPending = false;
            handler.post(resumeTask);
        } else {
            connectPending = true;
            handler.postDelayed(resumeTask, 1000);
        }
        handler.postDelayed(clockTask, 1000);
    }
}
