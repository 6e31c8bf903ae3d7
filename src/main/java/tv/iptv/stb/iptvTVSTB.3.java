package tv.iptv.stb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;

import app.iptv.config.AppConfig;
import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;
import app.iptv.model.SectionList;
import app.iptv.model.Segment;
import app.iptv.model.StatusInfo;
import app.iptv.model2.Session;
import app.proxy.AppUtils;
import app.proxy.Log2;
import app.iptv.task.LoaderTask;
import app.task.MessagesTask;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import ott.iptv_gen2.stb.R;

public class iptvTVSTB extends d_2 {
    public enum Screen {
        SP_LOGIN,
        SP_MAIN,
        SP_TV,
        SP_VOD,
        SP_SETTINGS
    }

    public enum StreamType {
        SST_TS,
        SST_HLS,
        SST_MP4,
    }

    private ChannelListAdapter channelAdapter;
    private CategoryListAdapter categoryAdapter;
    private int pendingChannelId;
    private EpgListAdapter favorites;
    private long pendingChannelTime;
    private int retryCount;
    private RelativeLayout overlayLayout;
    private TextView titleView;
    private TextView timeView;
    private TextView weatherView;
    private ImageView logoView;
    private WeatherClient weatherClient;
    private Date lastUpdate;
    private long lastWeatherTime;
    private BasePlayerView player;
    protected TvFragment tvScreen;
    protected VodFragment channelAdapter2;
    protected LoginFragment categoryAdapter2;
    protected AppState appState;
    private String logTag = "iptvSTB";
    protected Screen currentPage;
    protected Screen previousPage = currentPage = Screen.SP_MAIN;
    protected HashMap<Screen, Fragment> fragments = new HashMap<>();
    public final Handler handler = new Handler();
    private SectionList channelGroups = null;
    private TextState epgMatcher = new TextState();
    private Boolean isTvDevice;
    private boolean frozen = false;
    private AppConfig.Settings playState = AppConfig.getInstance().getSettings();
    private long lastKeyDownTime = 0L;
    // re-sends the remembered key code as a key-down event
    private Runnable keyRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A key event is sent only for a positive activeIndex.
            if (activeIndex > 0) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, activeIndex);
                dispatchKeyEvent(event);
            }
        }
    };
    private int keyRepeatCount = 0;
    private int keyPressCount = 0;
    private Toast toast = null;
    private LoaderTask loaderTask = null;
    private long lastPlayTime = 0L;
    private int seekRepeat = 0;
    private float seekAccel = 1.0F;


    /**
     * Key presses that arrive within 300 ms of the previous one count as repeats and speed up
     * seeking: 1x normally, 2x from 10 repeats, 3x from 20, 5x from 40. A gap longer than 300 ms
     * drops back to 1x. Every early return skips the screenStateTask reschedule at the end.
     */
    private void seekBy(long delta) {
        long curTime = AppUtils.elapsedRealtimeMillis();
        if ((curTime - lastPlayTime) <= 300)
            seekRepeat++;
        else
            seekRepeat = 0;
        if (seekRepeat >= 40) seekAccel = 5;
        else if (seekRepeat >= 20) seekAccel = 3;
        else if (seekRepeat >= 10) seekAccel = 2;
        else seekAccel = 1;

        lastPlayTime = curTime;

        // The step is scaled by the float factor and rounded. For example, delta 10 on the 25th
        // repeat gives 10 * 3 = 30.
        long seek = Math.round(delta * seekAccel);
        if (currentPage == Screen.SP_TV) {
            if (!isPlayable()) return;
            if (!tvScreen.isListsVisible() && ((tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) || (tvScreen.isFullscreenNormal()))) {
                MediaInfo info = channelAdapter.findChannelById(playState.playingChannel);
                if (info == null) return;
                // Before changing the shift, this folds the time since the last update into
                // serverTimeOffset, in the same way updatePlaybackPosition does.
                if ((playState.playingGmt == 0) && (playState.forceRefresh)) {
                    // add the elapsed time to the server time offset
                    long newUpdate = AppUtils.elapsedRealtimeMillis();
                    playState.serverTimeOffset += (newUpdate - playState.lastUpdateTime);
                    playState.lastUpdateTime = AppUtils.elapsedRealtimeMillis();
                }
                playState.timeShift += seek;
                // The limit passed here is getOrientation() scaled by 3600, the same scaling
                // getChannelDuration uses.
                playState.adjustTimeShift(info.getHeight(), info.getOrientation() * 3600);
                // The start time is stamped only when it is not yet set, so later seeks in the
                // same run build on the first stamp.
                if (playState.serverStartTime <= 0)
                    playState.serverStartTime = AppUtils.elapsedRealtimeSeconds();
                tvScreen.showSeekTime(playState.timeShift);
                tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_SEEK);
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

            if (channelAdapter2.isPlaying() && ((channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_SEEK) || (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_NONE))) {
                long duration;
                if (player != null)
                    duration = player.getDuration();
                else
                    return;
                if (duration > 0) {
                    playState.timeShift += seek;
                    long position;
                    if (playState.serverStartTime <= 0)
                        playState.serverStartTime = player.getPosition();
                    // The position is in milliseconds and timeShift is in seconds. For example,
                    // start 60000 and shift -90 give -30000, and the check below then clamps the
                    // shift to -60.
                    position = playState.serverStartTime + playState.timeShift * 1000;
                    if (position > player.getDuration()) {
                        position = player.getDuration();
                        playState.timeShift = (player.getDuration() - playState.serverStartTime) / 1000;
                    }
                    // Only timeShift is corrected here, so the shown seek time never goes before
                    // the start of the video.
                    if (position < 0) {
                        playState.timeShift = (-playState.serverStartTime) / 1000;
                    }
                    channelAdapter2.showSeekTime(playState.timeShift);
                    channelAdapter2.setSeekState(VodFragment.SeekState.VFSS_SEEK);
                    channelAdapter2.refreshAll();
                    if (!channelAdapter2.isInfoVisible()) {
                        channelAdapter2.showPlayer();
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
        // Removing the callback first keeps only one screenStateTask pending, and each seek pushes
        // it 2 s further out.
        handler.removeCallbacks(screenStateTask);
        handler.postDelayed(screenStateTask, 2000);
    }

    public void nextAudioTrack() {
        if (player == null) return;
        BasePlayerView.AudioTrackInfo[] info = player.getAudioTracks();
        if ((info != null) && (info.length > 1)) {
            int videoTracks = player.getVideoTrackCount();
            // The search starts from index getVideoTrackCount() and moves forward, wrapping to 0.
            int curTrack = videoTracks;
            int nextTrack = curTrack + 1;
            if (nextTrack >= info.length) nextTrack = 0;
            // Tracks whose MIME type the player can't play are skipped. If none qualify, the loop
            // ends back at curTrack and nothing changes.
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

    public void cycleCaptions() {
        if (player == null) return;
        String[] list = getResources().getStringArray(R.array.cc_array);
        if ((list == null) || (list.length <= 1)) return;
        // The list index is the selected track plus 2, and the saved track is that index minus 1.
        // For example, track 0 gives index 2 and saves track 1. Wrapping to index 0 saves track
        // -1.
        int selected = (player.getSelectedTrack()) + 1 + 1;
        if (selected >= list.length) selected = 0;
        playState.defaultTextTrack = (selected) - 1;
        // The choice is saved before it is applied to the player.
        playState.save();
        player.selectTrack(playState.defaultTextTrack);
        showToast(list[selected],true);
    }

    protected void tuneChannel(int channelId) {
        if (!tvScreen.isListsVisible()) {
            showInfoBanner();
        }
        // Removing and re-posting debounces EPG loading: a burst of channel changes triggers only
        // one updateEpg, 200 ms after the last change.
        handler.removeCallbacks(epgDelayRunnable);
        tvScreen.onChannelChanged();
        tvScreen.selectChannel(channelId);
        tvScreen.scrollToCurrentChannel();
        tvScreen.refreshChannelInfoAt(channelId);
        tvScreen.loadProgramsFor(channelId, 0L);
        handler.postDelayed(epgDelayRunnable, 200L);
    }

    public void clearEpg() {
        favorites.clear();
    }


    // remap zoom modes that this player setup does not support
    public void setZoomMode(int zoomMode) {
        // Only when playerType and videoSurfaceType are both 0: modes 1 and 2 become 3, and 6 to 8
        // become 0. Other modes pass through unchanged.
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

    public void showPage(Screen screen) {
        markIdleStart();
        // Playback stops on every call, even when the requested page is already showing.
        stopPlayback();
        androidx.fragment.app.n ft = n().a();
        // Hide any other visible fragments
        for (Map.Entry<Screen, Fragment> entry : fragments.entrySet()) {
            Screen s = entry.getKey();
            Fragment f = entry.getValue();
            // Hiding and showing happen in one transaction, committed by ft.f() below.
            if (s != screen && f.W())
                ft.h(f);
        }
        for (Map.Entry<Screen, Fragment> entry : fragments.entrySet()) {
            Screen s = entry.getKey();
            Fragment f = entry.getValue();
            if (s == screen) {
                // Show desired fragment
                ft.j(f);
                final View view = f.M();
                bindTopBar(view);
                break;
            }
        }
        ft.f();
        // hide overlay
        hideOverlay();
        // Per-page resets run only on a real page change, and only then is previousPage updated.
        // Because both fields start at SP_MAIN, the first showPage(SP_MAIN) skips this block.
        if (currentPage != screen) {
            previousPage = currentPage;
            currentPage = screen;
            switch (screen) {
                case SP_MAIN:
                    break;

                case SP_VOD:
                    // The player is rebuilt when leaving legacy mode, before anything plays on
                    // this page.
                    if (playState.legacyMode) {
                        playState.legacyMode = false;
                        recreatePlayer();
                    }
                    playState.forceRefresh = false;
                    playState.lastUpdateTime = 0;
                    playState.serverTimeOffset = 0;
                    playState.playingVodTime = 0;
                    playState.playingVod = 0;
                    playState.lastVodTime = 0;
                    playState.lastVodId = 0;
                    channelAdapter2.setScreen(VodFragment.VodScreen.VFS_MAIN);
                    break;

                case SP_TV:
                    if (playState.legacyMode) {
                        playState.legacyMode = false;
                        recreatePlayer();
                    }
                    playState.forceRefresh = false;
                    playState.lastUpdateTime = 0;
                    playState.serverTimeOffset = 0;

                    refreshChannelList();
                    tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
                    tvScreen.applyFullscreenState();

                    // When there is no saved channel, the playing channel becomes the saved one.
                    // The check below can then still be false if playingChannel is not positive.
                    if (!hasSavedPosition()) {
                        playState.playingChannelId = playState.playingChannel;
                        playState.lastGmt = playState.playingGmt;
                    }
                    // The last channel is played after 100 ms. Otherwise the channel lists are
                    // opened for a choice.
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
            // The overlay is re-shown on every call for these pages, not only on a change.
            case SP_MAIN:
            case SP_VOD:
                showOverlay2();
                break;
        }
    }

    public MediaInfo findChannelById(int channel) {
        // Only the low 24 bits of the id are compared, against getFrameRate(). For example,
        // 0x01000005 matches 5.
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

    public void showInfoBanner() {
        if (!tvScreen.isInfoVisible()) {
            tvScreen.loadProgramsFor(playState.playingChannel, playState.getCurrentPosition());
            tvScreen.refreshChannelInfoAt(playState.playingChannel);
            tvScreen.setInfoPanel(true);
            // progressTicker starts only when the panel first appears, and then repeats every
            // second for as long as seekOrResume() returns true.
            handler.postDelayed(progressTicker, 5000);
        } else {
            if (!tvScreen.isInfoPanelOpen()) {
                return;
            }
            handler.removeCallbacks(resumeCheckTask);
        }

        // Each call pushes resumeCheckTask 4.9 s out. A visible panel that is not open returns
        // above without touching it.
        handler.postDelayed(resumeCheckTask, 4900);
    }

    protected StreamType getStreamType(String url) {
        // urlType 3 forces HLS without reading url. Otherwise any ".m3u8" in the URL means HLS,
        // and everything else is treated as TS. SST_MP4 is never returned here.
        if (playState.urlType == 3)
            return StreamType.SST_HLS;
        else if (url.indexOf(".m3u8") >= 0)
            return StreamType.SST_HLS;
        else
            return StreamType.SST_TS;
    }


    public void showToast(String message, boolean longMessage) {
        // Cancelling the previous toast stops messages from queuing behind each other.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public long getChannelDuration(int channel) {
        MediaInfo info = channelAdapter.findChannelById(channel);
        // Returns seconds, using the same 3600 scaling as the seek limit. It is 0 when the channel
        // isn't found.
        if (info != null)
            return info.getOrientation() * 3600;
        else
            return 0;
    }

    public void showOverlay2() {
        updateClock();
        updateWeather();
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    public ListAdapter getChannelAdapter() {
        return channelAdapter;
    }

    public void stopPlayback() {
        Log2.debug(logTag, "stopVideo");
        playState.forceRefresh = false;
        playState.lastUpdateTime = 0;
        playState.serverTimeOffset = 0;
        playState.reset();
        handler.removeCallbacks(epgRefreshTask);
        if (player != null) player.stop();
        tvScreen.updatePauseOverlay();
    }

    public String getZoomLabel(int zoom) {
        String[] list = getResources().getStringArray(R.array.zoom_modes);
        if ((zoom >= 0) && (zoom < list.length))
            return list[zoom];
        else
            return "Unknown";
    }

    protected void showError(StatusInfo status) {
        showToast(AppUtils.describeStatus(status, this), false);
        // Only these status codes end the session and send the user to login. Any other code only
        // shows the toast.
        if ((status.getCode() == 11) || (status.getCode() == 12) || (status.getCode() == 2)) {
            Log2.error(logTag, "Error no: " + status.getCode() + " Message: " + status.getMessage());
            reportError(AppUtils.describeStatus(status, this));
            releaseLibrary();

            showPage(Screen.SP_LOGIN);
        }
    }

    public void hideOverlay() {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    public boolean seekOrResume() {
        if (currentPage == tv.iptv.stb.Screen.SP_TV) {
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
        } else if (currentPage == tv.iptv.stb.Screen.SP_VOD) {
            if (channelAdapter2.isInfoVisible()) {
                channelAdapter2.refreshAll();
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
        if (categoryAdapter2 != null)
            categoryAdapter2.showError(eMessage);
    }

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
            // Date.getYear() counts from 1900. A year below 116, an empty address, or an address
            // starting with "169." each count as a failed check, the same as having no internet.
            if ((AppUtils.now().getYear() < 116) || (sIP4.isEmpty()) || (sIP4.startsWith("169."))) {
                retryCount++;
                // The first failed check reports offline. From the second failure on, the method
                // reports online anyway. For example, retryCount goes 0 to 1 and returns false,
                // then 1 to 2 and returns true. The count resets only after a check passes.
                if (retryCount < 2) return false;
            } else if (!hasInternet()) {
                retryCount++;
                if (retryCount < 2) return false;
            } else
                resetRetryCount();
        }
        return isON;
    }



    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    // set current time on overlay

    public void updateClock() {
        // The text is redrawn only when the minute changes, and the date line only on the first
        // call or when getDay() changes.
        if (timeView == null) return;
        Date curTime = AppUtils.now();
        if (lastUpdate != null) {
            if (curTime.getMinutes() == lastUpdate.getMinutes())
                return;
        }
        // Below API 18 the date is padded with trailing spaces and kept on one line with no
        // ellipsis. Locale.UK fixes the day and month names whatever the device locale is.
        if (titleView != null)
            if ((lastUpdate == null) || curTime.getDay() != lastUpdate.getDay())
                // older Android versions
                if (Build.VERSION.SDK_INT < 18) {
                    titleView.setMaxLines(1);
                    titleView.setEllipsize(null);
                    titleView.setText(new SimpleDateFormat("EEEE, MMM d       ", Locale.UK).format(curTime));
                } else
                    titleView.setText(new SimpleDateFormat("EEEE, MMM d", Locale.UK).format(curTime));
        timeView.setText(new SimpleDateFormat("HH:mm", Locale.UK).format(curTime));
        lastUpdate = curTime;
    }

    public boolean isOverlayVisible() {
        return (overlayLayout != null) && (overlayLayout.getVisibility() == View.VISIBLE);
    }

    // update Weather info on overlay

    public void updateWeather() {
        if (weatherView == null) return;
        // Weather is refreshed at most every 4 hours (4 * 3600 s), and a lastWeatherTime of 0
        // forces the first fetch. Cached text is shown right away either way.
        if ((lastWeatherTime == 0) || (AppUtils.elapsedRealtimeSeconds() - lastWeatherTime >= 4 * 3600))
            updateWeather2();
        // use old data
        if (playState.weatherTemp != null)
            weatherView.setText(playState.weatherTemp);
        // With no icon, the else branch blanks the temperature text that was set just above.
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

    public void loadAppConfig() {
        synchronized (this) {
            // Under the lock, the frozen flag lets the MessagesTask start at most once. This class
            // only ever sets it.
            if (!frozen) {
                frozen = true;
                HashMap<String, String> data = new HashMap<>();
                new MessagesTask(this, epgResponseHandler, data).start();
            }
        }
    }

    public void updatePlaybackPosition(boolean doCheck) {
        playState.playingVodTime = 0;
        if (currentPage == Screen.SP_VOD) {
            // for VOD just save current playing position
            if (playState.playingVod > 0 && player != null && (player.isPlayerActive() || playState.forceRefresh))
                playState.playingVodTime = player.getPosition();
        } else {
            // Live TV: a positive playingGmt is moved to the current position. A zero one is
            // derived only in forceRefresh with doCheck.
            if ((playState.playingGmt > 0)) {
                playState.playingGmt = playState.getCurrentPosition();
            } else if (doCheck && (playState.playingGmt == 0) && (playState.forceRefresh)) {
                // add the elapsed time to the server time offset
                long newUpdate = AppUtils.elapsedRealtimeMillis();
                playState.serverTimeOffset += (newUpdate - playState.lastUpdateTime);
                playState.lastUpdateTime = AppUtils.elapsedRealtimeMillis();
                // Wall-clock seconds minus the offset in seconds, minus a further 12 s. For
                // example, an offset of 30000 ms gives now - 30 - 12.
                playState.playingGmt = AppUtils.currentTimeSeconds() - playState.serverTimeOffset / 1000 - 12L;
            }
        }
        // The login time is cleared on every call, whatever the page.
        playState.loginTime = 0;
    }

    public boolean hasSavedPosition() {
        return (playState.playingChannelId > 0);
    }

    public boolean hasBookmark() {
        return (playState.lastVodId > 0);
    }

    public void nextZoomMode() {
        // Cycles 0 to 8 and wraps. setZoomMode may still remap the result.
        if (++playState.zoom > 8) playState.zoom = 0;
        setZoomMode(playState.zoom);
    }

    public void onEpgReady(int channel, ArrayList<Segment> data, long time, long gmttime) {

        if (currentPage == Screen.SP_TV) {
            Log2.debug(logTag, "EPG Ready " + Integer.toString(channel));
            if (tvScreen.isInfoVisible()) {
                if (playState.playingChannel == channel) {
                    seekOrResume();
                    tvScreen.refreshChannelInfoAt(playState.playingChannel);
                }
            } else if (tvScreen.isListsVisible()) {
                // The list is updated only if the response matches the selected channel (low 24
                // bits) and the selected date, so late replies for other selections are ignored.
                if ((tvScreen.getCurrentChannelId() & 0xffffff) == channel
                        && tvScreen.getSelectedDate().longValue() == time) {
                    MediaInfo mi = findChannelById(channel);
                    if (mi != null) {
                        Log2.debug(logTag, "EPG Process " + Integer.toString(channel));
                        if (!epgMatcher.isEmpty2()) {
                            g.a.a.a.a similarity = new g.a.a.a.a();
                            ArrayList<Segment> filtered = new ArrayList<>();
                            for (int j = 0; j < data.size(); j++)
                                if ((data.get(j) != null) && (data.get(j).getName() != null)) {
                                    String sMatch = normalizeTitle(data.get(j).getName());
                                    // Only entries whose normalized title scores above 0.85
                                    // against the match text are kept. Entries with a null name
                                    // are dropped. With empty match text, the data is used
                                    // unfiltered.
                                    if (Double.valueOf(similarity.c(epgMatcher.text, sMatch)) > 0.85D)
                                        filtered.add(data.get(j));
                                }
                            data = filtered;
                        }
                        favorites.setData(data, time, mi.getWidth() == 1, mi.getHeight());
                        tvScreen.refreshSelection();
                        tvScreen.showProgramAt(AppUtils.currentTimeSeconds());
                    }
                }
            }
        }
    }

    protected void showUpdateDialog(String newVersion) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Posting runs startUpdate after the click handler has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                appState.startUpdate();
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The flag changes only in memory here, because save() is not called.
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

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (seekOrResume()) {
                // Reposting stops once the info panel is gone, because seekOrResume() then returns
                // false.
                handler.postDelayed(progressTicker, 1000);
            }
        }
    };

    private Runnable epgDelayRunnable = () -> {
        Log2.debug(logTag, "epgDelay run");
        updateEpg();
    };

}
