// Stand-in of the set-top box that hosts the app: runs the launcher activity under Robolectric against the stand-in server, presses remote-control keys and tells what the screen shows.
package stubserver;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import app.iptv.config.AppConfig;
import com.google.android.exoplayer.ExoPlayerImpl;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import tv.iptv.stb.iptvTVSTB;
import tv.iptv.stb.updateActivity;

import static org.robolectric.Shadows.shadowOf;

public class StbHost {
    /** What the players were asked to play, newest last. */
    public final List<String> played = new ArrayList<>();
    public ActivityController<iptvTVSTB> controller;
    public iptvTVSTB activity;
    private final Set<Object> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private int toastsSeen;

    /** Starts the stand-in server and the launcher activity, as the box does at power-on. */
    public StbHost() throws Exception {
        StandInServer.start();
        app.iptv.config.AppConfig.pingHost = "127.0.0.1"; // the connectivity check pings this machine
        // The box's media player plays whatever it is given: it reports a stream of one hour.
        // Once it has started, it reports that the first frame is shown, as the device's does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(String.valueOf(get(source, "dataSource")));
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // A media player not given a source yet reports a duration of 0, as the device's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                Field f = ShadowMediaPlayer.class.getDeclaredField("mediaInfo");
                f.setAccessible(true);
                f.set(shadow, new ShadowMediaPlayer.MediaInfo(0, 0));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();
    }

    /** The key code of a KeyEvent name (DPAD_DOWN, KEYCODE_BACK, 5, ...); KEYCODE_UNKNOWN for none. */
    public static int keyCode(String name) {
        return KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
    }

    /** Presses and releases a key given by its KeyEvent name (DPAD_DOWN, BACK, 5, ...), then waits as a user would. */
    public StbHost press(String name) {
        int code = keyCode(name);
        if (code == KeyEvent.KEYCODE_UNKNOWN)
            throw new IllegalArgumentException("unknown key " + name);
        pause();
        long now = SystemClock.uptimeMillis();
        input(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        input(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
        return this;
    }

    /** Types text into the focused field, key by key. */
    public StbHost type(String text) {
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            if (e.getAction() == KeyEvent.ACTION_DOWN)
                pause();
            input(e);
        }
        settle();
        return this;
    }

    // Keys reach the top window as on the device (a dialog or a popup while one is shown, else the activity's, whose
    // own handling takes what the activity leaves, such as MENU); an arrow that nothing takes moves the focus.
    // The app ends its process to restart (System.exit): the box starts it again, as the device does.
    private void input(KeyEvent e) {
        View root = topWindow();
        boolean taken;
        System.setSecurityManager(EXIT);
        try {
            taken = root.dispatchKeyEvent(e);
        } catch (Exit exit) {
            System.setSecurityManager(null);
            restart();
            return;
        } finally {
            System.setSecurityManager(null);
        }
        if (!taken && e.getAction() == KeyEvent.ACTION_DOWN) {
            int dir = e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = root.findFocus();
            if (dir != 0 && focused == null) // with nothing focused the window gives the focus to its first view that takes it
                root.restoreDefaultFocus();
            View next = dir == 0 || focused == null ? null : focused.focusSearch(dir);
            if (next != null)
                next.requestFocus(dir);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Exit extends SecurityException {
    }

    private static final SecurityManager EXIT = new SecurityManager() {
        @Override public void checkPermission(Permission p) { }
        @Override public void checkExit(int status) { throw new Exit(); }
    };

    // A new process: the activity is gone and the app's memory with it.
    private void restart() {
        controller.pause().stop().destroy();
        forgetAppState();
        launch();
    }

    /** What a new process of the app starts from: settings read again from what it saved, no parental code entered. */
    public static void forgetAppState() {
        try {
            Field settings = AppConfig.class.getDeclaredField("settings");
            settings.setAccessible(true);
            settings.set(AppConfig.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppConfig.getInstance().setToken("");
    }

    /** Closes what the app shows over its page (the operator's messages) with BACK, as a viewer does. */
    public StbHost closeDialogs() {
        for (int i = 0; i < 5 && topWindow() != activity.getWindow().getDecorView(); i++)
            press("BACK");
        return this;
    }

    // The windows on the screen, the newest last: the activity's, then its dialogs and popups.
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        return new ArrayList<>((List<View>) get(WindowManagerGlobal.getInstance(), "mViews"));
    }

    /** The window that takes the keys: the newest shown one. */
    public View topWindow() {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--)
            if (roots.get(i).isShown())
                return roots.get(i);
        return activity.getWindow().getDecorView();
    }

    // A viewer takes about half a second between two presses.
    private void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the given time pass on the box's clock, running what falls due. */
    public StbHost waitFor(long ms) {
        for (long step = 0; step < ms; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - step)));
            settle();
        }
        return this;
    }

