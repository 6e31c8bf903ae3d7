/*
 * Drives the settings page of the running app through an StbHost, mostly with simulated remote
 * keys, and checks what each choice leaves in AppConfig's settings, on the server, in the rebuilt
 * player and in toasts. The helpers chain together: login types an account and closes the dialogs
 * that follow, settings opens the page from the main menu, page fetches its fragment, and pick
 * reaches a tab and a spinner row key by key. The tests share the AppConfig singleton and a server
 * that keeps its data between tests, so reset restores the settings' defaults around every test
 * and some tests end by saving values back.
 */
package tv.iptv.stb;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import app.iptv.config.AppConfig;
import app.iptv.model2.Session;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import ott.iptv_gen2.stb.R;
import stubserver.StbHost;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Settings, parental code, speed test, update and audio processing (issue 10).
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Waits five seconds for start-up to reach the login form, types the two fields, moves down to
     * the login button and presses OK. The one-second wait lets the login answer arrive before
     * closeDialogs dismisses whatever opened after it.
     */
    private static StbHost login(String user, String pass) throws Exception {
        StbHost box = new StbHost();
        box.waitFor(5000);
        return box.type(user).press("DPAD_DOWN").type(pass).press("DPAD_DOWN").press("DPAD_CENTER").waitFor(1000).closeDialogs();
    }

    private static StbHost settings(String user, String pass) throws Exception {
        // RIGHT then OK on the main menu opens the settings, starting from the item that login
        // leaves focused.
        return login(user, pass).press("DPAD_RIGHT").press("DPAD_CENTER");
    }

    private static SettingsFragment page(StbHost box) {
        // The live fragment is read from the activity's settingsFragment field, so its spinners
        // and toggles are the ones on screen.
        return (SettingsFragment) StbHost.get(box.activity, "settingsFragment");
    }

    // Picks with the remote: the tab bar's arrows open the spinner's tab, OK opens its list, the arrows move from its marked row and OK takes the item.
    private static void pick(StbHost box, int tab, Spinner s, int i) {
        SettingsFragment f = page(box);
        // Focus must be on the tab bar for the arrows to change pages. Each press moves one page
        // toward tab, and the one-second wait lets the pager settle before its current item is
        // read again.
        f.navigationTabBar.requestFocus();
        while (f.settingsPager.getCurrentItem() != tab)
            box.waitFor(1000).press(f.settingsPager.getCurrentItem() < tab ? "DPAD_RIGHT" : "DPAD_LEFT");
        // Focusing the spinner first makes OK open its drop-down instead of acting on the tab bar.
        s.requestFocus();
        box.waitFor(1000).press("DPAD_CENTER");
        // The open drop-down is the focused ListView of the top window, and stepping starts from
        // its selected row. For a spinner on row 2 and i = 0, the loop presses UP twice.
        for (int at = ((ListView) box.topWindow().findFocus()).getSelectedItemPosition(); at != i; at += i > at ? 1 : -1)
            box.press(i > at ? "DPAD_DOWN" : "DPAD_UP");
        box.press("DPAD_CENTER");
        // Confirms that the remote presses, not a direct setSelection, moved the spinner to the
        // requested row.
        assertEquals(i, s.getSelectedItemPosition());
    }

    // Leaving with BACK ends the process; the box starts the app again, with the settings it saved.
    private static void restarts(StbHost box) {
        // The old activity is kept so the check can tell the finished instance from the new one
        // that StbHost now holds.
        iptvTVSTB old = box.activity;
        box.press("BACK");
        assertTrue(old.isFinishing());
        assertNotSame(old, box.activity);
    }

    // Each class starts from the stand-in server's data file, whatever the classes before it changed there.
    @org.junit.BeforeClass
    public static void freshServer() throws Exception {
        stubserver.StandInServer.reset();
    }

    @Before
    @After
    public void reset() throws Exception {
        // Copies every public field of a freshly built Settings into the singleton's existing
        // object instead of replacing it, so code holding that object also sees the defaults.
        // Running before and after each test keeps one test's choices out of the next.
        AppConfig.Settings s = AppConfig.getInstance().getSettings(), fresh = new AppConfig.Settings();
        for (Field f : AppConfig.Settings.class.getFields()) f.set(s, f.get(fresh));
        // With no ffmpeg version the library counts as absent, so the AC3 toggle stays disabled
        // until a test sets a version.
        FfmpegLibrary.setVersion(null);
    }

    @Test
    public void serverSettingsAreSavedShownAgainAndARefusalIsToasted() throws Exception {
        // Uses account 1002, which leaves the 1001 account's server data to the other tests.
        StbHost box = settings("1002", "5678");
        SettingsFragment f = page(box);
        pick(box, 0, f.serverSpinner, 1);
        pick(box, 0, f.timeshiftSpinner, 2);
        pick(box, 0, f.bufferingSpinner, 2);
        assertTrue(f.settingsChanged); // a new timeshift asks for a restart
        // Buffering row 2 reads 5.0 on the page and is stored as 5000 milliseconds. It is in the
        // shared settings at once, before any restart.
        assertEquals(5000, AppConfig.getInstance().getSettings().bufferMs);
        // logged in again, the page shows what the server kept
        f.accountChangeButton.performClick();
        // On the login form, DOWN and OK log in again with the filled fields, then RIGHT and OK
        // reopen the settings, whose spinners are filled again from the server.
        box.press("DPAD_DOWN").press("DPAD_CENTER").waitFor(1000).press("DPAD_RIGHT").press("DPAD_CENTER");
        assertEquals("SP_SETTINGS", box.page());
        assertEquals("Local by name 2 5.0", f.serverSpinner.getSelectedItem() + " " + f.timeshiftSpinner.getSelectedItem()
                + " " + f.bufferingSpinner.getSelectedItem());
        // Saves back the rows this test treats as the account's starting values, because the
        // server keeps each save beyond this test.
        pick(box, 0, f.serverSpinner, 0);
        pick(box, 0, f.timeshiftSpinner, 0);
        pick(box, 0, f.bufferingSpinner, 1);
        // a refused save shows the server's message
        System.setProperty("standin.sessionSeconds", "0");
        try {
            pick(box, 0, f.serverSpinner, 1);
        } finally {
            System.clearProperty("standin.sessionSeconds");
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("log in again"));
    }

    @Test
    public void playerSettingsRebuildThePlayerAfterTheRestart() throws Exception {
        StbHost box = settings("1001", "1234");
        SettingsFragment f = page(box);
        AppConfig.Settings s = AppConfig.getInstance().getSettings();
        // The toggles are set directly. After the URL pick the settings hold surface type 1, proxy
        // on and URL type 3.
        f.surfaceToggle.setChecked(true);
        f.proxyToggle.setChecked(true);
        pick(box, 0, f.urlSpinner, 3);
        assertEquals("1 true 3", s.videoSurfaceType + " " + s.useProxy + " " + s.urlType);
        // Player row 2 with no ffmpeg version leaves AC3 disabled. With version 4.2, row 1 still
        // leaves it disabled and row 2 enables it, so AC3 needs both.
        pick(box, 1, f.playerSpinner, 2);
        assertFalse(f.ac3Toggle.isEnabled()); // AC3 only with the ffmpeg library
        FfmpegLibrary.setVersion("4.2");
        pick(box, 1, f.playerSpinner, 1);
        assertFalse(f.ac3Toggle.isEnabled());
        pick(box, 1, f.playerSpinner, 2);
        assertTrue(f.ac3Toggle.isEnabled());
        f.ac3Toggle.setChecked(true);
        // Going back to row 1 after checking AC3 turns legacyMode on while audioAc3 stays set,
        // which the assertion below checks together.
        pick(box, 1, f.playerSpinner, 1);
        f.downmixToggle.setChecked(true);
        f.agcToggle.setChecked(true);
        assertTrue(s.legacyMode && s.audioAc3);
        // The player choices take effect only in the new activity, so the player view and renderer
        // are checked after restarts.
        restarts(box);
        assertEquals("ExoPlayerView", StbHost.get(box.activity, "player").getClass().getSimpleName());
        box.waitFor(3000).press("DPAD_CENTER").waitFor(1000).press("DPAD_CENTER").waitFor(2000); // TV, first channel
        assertEquals("http://127.0.0.1:18080/hls/5.m3u8", box.source()); // URL type 3
        Map<String, String> flags = null;
        // The downmix and gain toggles reach the legacy player as renderer flags. The loop keeps
        // the last MediaCodecAudioTrackRenderer among the renderers of the last ExoPlayerImpl, and
        // flags stays null if there is none.
        for (TrackRenderer r : com.google.android.exoplayer.ExoPlayerImpl.getLastInstance().getRenderers())
            if (r instanceof MediaCodecAudioTrackRenderer) flags = ((MediaCodecAudioTrackRenderer) r).getFlags();
        assertEquals("1 1", flags.get("downmix") + " " + flags.get("agc"));
    }

    @Test
    public void interfaceAndRemoteSettingsApplyOnLeavingAndSomeRestart() throws Exception {
        StbHost box = settings("1001", "1234");
        SettingsFragment f = page(box);
        // Tab 2 holds the interface and remote spinners. Sleep row 1 is saved as a sleepDelay of
        // 3600 and weather row 1 as units 1.
        pick(box, 2, f.sleepTimeoutSpinner, 1);
        pick(box, 2, f.weatherUnitsSpinner, 1);
        f.rcOkInfoToggle.performClick();
        box.press("BACK"); // nothing asks for a restart
        assertEquals("SP_MAIN", box.page());
        // A new Settings loaded from the activity reads what was written to storage, not the
        // shared object, so it proves the values were saved on leaving. rcOptions 3 includes bit
        // 2, the bit StartupJobsTest sets so that OK shows the info.
        AppConfig.Settings saved = new AppConfig.Settings();
        saved.load(box.activity);
        assertEquals("3600 1 3", saved.sleepDelay + " " + saved.weatherUnits + " " + saved.rcOptions);
        assertEquals(165, AppConfig.getInstance().findChannelGroup(0).get(0).startNumber); // OK shows the info
        // The 11.5°C that StartupJobsTest reads from the server's weather becomes 11.5 × 1.8 + 32
        // = 52.7°F.
        assertTrue(box.waitFor(1000).texts().contains("+52.7°F")); // the weather in the new units
        box.press("DPAD_CENTER");
        // Of the choices here, the language is the one that restarts the app, which restarts then
        // checks.
        pick(box, 2, f.languageSpinner, 1);
        restarts(box);
    }

    @Test
    public void parentalCodeIsCheckedThenChangedOrRefused() throws Exception {
        StbHost box = settings("1001", "1234");
        SettingsFragment f = page(box);
        // An empty old code keeps the dialog open and sends focus back to the old-code field.
        Dialog d = changeCode(box, f, "", "2222", "2222");
        assertTrue(d.isShowing() && d.findViewById(R.id.edOldCode).isFocused());
        // A confirmation that differs from the new code keeps the dialog open with focus on the
        // confirm field.
        d = changeCode(box, f, "0000", "2222", "3333");
        assertTrue(d.isShowing() && d.findViewById(R.id.edCNewCode).isFocused());
        // A complete but wrong old code is checked against the account: the dialog closes and a
        // toast names the error.
        assertFalse(changeCode(box, f, "9999", "2222", "2222").isShowing());
        assertEquals("Wrong parental code", ShadowToast.getTextOfLatestToast());
        changeCode(box, f, "0000", "2222", "2222");
        assertEquals("Parental code changed", ShadowToast.getTextOfLatestToast());
        // Changing the code back to 0000 works from the previous change's new code and leaves the
        // account as the other tests expect.
        changeCode(box, f, "2222", "0000", "0000");
        assertEquals("Parental code changed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call opens a new dialog and fills old, new and confirm from codes in that order, so
     * callers pass three codes. settle lets the check's answer arrive before the caller inspects
     * the dialog and the toasts.
     */
    private static Dialog changeCode(StbHost box, SettingsFragment f, String... codes) {
        f.parentalCodeButton.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.edOldCode, R.id.edNewCode, R.id.edCNewCode};
        for (int i = 0; i < 3; i++) ((EditText) d.findViewById(ids[i])).setText(codes[i]);
        d.findViewById(R.id.btnOKButton).performClick();
        box.settle();
        return d;
    }

    @Test
    public void speedTestShowsProgressThenTheRate() throws Exception {
        StbHost box = settings("1001", "1234");
        SettingsFragment f = page(box);
        // Records every text the button shows, because the progress lines are replaced by the
        // final rate.
        List<String> shown = new ArrayList<>();
        f.speedTestButton.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { shown.add(s.toString()); }
            public void afterTextChanged(android.text.Editable s) { }
        });
        f.speedTestButton.performClick();
        box.settle();
        // The second recorded text must be a progress line such as "Testing… 40% (3.2 Mbps)", and
        // the last one a rate with two decimals, such as "12.34 Mbps". A failure prints the whole
        // list.
        assertTrue(shown.toString(), shown.get(1).matches("Testing… \\d+% \\(.*bps\\)"));
        assertTrue(shown.get(shown.size() - 1).matches("\\d+\\.\\d\\d [MK]bps"));
    }

    @Test
    public void updateIsAskedDownloadedAndInstalled() throws Exception {
        Session.setInstance(null); // not logged in yet: the options menu opens the settings
        // Waits five seconds for start-up before MENU and OK.
        StbHost box = new StbHost().waitFor(5000).press("MENU").press("DPAD_CENTER");
        assertEquals("SP_SETTINGS", box.page());
        // The download is written as update.apk in the app's files directory, and its length must
        // equal the byte count of the test resource.
        page(box).updateButton.performClick();
        box.settle();
        assertEquals(getClass().getResourceAsStream("/standin-update.apk").readAllBytes().length,
                new File(box.activity.getFilesDir(), "update.apk").length());
        // the installer refuses the stand-in's file; updateActivity shows why and the app is back
        assertEquals("Install failed! 4, INSTALL_PARSE_FAILED_NOT_APK: no AndroidManifest.xml in the package", ShadowToast.getTextOfLatestToast());
        // The toast count taken before the automatic check lets the test show that exactly one
        // more toast follows it.
        int toasts = ShadowToast.shownToastCount();
        // the automatic check, a minute after the start, asks first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Dialog ask = null;
        for (int i = 0; i < 300 && !((ask = ShadowDialog.getLatestDialog()) instanceof AlertDialog && ask.isShowing()); i++) box.settle();
        assertTrue(shadowOf((AlertDialog) ask).getMessage().toString().matches("Version ../../.... is available. Update now\\?")); // the file's date
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        box.settle();
        // Each install attempt opens one installer session, so two sessions mean that accepting
        // the dialog started a second install, which failed like the first.
        assertEquals(2, box.activity.getApplicationContext().getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install failed! 4"));
        // a package that installs: the result, then the app again
        Intent ok = new Intent(box.activity, updateActivity.class).setAction("com.example.android.tv.content.SESSION_API_PACKAGE_INSTALLED")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        Robolectric.buildActivity(updateActivity.class, ok).setup();
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
        assertEquals(iptvTVSTB.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downmixAndGainRunInTheExoPlayer2AudioRenderer() throws Exception {
        AppConfig.Settings s = AppConfig.getInstance().getSettings();
        // Set before login so the channel's player is built with them: playerType 2, audioMode 1
        // and audioAgc are expected to put a SurroundDownmixProcessor first, with downmix and
        // filterEnabled both on.
        s.playerType = 2;
        s.audioMode = 1;
        s.audioAgc = true;
        login("1001", "1234").press("DPAD_CENTER").waitFor(1000).press("DPAD_CENTER"); // TV, first channel
        AudioProcessor[] p = SimpleExoPlayer.getLastInstance().getAudioProcessors();
        assertTrue(p[0] instanceof SurroundDownmixProcessor);
        assertEquals("true true", StbHost.get(p[0], "downmix") + " " + StbHost.get(p[0], "filterEnabled"));
    }
}
