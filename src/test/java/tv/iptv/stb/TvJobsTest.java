package tv.iptv.stb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;

import api.Api;
import app.iptv.config.AppConfig;
import app.iptv.model.MediaCollection;
import app.proxy.ProxyServer;
import app.proxy.StreamInterceptor;
import com.sun.net.httpserver.HttpServer;
import stubserver.StbHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** TV page jobs: channel list, playback with each player, zapping, number entry, protected channel, favourites, picture, proxy. */
@RunWith(RobolectricTestRunner.class)
public class TvJobsTest {
    private static final String TS = "127.0.0.1:18080/live/", HLS = "127.0.0.1:18080/hls/";
    private AppConfig.Settings settings;

    // The settings singleton outlives a test: each test starts from the defaults and leaves them so.
    @Before
    @After
    public void freshSettings() {
        StbHost.forgetAppState();
        // Fetched after the reset, so a test edits the same fresh object the box reads; playerType
        // and useProxy set here before start() decide how the box plays.
        settings = AppConfig.getInstance().getSettings();
    }

    // Each class starts from the stand-in server's data file, whatever the classes before it changed there.
    @org.junit.BeforeClass
    public static void freshServer() throws Exception {
        stubserver.StandInServer.reset();
    }

    /** Starts the box; logs in with the stand-in's account when it asks. */
    private static StbHost start() throws Exception {
        StbHost box = new StbHost();
        box.waitFor(5000);
        // The login page is answered only when it shows: account 1001, code 1234, then the button
        // two rows down.
        if (box.page().equals("SP_LOGIN"))
            box.type("1001").press("DPAD_DOWN").type("1234").press("DPAD_DOWN").press("DPAD_CENTER").closeDialogs();
        return box;
    }

    // A viewer waits between presses.
    private static StbHost k(StbHost box, String... keys) {
        for (String key : keys)
            box.waitFor(600).press(key).waitFor(300);
        return box;
    }

    private static String last(StbHost box) {
        // Gives the URL handed to a player last, or an empty string when nothing has played, so
        // assertEquals fails with a readable value instead of an exception.
        return box.played.isEmpty() ? "" : box.played.get(box.played.size() - 1);
    }

    private static TvFragment.FullscreenState state(StbHost box) {
        // Reads the activity's private tvScreen field by reflection and asks it which full-screen
        // overlay is up.
        return ((TvFragment) StbHost.get(box.activity, "tvScreen")).getFullscreenState();
    }

    @Test
    public void listsZappingAndNumberEntry() throws Exception {
        // The first centre opens the channel list: the Favourites group heads it, and the focused
        // row is marked with "> ".
        StbHost box = k(start(), "DPAD_CENTER");
        List<String> t = box.texts();
        assertEquals("> Favourites", t.get(0));
        assertTrue(t.containsAll(Arrays.asList("News", "Night", "> First News", "World 24")));
        assertTrue(t.stream().filter(s -> s.matches("(> )?\\d\\d:\\d\\d - \\d\\d:\\d\\d")).count() >= 3); // now playing
        // A second centre plays the focused channel, First News, which the server serves as TS
        // stream 5.
        k(box, "DPAD_CENTER");
        assertEquals("http://" + TS + "5.mpg", last(box));
        // Channel up moves to the next channel, World 24, an HLS stream with id 7.
        k(box, "CHANNEL_UP");
        assertEquals("http://" + HLS + "7.m3u8", last(box));
        assertTrue(box.texts().contains("World 24")); // the info banner
        k(box, "CHANNEL_DOWN");
        assertEquals("http://" + TS + "5.mpg", last(box));
        // DEL returns to the channel played before the current one, so from 5 it goes back to 7.
        k(box, "DEL");
        assertEquals("http://" + HLS + "7.m3u8", last(box));
        // Digits 1 and 0 make the entry 10, and the 3.5 s wait lets the entry time out; channel 10
        // is Cinema One, stream 12.
        k(box, "1", "0").waitFor(3500);
        assertEquals("http://" + TS + "12.mpg", last(box));
        assertTrue(box.texts().contains("Cinema One"));
        int n = box.played.size();
        // No channel has the number 25, so after the timeout nothing new is played and the count
        // stays at n.
        k(box, "2", "5").waitFor(3500);
        assertEquals(n, box.played.size());
        assertTrue(box.press("1").press("1").texts().contains("11")); // a digit pressed again at the box's pace is a new one
        // The entry 11 likewise plays nothing once it times out.
        assertEquals(n, box.waitFor(3500).played.size());
        // URL type 1 asks the server for MPEG-TS even for an HLS channel
        settings.urlType = 1;
        // Channel 2 is stream 7; with urlType 1 the box asks for its TS form, 7.mpg, not the m3u8.
        k(box, "2").waitFor(3500);
        assertEquals("http://" + TS + "7.mpg", last(box));
    }

