package app.iptv.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.proxy.AppUtils;
import app.proxy.Log2;

/**
 * Application-wide configuration: the server addresses, the persisted settings and favourites,
 * the remote-control key layouts, the UI locale and the image loader options.
 */
public class AppConfig {

    private static final String TAG = "AppConfig";
    private static final String PREFS = "settings";
    private static final String[] LOCALES = {"en", "ru"};

    /** API host; Api reads it once when its base URLs are built. */
    public static String host = "127.0.0.1";
    /** Host and port of the speed test download. */
    public static String speedTestHost = "127.0.0.1";
    public static int speedTestPort = ServerConfig.httpPort;
    /** Full URL of the update package. */
    public static String updateUrl = "http://127.0.0.1:" + ServerConfig.httpPort + "/update/" + ServerConfig.updateApkName;
    /** Address the connectivity check pings. */
    public static String pingHost = "8.8.8.8";
    /** Weather provider key. */
    public static String secretKey = "local";

    private static AppConfig instance;

    private Context context;
    private Settings settings;
    private String token = "";
    private DisplayImageOptions imageOptions;
    private final ImageLoadingListener imageListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log2.warn(TAG, "image " + imageUri + ": " + failReason.getType());
        }
    };

    /** Remote-control layouts by remote type. */
    public Map<GroupKey, ArrayList<ChannelGroup>> channelGroups = new LinkedHashMap<>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /**
     * Keeps the application context and sets up the image loader; runs before anything reads the
     * settings.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this.context));
        }
        loadDefaultGroups();
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Host and port of the http server, for logo and poster URLs ("http://" + getHost() + path).
     */
    public String getHost() {
        return host + ":" + ServerConfig.httpPort;
    }

    public String getGroupImageUrl(int groupId) {
        return "http://" + getHost() + "/img/group/" + groupId + ".png";
    }

    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            if (context != null) settings.load(context);
        }
        return settings;
    }

    /** The parental code entered last; never null. */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token != null ? token : "";
    }

    public DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        }
        return imageOptions;
    }

    public ImageLoadingListener getImageListener() {
        return imageListener;
    }

    /** Favourite channel ids, in the order they were added. */
    public List<Integer> getFavorites() {
        List<Integer> list = new ArrayList<>();
        for (String s : getPrefs().getString("favorites", "").split(",")) {
            if (!s.isEmpty()) list.add(Integer.parseInt(s));
        }
        return list;
    }

    public void saveFavorites(List<Integer> favorites) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : favorites) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        getPrefs().edit().putString("favorites", sb.toString()).commit();
    }

    public ArrayList<ChannelGroup> findChannelGroup(int rcType) {
        for (Map.Entry<GroupKey, ArrayList<ChannelGroup>> e : channelGroups.entrySet()) {
            if (e.getKey().id == rcType) return e.getValue();
        }
        return null;
    }

    /**
     * Builds the key remaps of the standard remote from the rcOptions bits: 1 digit keys switch
     * channels, 2 OK shows the info, 4 long OK shows the on-screen controls, 8 long BACK acts as
     * DEL (previous channel). Masks: 2 lists hidden, 4 normal fullscreen.
     */
    public void loadDefaultGroups() {
        int options = getSettings().rcOptions;
        ArrayList<ChannelGroup> keys = new ArrayList<>();
        if ((options & 1) == 0) {
            for (int key = KeyEvent.KEYCODE_0; key <= KeyEvent.KEYCODE_9; key++) keys.add(new ChannelGroup(key, 2 | 4, 0, 0));
        }
        int okShort = (options & 2) != 0 ? KeyEvent.KEYCODE_INFO : KeyEvent.KEYCODE_DPAD_CENTER;
        if ((options & 4) != 0) {
            keys.add(new ChannelGroup(KeyEvent.KEYCODE_DPAD_CENTER, 2 | 4, KeyEvent.KEYCODE_MENU, okShort));
        } else if (okShort != KeyEvent.KEYCODE_DPAD_CENTER) {
            keys.add(new ChannelGroup(KeyEvent.KEYCODE_DPAD_CENTER, 2 | 4, 0, okShort));
        }
        if ((options & 8) != 0) {
            keys.add(new ChannelGroup(KeyEvent.KEYCODE_BACK, 0, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_BACK));
        }
        channelGroups.clear();
        channelGroups.put(new GroupKey("Standard", 0), keys);
    }

    public void applyLocale(Context context) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(getLocale());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public Context wrapContext(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(getLocale());
        return base.createConfigurationContext(config);
    }

    private Locale getLocale() {
        int language = getSettings().language;
        return new Locale(LOCALES[language >= 0 && language < LOCALES.length ? language : 0]);
    }

    /**
     * Checks in the background that the API server still answers; a failure is logged.
     */
    public void tryVendorDomain(Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, ServerConfig.httpPort), 3000);
                } catch (Exception e) {
                    Log2.warn(TAG, "server " + host + " unreachable: " + e);
                }
            }
        }).start();
    }

    /** A remote type shown in the settings: its name and id (Settings.rcType). */
    public static class GroupKey {
        public String name;
        public int id;

        public GroupKey(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * One key remap: keyCode is the incoming key code, endNumber the screen-state mask, step the
     * long-press code (0 redirects at once) and startNumber the redirect or short-press code.
     */
    public static class ChannelGroup {
        public int keyCode;
        public int endNumber;
        public int step;
        public int startNumber;

        public ChannelGroup(int keyCode, int endNumber, int step, int startNumber) {
            this.keyCode = keyCode;
            this.endNumber = endNumber;
            this.step = step;
            this.startNumber = startNumber;
        }
    }

    /**
     * The user settings and the playback state. Times: "s" epoch or elapsed seconds, "ms"
     * milliseconds. save() and load() keep the settings and the last-played position.
     */
    public static class Settings {
        // user settings
        public int playerType = 0;
        public int urlType = 0;
        public int audioMode = 0;
        public boolean audioAgc = false;
        public boolean audioAc3 = false;
        public int videoSurfaceType = 0;
        public boolean useProxy = false;
        public float density = 1.0f;
        public int language = 0;
        public int weatherUnits = 0;
        public String weatherLocation = "Riverton";
        public int sleepDelay = 0;
        public int sleepWarning = 60;
        public int screensaverDelay = 600;
        public boolean autoUpdate = true;
        public int rcType = 0;
        public int rcOptions = 1;
        public int zoom = 0;
        public int defaultTextTrack = -1;
        // buffers (ms) and key timing (ms)
        public int bufferMs = 3000;
        public int minBufferMs = 1000;
        public int maxBufferMs = 300; // repeat window: a re-press after bufferStepMs is a new press (also ExoPlayer 2's max buffer)
        public int bufferStepMs = 300;
        // playback state
        public int playingChannel;
        public int playingChannelId;
        public int playingFlag;
        public int pendingChannel;
        public long playingGmt;
        public int playingVod;
        public long playingVodTime;
        public int lastVodId;
        public long lastVodTime;
        public long lastGmt;
        public long lastChannelChange;
        public long loginTime;
        public long lastUpdateTime;
        public long serverTimeOffset;
        public long timeShift;
        public long serverStartTime;
        public boolean forceRefresh;
        public boolean legacyMode;
        public boolean allowRetry;
        public List<Integer> favorites = new ArrayList<>();
        public String weatherIcon;
        public String weatherTemp;

        /**
         * Archive or paused position in epoch seconds: playingGmt advanced by the time since
         * rendering started; 0 for live.
         */
        public long getCurrentPosition() {
            if (playingGmt <= 0) return 0;
            return playingGmt + (loginTime > 0 ? AppUtils.elapsedRealtimeSeconds() - loginTime : 0);
        }

        /** Target of the seek preview in epoch seconds: the playing position plus timeShift. */
        public long getTimeShiftPosition() {
            return basePosition() + timeShift;
        }

        private long basePosition() {
            return playingGmt > 0 ? getCurrentPosition() : AppUtils.currentTimeSeconds() - serverTimeOffset / 1000;
        }

        /**
         * Keeps the seek target inside the archive: not earlier than archiveHours back and not
         * later than the channel's live point (now less limitSec).
         */
        public void adjustTimeShift(int archiveHours, int limitSec) {
            long now = AppUtils.currentTimeSeconds();
            long base = basePosition();
            if (base + timeShift > now - limitSec) timeShift = now - limitSec - base;
            if (base + timeShift < now - archiveHours * 3600L) timeShift = now - archiveHours * 3600L - base;
        }

        /** Ends a seek: clears the shift and its start stamp. */
        public void reset() {
            timeShift = 0;
            serverStartTime = 0;
        }

        public void setBuffering(int ms) {
            bufferMs = ms;
        }

        public void save() {
            SharedPreferences.Editor e = AppConfig.getInstance().getPrefs().edit();
            e.putInt("playerType", playerType);
            e.putInt("urlType", urlType);
            e.putInt("audioMode", audioMode);
            e.putBoolean("audioAgc", audioAgc);
            e.putBoolean("audioAc3", audioAc3);
            e.putInt("videoSurfaceType", videoSurfaceType);
            e.putBoolean("useProxy", useProxy);
            e.putFloat("density", density);
            e.putInt("language", language);
            e.putInt("weatherUnits", weatherUnits);
            e.putString("weatherLocation", weatherLocation);
            e.putInt("sleepDelay", sleepDelay);
            e.putBoolean("autoUpdate", autoUpdate);
            e.putInt("rcType", rcType);
            e.putInt("rcOptions", rcOptions);
            e.putInt("zoom", zoom);
            e.putInt("defaultTextTrack", defaultTextTrack);
            e.putInt("bufferMs", bufferMs);
            e.putInt("playingChannel", playingChannel);
            e.putInt("playingChannelId", playingChannelId);
            e.putLong("playingGmt", playingGmt);
            e.putInt("playingVod", playingVod);
            e.putLong("playingVodTime", playingVodTime);
            e.putInt("lastVodId", lastVodId);
            e.putLong("lastVodTime", lastVodTime);
            e.putLong("lastGmt", lastGmt);
            e.commit();
        }

        public void load(Context context) {
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            playerType = p.getInt("playerType", playerType);
            urlType = p.getInt("urlType", urlType);
            audioMode = p.getInt("audioMode", audioMode);
            audioAgc = p.getBoolean("audioAgc", audioAgc);
            audioAc3 = p.getBoolean("audioAc3", audioAc3);
            videoSurfaceType = p.getInt("videoSurfaceType", videoSurfaceType);
            useProxy = p.getBoolean("useProxy", useProxy);
            density = p.getFloat("density", density);
            language = p.getInt("language", language);
            weatherUnits = p.getInt("weatherUnits", weatherUnits);
            weatherLocation = p.getString("weatherLocation", weatherLocation);
            sleepDelay = p.getInt("sleepDelay", sleepDelay);
            autoUpdate = p.getBoolean("autoUpdate", autoUpdate);
            rcType = p.getInt("rcType", rcType);
            rcOptions = p.getInt("rcOptions", rcOptions);
            zoom = p.getInt("zoom", zoom);
            defaultTextTrack = p.getInt("defaultTextTrack", defaultTextTrack);
            bufferMs = p.getInt("bufferMs", bufferMs);
            playingChannel = p.getInt("playingChannel", playingChannel);
            playingChannelId = p.getInt("playingChannelId", playingChannelId);
            playingGmt = p.getLong("playingGmt", playingGmt);
            playingVod = p.getInt("playingVod", playingVod);
            playingVodTime = p.getLong("playingVodTime", playingVodTime);
            lastVodId = p.getInt("lastVodId", lastVodId);
            lastVodTime = p.getLong("lastVodTime", lastVodTime);
            lastGmt = p.getLong("lastGmt", lastGmt);
        }
    }
}
