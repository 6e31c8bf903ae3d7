package tv.iptv.stb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import app.iptv.config.AppConfig;
import app.iptv.model.ProgramDetail;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.StbHost;

/** VOD page jobs: folders and the paged grid, genres, search with the on-screen keyboard, details and favourites, playback. */
@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {
    private static final List<String> NEWEST = Arrays.asList("Ocean Life", "Midnight Club", "Summer Days", "The Long Road", "Office Party");
    private StbHost box;
    private VodFragment vod;

    // Each class starts from the stand-in server's data file, whatever the classes before it changed there.
    @org.junit.BeforeClass
    public static void freshServer() throws Exception {
        stubserver.StandInServer.reset();
    }

    /** Starts the box, logs in and opens the VOD page from the main menu; then opens the folder at that row. */
    private void open(int folder) throws Exception {
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField("settings"); // outlives a test: start from the defaults
        f.setAccessible(true);
        f.set(AppConfig.getInstance(), null);
        box = new StbHost();
        AppConfig.getInstance().getSettings().autoUpdate = false; // its question, a minute after the start, would take the keys
        box.waitFor(5000);
        box.type("1001").press("DPAD_DOWN").type("1234").press("DPAD_DOWN").press("DPAD_CENTER").closeDialogs();
        k("DPAD_LEFT", "DPAD_CENTER");
        vod = box.activity.vodFragment;
        for (int i = 0; i < folder; i++) k("DPAD_DOWN");
        k("DPAD_CENTER");
    }

    // A viewer waits between presses.
    private void k(String... keys) {
        for (String key : keys) box.waitFor(600).press(key);
    }

    private void k(int times, String key) {
        for (int i = 0; i < times; i++) k(key);
    }

    @SuppressWarnings("unchecked")
    private List<String> grid() {
        List<String> names = new ArrayList<>();
        for (ProgramDetail p : (List<ProgramDetail>) StbHost.get(vod, "videos")) names.add(p == null ? null : p.getPlot());
        return names;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newAndBestFoldersShowTheGridAndTheSidePanel() throws Exception {
        open(0);
        assertEquals(VodFragment.VodScreen.VFS_LAST, vod.getScreen());
        assertEquals(NEWEST, grid());
        assertTrue(box.texts().containsAll(Arrays.asList("Video \\ New", "Ocean Life")));
        k("DPAD_DOWN");
        assertTrue(box.texts().contains("Midnight Club"));
        k("BACK", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(Arrays.asList("Ocean Life", "The Long Road", "Summer Days", "Midnight Club", "Office Party"), grid());
        assertTrue(box.texts().contains("Video \\ Best"));
    }

    @Test
    public void theGridIsPaddedWithPlaceholdersAndLoadsEachPageAtItsPlace() throws Exception {
        open(0);
        k("BACK");
        java.lang.reflect.Field f = VodFragment.class.getDeclaredField("pageSize");
        f.setAccessible(true);
        f.set(vod, 2);
        k("DPAD_CENTER");
        List<String> first = grid();
        assertEquals(5, first.size());
        assertEquals(NEWEST.subList(0, 2), first.subList(0, 2));
        k(4, "DPAD_DOWN"); // each placeholder shown asks for its page
        assertEquals(NEWEST, grid());
        assertTrue(box.texts().contains("Office Party"));
    }

    @Test
    public void aListOpenedBeforeTheReplyToTheLastOneLoadsItsOwnPage() throws Exception {
        open(0);
        k("BACK");
        vod.setScreen(VodFragment.VodScreen.VFS_LAST); // New, back and Best, quicker than New's reply
        vod.goBack();
        vod.setScreen(VodFragment.VodScreen.VFS_BEST);
        box.settle();
        assertEquals(Arrays.asList("Ocean Life", "The Long Road", "Summer Days", "Midnight Club", "Office Party"), grid());
        vod.goBack();
        vod.setScreen(VodFragment.VodScreen.VFS_CAT);
        box.settle();
        vod.genreClickListener.onItemClick(null, null, 2, 0); // Drama, back and Documentary, quicker than Drama's reply
        vod.goBack();
        vod.genreClickListener.onItemClick(null, null, 3, 0);
        box.settle();
        assertEquals(Arrays.asList("Ocean Life"), grid());
    }

    @Test
    public void theFoldersShowOnceWhenTheViewIsMadeAgain() throws Exception {
        open(0);
        k("BACK");
        androidx.fragment.app.FragmentManager fm = box.activity.getSupportFragmentManager();
        fm.beginTransaction().detach(vod).commitNow();
        fm.beginTransaction().attach(vod).commitNow();
        assertEquals(5, ((android.widget.GridView) StbHost.get(vod, "foldersGrid")).getAdapter().getCount());
    }

    @Test
    public void genresListAllGenresFirstAndFilterTheGrid() throws Exception {
        open(3);
        assertEquals(Arrays.asList("Video \\ Genres", "> All genres", "Comedy", "Drama", "Documentary"),
                box.texts().subList(box.texts().indexOf("Video \\ Genres"), box.texts().size()));
        k("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(Arrays.asList("Midnight Club", "The Long Road", "Office Party"), grid());
        assertTrue(box.texts().contains("Video \\ Genres \\ Drama"));
    }

    @Test
    public void searchTypesWithTheOnScreenKeyboard() throws Exception {
        open(4);
        EditText edit = (EditText) StbHost.get(vod, "searchEdit");
        k(4, "DPAD_DOWN"); // 1 q a Shift RU
        k("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER"); // the search key with an empty field: no query, every film
        assertEquals(NEWEST, grid());
        k("BACK"); // the keyboard keeps its focus on the search key
        k(3, "DPAD_UP"); // . Del p
        k("DPAD_LEFT", "DPAD_CENTER"); // o
        k(5, "DPAD_RIGHT"); k("DPAD_CENTER"); // f
        k(6, "DPAD_RIGHT"); k("DPAD_CENTER"); // Del
        k("DPAD_RIGHT", "DPAD_CENTER"); // Shift
        k(7, "DPAD_LEFT"); k("DPAD_CENTER"); // F
        assertEquals("oF", edit.getText().toString());
        k("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER"); // c, Space, Search
        assertEquals(Arrays.asList("Office Party"), grid());
        k("BACK", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER", "DPAD_UP", "DPAD_CENTER"); // RU, then a letter above it
        String text = edit.getText().toString();
        assertEquals(Character.UnicodeBlock.CYRILLIC, Character.UnicodeBlock.of(text.charAt(text.length() - 1)));
    }

    @Test
    public void detailsShowTheFilmAndTheFavouriteButtonAddsAndRemoves() throws Exception {
        open(0);
        k("DPAD_DOWN", "DPAD_CENTER"); // Midnight Club is protected: code 19
        assertEquals("Password (parental code) required", toast());
        k("BACK", "DPAD_UP", "DPAD_CENTER");
        List<String> texts = box.texts();
        assertTrue(texts.containsAll(Arrays.asList("Ocean Life", "8.4", "8.0", "Documentary", "France 2021", "52 min")));
        assertTrue(String.join("|", texts).matches("(?s).*Whales, reefs and the deep sea\\.\\s+Director: G\\. Marin.*Budget: \\$ 200 K.*"));
        k("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("Added to favourites", toast());
        k("BACK", "BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(Arrays.asList("Ocean Life"), grid());
        k("DPAD_CENTER");
        assertTrue(box.texts().contains("Remove from favourites"));
        k("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("Removed from favourites", toast());
    }

    @Test
    public void aFilePlaysSeeksPausesResumesFromItsPositionAndTheNextFileFollows() throws Exception {
        open(0);
        k(3, "DPAD_DOWN"); // The Long Road: Part 1 and Part 2, both sd
        k("DPAD_CENTER", "DPAD_CENTER");
        assertTrue(box.texts().containsAll(Arrays.asList("> Part 1", "Part 2")));
        k("DPAD_CENTER");
        assertTrue(box.played.get(box.played.size() - 1).endsWith("/vod/201.mp4"));
        k("INFO");
        assertTrue(box.texts().containsAll(Arrays.asList("The Long Road", "A father walks across the country.")));
        long before = box.activity.getPlaybackPosition();
        k("DPAD_RIGHT");
        assertTrue(box.texts().contains("+00:00:10"));
        box.waitFor(3000);
        assertTrue(box.activity.getPlaybackPosition() >= before + 10000);
        k("MEDIA_PLAY_PAUSE");
        assertTrue(box.texts().contains("Paused"));
        long paused = box.activity.getPlaybackPosition();
        int plays = box.played.size();
        // leaving the app saves the position; coming back plays the file from there, once
        box.controller.pause();
        box.controller.resume();
        box.waitFor(5000);
        assertEquals(VodFragment.VodScreen.VFS_VIDEO, vod.getScreen());
        assertEquals(plays + 1, box.played.size());
        assertTrue(box.played.get(plays).endsWith("/vod/201.mp4"));
        long resumed = box.activity.getPlaybackPosition();
        assertTrue(resumed + " from " + paused, resumed >= paused && resumed < paused + 10000);
        end();
        assertTrue(box.played.get(box.played.size() - 1).endsWith("/vod/202.mp4"));
        assertTrue(box.activity.getPlaybackPosition() < 10000);
        end(); // no later file of that quality: back to the files
        assertEquals(VodFragment.VodScreen.VFS_VIDEOS_LIST, vod.getScreen());
    }

    @Test
    public void aFileAnsweredAfterTheAppClosedPlaysNothing() throws Exception {
        open(0);
        k("DPAD_CENTER", "DPAD_CENTER"); // Ocean Life: its file
        box.waitFor(600);
        int plays = box.played.size();
        long now = SystemClock.uptimeMillis(); // the file is chosen, and the app closes before the server answers
        box.topWindow().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        box.topWindow().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        box.controller.pause().stop().destroy();
        box.settle(); // the answer comes to the closed app
        assertEquals(plays, box.played.size());
    }

    private void end() {
        shadowOf((MediaPlayer) StbHost.get(StbHost.get(box.activity, "player"), "mediaPlayer")).invokeCompletionListener();
        box.waitFor(2000);
    }
}