    @Test
    public void apiCallsLeaveNoSocketOpen() throws Exception {
        // This first call runs before the count, so anything opened once per process is already in
        // the baseline.
        Api.channelList(null).getStream().readAllBytes();
        long before = sockets();
        for (int i = 0; i < 20; i++)
            Api.channelList(null).getStream().readAllBytes();
        // Twenty calls that each read their stream to the end must leave fewer than ten new
        // sockets, whereas one kept per call would add twenty.
        assertTrue(sockets() - before < 10);
    }

    private static long sockets() throws IOException {
        // Counts this process's file descriptors whose link target starts with "socket:", which
        // needs Linux's /proc/self/fd; a descriptor that closes while it is listed counts as
        // false.
        return Files.list(Paths.get("/proc/self/fd")).filter(f -> {
            try { return Files.readSymbolicLink(f).toString().startsWith("socket:"); } catch (IOException e) { return false; }
        }).count();
    }

    @Test
    public void eachPlayerPlaysTsAndHls() throws Exception {
        // playerType 2 selects the player the activity builds on ExoPlayer 2, which is checked
        // below through the class name of its private player field.
        settings.playerType = 2;
        StbHost box = k(start(), "DPAD_CENTER", "DPAD_CENTER");
        assertEquals("ExoPlayerImpl", StbHost.get(box.activity, "player").getClass().getSimpleName());
        com.google.android.exoplayer2.source.BaseMediaSource src = (com.google.android.exoplayer2.source.BaseMediaSource)
                com.google.android.exoplayer2.SimpleExoPlayer.getLastInstance().getMediaSource();
        assertTrue(src instanceof com.google.android.exoplayer2.source.ExtractorMediaSource);
        assertEquals("http://" + TS + "5.mpg", src.getUri().toString());
        k(box, "CHANNEL_UP");
        src = (com.google.android.exoplayer2.source.BaseMediaSource) com.google.android.exoplayer2.SimpleExoPlayer.getLastInstance().getMediaSource();
        assertTrue(src instanceof com.google.android.exoplayer2.source.hls.HlsMediaSource);
        assertEquals("http://" + HLS + "7.m3u8", src.getUri().toString());
        // Neither ExoPlayer path is recorded in box.played, so the list stays empty.
        assertTrue(box.played.isEmpty());

        // Ends the activity's lifecycle, so the next start() builds a new activity that reads
        // playerType 1.
        box.controller.pause().stop().destroy();
        settings.playerType = 1;
        box = start().waitFor(1000); // paused on the TV page, the app starts there again: channel 7
        assertEquals("ExoPlayerView", StbHost.get(box.activity, "player").getClass().getSimpleName());
        // The first renderer's private sources array holds the sample source, and its playlist URL
        // or URI shows what is playing.
        Object source = ((Object[]) StbHost.get(com.google.android.exoplayer.ExoPlayerImpl.getLastInstance().getRenderers()[0], "sources"))[0];
        assertEquals("http://" + HLS + "7.m3u8", ((com.google.android.exoplayer.hls.HlsSampleSource) source).getChunkSource().getPlaylistUrl());
        k(box, "CHANNEL_DOWN").waitFor(1000);
        source = ((Object[]) StbHost.get(com.google.android.exoplayer.ExoPlayerImpl.getLastInstance().getRenderers()[0], "sources"))[0];
        assertEquals("http://" + TS + "5.mpg", ((com.google.android.exoplayer.extractor.ExtractorSampleSource) source).getUri().toString());
        // the audio key moves to the stream's next audio track
        com.google.android.exoplayer.ExoPlayerImpl.getLastInstance().setMediaTracks(-1,
                MediaFormat.createAudioFormat(null, "audio/mpeg", 128000, -1, -1, 2, 48000, null, "eng"),
                MediaFormat.createAudioFormat(null, "audio/mpeg", 128000, -1, -1, 2, 48000, null, "rus"));
        // -1 keeps the duration unknown, as for a live stream; if the toast does not name Russian,
        // the assertion message prints the toast.
        k(box, "A");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Russian"));
    }

