// Stand-in of the set-top box that hosts the app: runs the launcher activity under Robolectric against the stand-in server, presses remote-control keys and tells what the screen shows.
package stubserver;

import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import tv.iptv.stb.iptvTVSTB;

import static org.robolectric.Shadows.shadowOf;

public class StbHost {
    /** What the players were asked to play, newest last. */
    public final List<String> played = new ArrayList<>();
    public final ActivityController<iptvTVSTB> controller;
    public final iptvTVSTB activity;
    private final Set<Object> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private int toastsSeen;

    /** Starts the stand-in server and the launcher activity, as the box does at power-on. */
    public StbHost() throws Exception {
        StandInServer.start();
        app.iptv.config.AppConfig.pingHost = "127.0.0.1"; // the connectivity check pings this machine
        // The box's media player plays whatever it is given: it reports a stream of one hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(String.valueOf(get(source, "dataSource")));
            return new ShadowMediaPlayer.MediaInfo(3600000, 0);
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
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();
    }

    /** Presses and releases a key given by its KeyEvent name (DPAD_DOWN, BACK, 5, ...), then waits as a user would. */
    public StbHost press(String name) {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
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

    // Keys reach the top window as on the device (a dialog or a popup while one is shown, else the activity);
    // an arrow that nothing takes moves the focus, as the window does.
    private void input(KeyEvent e) {
        View root = topWindow();
        boolean taken = root == activity.getWindow().getDecorView() ? activity.dispatchKeyEvent(e) : root.dispatchKeyEvent(e);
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
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || createSurfaces(activity.getWindow().getDecorView());
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 20 : 5); } catch (InterruptedException e) { return; }
        }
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
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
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
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            sb.append("dialog: shown\n");
        Object player = get(activity, "player");
        sb.append("player: ").append(player == null ? "none" : player.getClass().getSimpleName());
        if (!played.isEmpty())
            sb.append(" playing ").append(played.get(played.size() - 1));
        return sb.append('\n').toString();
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