    /** Runs the main looper until the app's background requests are answered and nothing is left to do now. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || createSurfaces(activity.getWindow().getDecorView())
                    || answerInstall();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 20 : 5); } catch (InterruptedException e) { return; }
        }
    }

    // The device's installer answers a committed session by starting its receiver, updateActivity, with the result; the
    // app comes back on top once it has shown it. This box installs nothing: it answers as for a file that is no valid package.
    private boolean answerInstall() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sent = shadowOf(app).peekNextStartedActivity();
        if (sent == null || sent.getComponent() == null || !sent.getComponent().getClassName().equals(updateActivity.class.getName())
                || sent.hasExtra(PackageInstaller.EXTRA_STATUS))
            return false;
        shadowOf(app).getNextStartedActivity();
        Intent result = new Intent(sent).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK: no AndroidManifest.xml in the package");
        controller.pause();
        Robolectric.buildActivity(updateActivity.class, result).setup().pause().stop().destroy();
        shadowOf(app).getNextStartedActivity(); // the app's activity, on top again
        controller.resume();
        return true;
    }

    // The display creates the surface of each video view once it is shown.
    private boolean createSurfaces(View v) {
        boolean made = false;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                made |= createSurfaces(((ViewGroup) v).getChildAt(i));
        if (!v.isShown() || surfaces.contains(v))
            return made;
        if (v instanceof SurfaceView) {
            surfaces.add(v);
            SurfaceHolder h = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback c : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(h);
                c.surfaceChanged(h, 0, 1280, 720);
            }
            return true;
        }
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null) {
            surfaces.add(v);
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(texture);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
            return true;
        }
        return made;
    }

    /** The page the app shows (SP_LOGIN, SP_MAIN, SP_TV, SP_VOD, SP_SETTINGS). */
    public String page() {
        return String.valueOf(get(activity, "currentPage"));
    }

    /** The texts a viewer sees, one list for the screen and the windows over it (dialogs, a spinner's list); "> " marks a list's selected row. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows())
            collect(root, out, false);
        return out;
    }

    private static void collect(View v, List<String> out, boolean selected) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add((selected ? "> " : "") + ((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int sel = v instanceof AbsListView ? ((AbsListView) v).getSelectedItemPosition() - ((AbsListView) v).getFirstVisiblePosition() : -1;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), out, selected || i == sel);
        }
    }

    /** What the screen shows, as the start command prints it. */
    public String screen() {
        StringBuilder sb = new StringBuilder("page: ").append(page()).append('\n');
        for (String t : texts())
            sb.append("  ").append(t).append('\n');
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (topWindow() != activity.getWindow().getDecorView())
            sb.append("dialog: shown\n");
        Object player = get(activity, "player");
        sb.append("player: ").append(player == null ? "none" : player.getClass().getSimpleName());
        String source = source();
        if (source != null)
            sb.append(" playing ").append(source);
        return sb.append('\n').toString();
    }

    /** The stream the app's player was given last: MediaPlayer's data source, ExoPlayer 2's media source or ExoPlayer 1's sample source. */
    public String source() {
        Object player = get(activity, "player");
        String type = player == null ? "" : player.getClass().getSimpleName();
        if (type.equals("ExoPlayerImpl")) {
            SimpleExoPlayer exo = SimpleExoPlayer.getLastInstance();
            return exo == null || exo.getMediaSource() == null ? null : String.valueOf(((BaseMediaSource) exo.getMediaSource()).getUri());
        }
        if (type.equals("ExoPlayerView")) {
            ExoPlayerImpl exo = ExoPlayerImpl.getLastInstance();
            if (exo == null || exo.getRenderers() == null)
                return null;
            Object s = ((Object[]) get(exo.getRenderers()[0], "sources"))[0];
            return s instanceof HlsSampleSource ? ((HlsSampleSource) s).getChunkSource().getPlaylistUrl() : String.valueOf(((ExtractorSampleSource) s).getUri());
        }
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    /** Reads a field of the app's own objects (the box shows what they hold). */
    public static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        throw new IllegalArgumentException(name);
    }
}