    @Test
    public void failedGetUrlRetriesTwentyTimes() throws Exception {
        settings.playingChannelId = 99; // a saved channel the server no longer has
        StbHost box = k(start(), "DPAD_CENTER").waitFor(1600);
        // Read by reflection from the activity's private playRetryCount field.
        assertEquals(4, StbHost.get(box.activity, "playRetryCount")); // 0.5 s apart at first
        for (int i = 0; i < 25; i++) { // each retry waits for the answer to the one before
            // Each round advances the main looper by 10 s and lets pending work finish; 25 rounds
            // leave room for more than twenty tries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            box.settle();
        }
        // The count stops at twenty, and the last error is shown as a toast.
        assertEquals(20, StbHost.get(box.activity, "playRetryCount"));
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelPlaysAgainAfterSleepAndWake() throws Exception {
        settings.sleepDelay = 20;
        settings.sleepWarning = 5;
        StbHost box = k(start(), "DPAD_CENTER", "DPAD_CENTER").waitFor(26000);
        assertTrue((Boolean) StbHost.get(box.activity, "isAsleep"));
        // Cleared so that the URL checked next can only come from waking up.
        box.played.clear();
        // Centre wakes the box, and the channel it played before sleeping, stream 5, starts again.
        k(box, "DPAD_CENTER").waitFor(2000);
        assertEquals("http://" + TS + "5.mpg", last(box));
    }

    @Test
    public void protectedChannelAsksForTheCode() throws Exception {
        // BACK closes the list and 40 is entered by number; channel 40 is protected, so after the
        // entry times out the code dialog opens instead of playback.
        StbHost box = k(start(), "DPAD_CENTER", "BACK", "4", "0").waitFor(3500);
        assertEquals(TvFragment.FullscreenState.TVFS_PASSWORD, state(box));
        assertTrue(box.played.isEmpty());
        // A wrong code, 1234, and then the button below the field: the dialog stays, a toast asks
        // for the code again and nothing plays.
        k(box, "1", "2", "3", "4", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(TvFragment.FullscreenState.TVFS_PASSWORD, state(box));
        assertEquals("Password (parental code) required", ShadowToast.getTextOfLatestToast());
        assertTrue(box.played.isEmpty());
        // The right code, 0000, plays channel 40 and closes the dialog.
        k(box, "0", "0", "0", "0", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals("http://" + TS + "40.mpg", last(box));
        assertEquals(TvFragment.FullscreenState.TVFS_NORMAL, state(box));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void favouritesToggledAndKeptAfterRestart() throws Exception {
        // F on the focused channel, stream 5, adds it to the favourites kept in AppConfig.
        StbHost box = k(start(), "DPAD_CENTER", "F");
        assertEquals(Arrays.asList(5), AppConfig.getInstance().getFavorites());
        // Restarting shows that the Favourites group is rebuilt from the saved list.
        box.controller.pause().stop().destroy();
        box = k(start(), "DPAD_CENTER");
        List<MediaCollection> groups = (List<MediaCollection>) StbHost.get(box.activity, "channelList");
        MediaCollection fav = groups.get(0);
        assertEquals(1, fav.getEntries().size());
        assertEquals(0x2000005, fav.getEntries().get(0).getFrameRate()); // the copy is tagged
        assertTrue(box.texts().containsAll(Arrays.asList("> 1", "> First News")));
        k(box, "F"); // on the tagged copy: removes it
        assertEquals(Arrays.asList(), AppConfig.getInstance().getFavorites());
        // Removing the channel also empties the Favourites group already shown, which is read
        // through the same list object.
        assertEquals(0, groups.get(0).getEntries().size());
    }

    @Test
    public void zoomSubtitlesAndOnScreenControls() throws Exception {
        settings.videoSurfaceType = 1; // the video on a TextureView
        StbHost box = k(start(), "DPAD_CENTER", "DPAD_CENTER", "Z");
        assertEquals("http://" + TS + "5.mpg", last(box));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Zoom: "));
        // C switches the subtitles, and the toast names the first track.
        k(box, "C");
        assertEquals("Subtitles 1", ShadowToast.getTextOfLatestToast());
        // MENU opens the on-screen controls, and BACK closes them.
        k(box, "MENU");
        assertEquals(TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS, state(box));
        k(box, "BACK");
        assertEquals(TvFragment.FullscreenState.TVFS_NORMAL, state(box));
    }

    @Test
    public void videoIsShownAgainAfterUnmuting() throws Exception {
        Object[] shown = new Object[1];
        // A renderer that records whatever message of type 1 reaches it; the assertions use type 1
        // as the message that carries the surface.
        TrackRenderer video = new TrackRenderer() {
            @Override
            public void handleMessage(int type, Object message) {
                if (type == 1) shown[0] = message;
            }
        };
        VideoPlayer player = new VideoPlayer(null, null, 1000, 5000);
        // Only the first of the four renderer slots is filled, with the video renderer.
        player.onRenderersReady(new TrackRenderer[]{video, null, null, null}, null);
        Surface surface = new Surface(new SurfaceTexture(0));
        player.setSurface(surface);
        // Runs the queued main-looper work before muting, so any surface message already sent has
        // arrived.
        shadowOf(Looper.getMainLooper()).idle();
        player.setMuted(true);
        assertNull(shown[0]);
        player.setMuted(false);
        // Unmuting sends the same Surface object to the video renderer.
        assertSame(surface, shown[0]);
    }

    @Test
    public void proxyRelaysTsStreams() throws Exception {
        settings.useProxy = true;
        StbHost box = k(start(), "DPAD_CENTER", "DPAD_CENTER");
        String url = last(box);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/http/" + TS.replace(".", "\\.") + "5\\.mpg"));
        // The bytes read through the proxy must equal the bytes fetched directly.
        try (InputStream proxied = new URL(url).openStream(); InputStream direct = new URL("http://" + TS + "5.mpg").openStream()) {
            assertArrayEquals(direct.readAllBytes(), proxied.readAllBytes());
        }
        k(box, "CHANNEL_UP"); // HLS is played directly
        assertEquals("http://" + HLS + "7.m3u8", last(box));
    }

    // A request line without a URL ends the connection; a chunked upstream and an interceptor reading chunks of over 1 KB still relay the stream.
    @Test
    public void proxyEndsBadRequestsAndRelaysChunkedUpstreamsAndLargeChunks() throws Exception {
        byte[] ts;
        try (InputStream direct = new URL("http://" + TS + "5.mpg").openStream()) {
            ts = direct.readAllBytes();
        }
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // no length: chunked
            try (OutputStream out = ex.getResponseBody()) {
                out.write(ts);
            }
        });
        chunked.start();
        ProxyServer proxy = new ProxyServer(), large = new ProxyServer();
        proxy.start(1000, null);
        // An interceptor that asks for 2048-byte chunks, returns 0 from process and gives itself
        // as next.
        large.start(1000, new StreamInterceptor() {
            public int process(byte[] buf, int length) { return 0; }
            public int getChunkSize() { return 2048; }
            public StreamInterceptor next() { return this; }
        });
        try {
            // toProxyUrl maps an upstream URL to the proxy's address, and the proxy's own port is
            // taken from that address.
            URL at = new URL(proxy.toProxyUrl("http://127.0.0.1:" + chunked.getAddress().getPort() + "/5.ts"));
            // An empty request line and a method with no URL must each make the proxy close the
            // connection, so read gives -1 within the 5 s timeout instead of hanging.
            for (String line : new String[]{"\r\n", "GET\r\n"})
                try (Socket s = new Socket("127.0.0.1", at.getPort())) {
                    s.setSoTimeout(5000);
                    s.getOutputStream().write(line.getBytes("ASCII"));
                    assertEquals(-1, s.getInputStream().read());
                }
            try (InputStream proxied = at.openStream()) {
                assertArrayEquals(ts, proxied.readAllBytes());
            }
            URLConnection c = new URL(large.toProxyUrl("http://" + TS + "5.mpg")).openConnection();
            // The read timeout makes a stalled relay fail the test instead of hanging it.
            c.setReadTimeout(5000);
            try (InputStream proxied = c.getInputStream()) {
                assertArrayEquals(ts, proxied.readAllBytes());
            }
        } finally {
            // Stopped in finally, so a failed assertion still frees all three servers.
            proxy.stop();
            large.stop();
            chunked.stop(0);
        }
    }
}
