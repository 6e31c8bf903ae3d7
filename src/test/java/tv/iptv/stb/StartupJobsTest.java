/*
 * Runs the app from a cold start inside StbHost and uses the remote for login, the main menu,
 * operator messages, clock and weather, account change, automatic login, session expiry, a missing
 * network, idle sleep and key handling. Helpers read state from the screen: messages collects the
 * open message dialogs, shows and appears search the visible texts (appears also polls), and view
 * fetches an activity field by name. Session and AppConfig are singletons that outlive a test, so
 * coldStart clears them before and after each test, and freshServer resets the server data once
 * for the class.
 */
package tv.iptv.stb;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.iptv.config.AppConfig;
import app.iptv.model2.Session;
import ott.iptv_gen2.stb.R;
import stubserver.StandInServer;
import stubserver.StbHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Start-up, login, main menu, messages, clock and weather, sleep and remote keys (issues 5 and 6).
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * Unlike the settings tests' login, this one leaves the message dialogs open so tests can read
     * them. It returns after a one-second wait for the login answer.
     */
    private static StbHost login(String user, String pass) throws Exception {
        StbHost box = new StbHost();
        box.waitFor(5000);
        box.type(user).press("DPAD_DOWN").type(pass).press("DPAD_DOWN").press("DPAD_CENTER");
        return box.waitFor(1000);
    }

    private static List<Dialog> messages() {
        // Only dialogs that are still showing and contain a body label count, so dismissed
        // messages and dialogs without lbBody are left out.
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.lbBody) != null) out.add(d);
        return out;
    }

    private static boolean shows(StbHost box, String text) {
        for (String t : box.texts())
            if (t.contains(text)) return true;
        return false;
    }

    // the weather client answers on its own thread
    private static boolean appears(StbHost box, String text) {
        // Polls at most 100 times at 100 ms, about ten seconds, then checks once more. A missing
        // text costs that wait and returns false.
        for (int i = 0; i < 100 && !shows(box, text); i++) box.waitFor(100);
        return shows(box, text);
    }

    private static View view(StbHost box, String name) {
        return (View) StbHost.get(box.activity, name);
    }

    // Each class starts from the stand-in server's data file, whatever the classes before it changed there.
    @org.junit.BeforeClass
    public static void freshServer() throws Exception {
        StandInServer.reset();
    }

    // a cold start: no session, the settings' defaults (the app's singletons outlive one test)
    @Before
    @After
    public void coldStart() throws Exception {
        // Marking the session logged out and nulling AppConfig's private settings field leaves no
        // Settings object from the previous test. loadDefaultGroups restores the channel groups as
        // well.
        Session.setLoggedIn(false);
        Field f = AppConfig.class.getDeclaredField("settings");
        f.setAccessible(true);
        f.set(AppConfig.getInstance(), null);
        AppConfig.getInstance().loadDefaultGroups();
    }

    @Test
    public void startsOnLoginPageWithNoSavedAccount() throws Exception {
        // Without saved credentials, start-up ends on the login form. box.screen() supplies the
        // failure message.
        StbHost box = new StbHost();
        box.waitFor(5000);
        assertEquals(box.screen(), "SP_LOGIN", box.page());
        box.press("DPAD_DOWN").press("DPAD_DOWN").press("DPAD_RIGHT").press("DPAD_CENTER"); // Cancel: nothing to go back to
        assertEquals(box.screen(), "SP_LOGIN", box.page());
    }

    @Test
    public void logsInShowsMainMenuClockWeatherAndMessages() throws Exception {
        StandInServer.reset(); // the operator's messages are new again
        StbHost box = login("1001", "1234");
        assertEquals("SP_MAIN", box.page());
        String bodies = "";
        // Each message's body is joined with "|" and the message is dismissed with its OK button.
        // The regex strips one-letter tags such as <b> and </i>, so the expected text is "Welcome
        // to the service.|Works on Sunday night.|", which shows the markup is rendered, not
        // printed.
        for (Dialog d : messages()) {
            bodies += ((TextView) d.findViewById(R.id.lbBody)).getText() + "|";
            d.findViewById(R.id.btnOKButton).performClick();
        }
        assertEquals("<b>Welcome</b> to the service.|Works on <i>Sunday</i> night.|".replaceAll("</?.>", ""), bodies);
        assertTrue(messages().isEmpty());
        // The weather and the logo arrive off the main thread, so both are polled; the logo gets
        // up to ten seconds to receive a drawable.
        assertTrue(appears(box, "+11.5°C"));
        ImageView icon = (ImageView) view(box, "logoView");
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) box.waitFor(100);
        assertNotNull(icon.getDrawable());
        // the clock redraws each second once the minute it shows has passed
        TextView clock = (TextView) view(box, "timeView");
        // The clock is blanked and lastUpdate moved a minute back, so the next tick must rewrite
        // it. Waiting 1100 ms covers one tick of a second.
        clock.setText("");
        Field last = iptvTVSTB.class.getDeclaredField("lastUpdate");
        last.setAccessible(true);
        last.set(box.activity, new Date(System.currentTimeMillis() - 60000));
        box.waitFor(1100);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.UK).format(new Date()), clock.getText().toString());
        // units from the settings
        AppConfig.getInstance().getSettings().weatherUnits = 1;
        box.activity.requestWeather();
        assertTrue(box.texts().toString(), appears(box, "+52.7°F"));
        // a second login brings no message again
        login("1001", "1234");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void wrongPasswordShowsServersMessage() throws Exception {
        // A wrong password keeps the login page and shows the server's message text.
        StbHost box = login("1001", "9999");
        assertEquals(box.screen(), "SP_LOGIN", box.page());
        assertTrue(box.texts().toString(), shows(box, "Wrong login or password"));
    }

    @Test
    public void changesAccountFromSettingsOrCancels() throws Exception {
        StbHost box = login("1001", "1234");
        // RIGHT and OK open the settings from the main menu, and two DOWNs reach the account's
        // Change button.
        box.press("DPAD_RIGHT").press("DPAD_CENTER").press("DPAD_DOWN").press("DPAD_DOWN");
        box.press("DPAD_CENTER"); // Settings › Account › Change
        assertEquals(box.screen(), "SP_LOGIN", box.page());
        box.press("DPAD_DOWN").press("DPAD_RIGHT").press("DPAD_CENTER"); // Cancel
        assertEquals(box.screen(), "SP_SETTINGS", box.page());
        // OK on the still-focused Change button reopens the form. The fields are set directly and
        // the password is typed, so only the last steps use keys.
        box.waitFor(1000).press("DPAD_CENTER");
        LoginFragment form = (LoginFragment) StbHost.get(box.activity, "loginFragment");
        form.loginField.setText("1002");
        form.passwordField.setText("");
        box.type("5678").press("DPAD_DOWN").press("DPAD_CENTER");
        assertEquals(box.screen(), "SP_MAIN", box.page());
        // The new account is saved as the login for later automatic starts.
        assertEquals("1002", Session.getSavedLogin());
    }

    @Test
    public void autoLoginResumesLastChannel() throws Exception {
        // Saved credentials and a saved channel id 5 let start-up log in and resume without a key
        // press. The played URLs must include that channel's /live/5 stream.
        Session.saveCredentials("1001", "1234");
        AppConfig.Settings s = AppConfig.getInstance().getSettings();
        s.playingChannelId = 5;
        s.save();
        StbHost box = new StbHost();
        box.waitFor(5000);
        assertEquals(box.screen(), "SP_TV", box.page());
        assertTrue(box.screen(), box.played.toString().contains("/live/5"));
    }

    @Test
    public void mainMenuOpensTvVodAndSettings() throws Exception {
        StbHost box = login("1001", "1234").closeDialogs();
        box.press("DPAD_CENTER");
        assertEquals(box.screen(), "SP_TV", box.page());
        box.press("BACK").waitFor(1000).press("BACK"); // the lists, then the page
        assertEquals("SP_MAIN", box.page());
        box.press("DPAD_LEFT").press("DPAD_CENTER");
        assertEquals("SP_VOD", box.page());
        box.press("BACK");
        box.press("DPAD_RIGHT").waitFor(1000).press("DPAD_RIGHT").press("DPAD_CENTER");
        assertEquals("SP_SETTINGS", box.page());
        box.press("BACK");
        assertEquals("SP_MAIN", box.page());
        // The options menu's menuSettings item is a second way into the settings.
        shadowOf(box.activity).clickMenuItem(R.id.menuSettings);
        assertEquals("SP_SETTINGS", box.page());
    }

    @Test
    public void expiredSessionReturnsToLoginWithMessage() throws Exception {
        StbHost box = login("1001", "1234");
        // A zero-second session makes the server refuse the TV request. The property is cleared in
        // finally so the following tests get normal sessions.
        System.setProperty("standin.sessionSeconds", "0");
        try {
            box.press("DPAD_CENTER");
            box.waitFor(1000);
        } finally {
            System.clearProperty("standin.sessionSeconds");
        }
        assertEquals(box.screen(), "SP_LOGIN", box.page());
        assertTrue(box.texts().toString(), shows(box, "log in again")); // expired, or unknown once the server dropped it
    }

    @Test
    public void noNetworkWaitsForConnection() throws Exception {
        StbHost box = new StbHost();
        ConnectivityManager cm = (ConnectivityManager) box.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later, and the app must notice the
        // restored network within three seconds.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        box.waitFor(5000);
        assertNotEquals("SP_LOGIN", box.page());
        assertTrue(shows(box, "Waiting for network connection"));
        shadowOf(cm).setActiveNetworkInfo(net);
        box.waitFor(3000);
        assertEquals(box.screen(), "SP_LOGIN", box.page());
    }

    @Test
    public void idleDimsThenWarnsThenSleepsAndWakesOnKey() throws Exception {
        AppConfig.Settings s = AppConfig.getInstance().getSettings();
        // Delays in seconds. The test checks the dim overlay 11 s after login, the warning at 21 s
        // and sleep at 26 s.
        s.screensaverDelay = 10;
        s.sleepDelay = 20;
        s.sleepWarning = 5;
        StbHost box = login("1001", "1234");
        box.waitFor(11000);
        assertEquals(View.VISIBLE, view(box, "dimOverlay").getVisibility());
        box.waitFor(10000);
        assertEquals(View.VISIBLE, view(box, "messageView").getVisibility());
        box.waitFor(5000);
        assertTrue((Boolean) StbHost.get(box.activity, "isAsleep"));
        // Any key wakes the box and removes the dim overlay.
        box.press("DPAD_CENTER");
        assertFalse((Boolean) StbHost.get(box.activity, "isAsleep"));
        assertNotEquals(View.VISIBLE, view(box, "dimOverlay").getVisibility());
    }

    @Test
    public void remoteProfileRemapsLongPressesAndThrottlesRepeats() throws Exception {
        AppConfig.Settings s = AppConfig.getInstance().getSettings();
        s.rcOptions = 2 | 4; // OK shows the info, a long OK the on-screen controls
        AppConfig.getInstance().loadDefaultGroups();
        StbHost box = login("1001", "1234");
        box.press("DPAD_CENTER").press("BACK"); // leave the lists
        box.waitFor(3000);
        TvFragment tv = (TvFragment) StbHost.get(box.activity, "tvScreen");
        assertFalse(tv.isListsVisible());
        // Bit 2 makes a short OK show the channel info.
        box.press("DPAD_CENTER");
        assertTrue(tv.isInfoVisible());
        box.waitFor(10000);
        // After ten seconds, OK is held for 1200 ms before release, which counts as a long press
        // and, under bit 4, opens the on-screen controls.
        box.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        box.waitFor(1200);
        box.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        box.settle();
        assertEquals(TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS, tv.getFullscreenState());
        // a second press of one key within bufferStepMs is dropped
        box.waitFor(1000);
        // Two downs of key 0 back to back: the second is still reported as handled, returning
        // true, but lastKeyDownTime stays at the first one's time.
        box.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        long t = box.activity.lastKeyDownTime;
        assertTrue(box.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        assertEquals(t, box.activity.lastKeyDownTime);
    }
}
