package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import app.iptv.log.Logger;
import app.iptv.model.BaseEntry;
import app.iptv.model.Category;
import app.iptv.model.CategoryCatalog;
import app.iptv.model.LabeledEntry;
import app.iptv.model.MediaInfo;
import app.iptv.model.PagedResult;
import app.iptv.model.Playlist;
import app.iptv.model.ProgramDetail;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RankedCatalog;
import app.iptv.model.Resource;
import app.iptv.model.SectionList;
import app.iptv.model.Segment;
import app.iptv.model.SegmentCatalog;
import app.iptv.model2.MainData;
import app.iptv.model2.Session;
import app.iptv.model2.StreamInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StandInServer;

/** Every task of app.task against the stand-in middleware, as the app's screens call them. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private FragmentActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Starts the task and returns the n (result, message) pairs its listener gets. */
    private static List<Object[]> run(int n, Function<Logger, BaseTask> make) throws InterruptedException {
        List<Object[]> got = new ArrayList<>();
        make.apply(new Logger() {
            public void log(Object source, String message) {
            }

            public void logWithValue(Object result, String message, Object task) {
                got.add(new Object[]{result, message});
            }
        }).start();
        for (long end = System.currentTimeMillis() + 30000; got.size() < n && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(n, got.size());
        return got;
    }

    /** The one result of a task that succeeded. */
    @SuppressWarnings("unchecked")
    private static <T> T ok(Function<Logger, BaseTask> make) throws InterruptedException {
        Object[] r = run(1, make).get(0);
        assertEquals("", r[1]);
        assertNull(((BaseEntry) r[0]).getStatus());
        return (T) r[0];
    }

    /** The error code of a task answered with an error object, whose message reaches the listener. */
    private static int error(Function<Logger, BaseTask> make) throws InterruptedException {
        Object[] r = run(1, make).get(0);
        assertEquals(((BaseEntry) r[0]).getStatus().getMessage(), r[1]);
        assertTrue(((String) r[1]).length() > 0);
        return ((BaseEntry) r[0]).getStatus().getCode();
    }

    private Session login(String login, String pass) throws InterruptedException {
        return ok(l -> new LoginTask(map("login", login, "pass", pass), l, activity, true));
    }

    private String url(String type, String... params) throws InterruptedException {
        StreamInfo s = ok(l -> new ChannelOrVodTask(activity, l, map(params), type, false));
        return s.getUrl();
    }

    @Test
    public void loginChecksPasswordAndSendsSettings() throws Exception {
        assertEquals(2, error(l -> new LoginTask(map("login", "1002", "pass", "bad"), l, activity, true)));
        MainData d = login("1002", "5678").getData();
        assertEquals("3000", d.getArchive().getInfo().getTitle());
        assertEquals("localhost", d.getEpg().getList().getPrograms()[1].getValue());
        assertEquals(Arrays.asList("900", "1500", "2500"), Arrays.asList(d.getVod().getInfo().getTags()));
        assertEquals("High", d.getVod().getInfo().getAttributes()[2].key);
    }

    @Test
    public void expiredOrUnknownSessionsSendTheAppToLogin() throws Exception {
        login("1001", "1234");
        System.setProperty("standin.sessionSeconds", "0");
        try {
            assertEquals(12, error(l -> new ChannelsTask(activity, map("show", ""), l)));
        } finally {
            System.clearProperty("standin.sessionSeconds");
        }
        assertEquals(11, error(l -> new ChannelsTask(activity, map("show", ""), l)));
    }

    @Test
    public void channelsAndTheirEpg() throws Exception {
        login("1001", "1234");
        SectionList list = ok(l -> new ChannelsTask(activity, map("show", ""), l));
        assertEquals(3, list.getCollections().size());
        MediaInfo first = list.getCollections().get(0).getEntries().get(0);
        MediaInfo locked = list.getCollections().get(2).getEntries().get(0);
        assertEquals("First News", first.getLanguage());
        assertEquals(72, first.getHeight());
        assertTrue(!first.getFavorite() && locked.getFavorite());

        CategoryCatalog now = ok(l -> new EpgCurrentTask(activity, l, map("cids", "5, 40")));
        Category c = now.getCategories().get(0);
        assertEquals(5, c.getCount());
        assertEquals(first.getTitle(), c.getSegments().get(0).getName());
        assertEquals(first.getTimestamp(), c.getSegments().get(0).getStartOffset());

        long day = System.currentTimeMillis() / 1000 / 86400 * 86400;
        SegmentCatalog epg = ok(l -> new EpgTask(activity, l, map("cid", "5", "dtime", "" + day, "ifp", "1"), false));
        List<Segment> s = epg.getSegments();
        assertEquals("Morning news", s.get(0).getName());
        assertEquals("Business today", s.get(2).getName());
        assertEquals(day, s.get(0).getAdjustedStart());
        for (int i = 1; i < s.size(); i++) assertEquals(s.get(i - 1).getAdjustedEnd(), s.get(i).getAdjustedStart());
        assertEquals(day + 86400, s.get(s.size() - 1).getAdjustedEnd());
    }

    @Test
    public void streamUrls() throws Exception {
        login("1001", "1234");
        assertEquals("http/ts://127.0.0.1:18080/live/5.mpg", url("channel", "cid", "5"));
        long gmt = System.currentTimeMillis() / 1000 - 3600;
        assertEquals("http/ts://127.0.0.1:18080/live/12.mpg?gmt=" + gmt, url("channel", "cid", "12", "gmt", "" + gmt));
        assertEquals(5, error(l -> new ChannelOrVodTask(activity, l, map("cid", "7", "gmt", "" + gmt), "channel", false)));
        assertEquals("protected", url("channel", "cid", "40"));
        assertEquals("http/ts://127.0.0.1:18080/live/40.mpg", url("channel", "cid", "40", "protect_code", "0000"));
        assertEquals("http://127.0.0.1:18080/hls/7.m3u8", url("channel", "cid", "7"));
        assertEquals("http://127.0.0.1:18080/vod/202.mp4", url("vod", "fileid", "202"));
        assertEquals("protected", url("vod", "fileid", "501"));
    }

    /** The total and the film ids of a list page. */
    private static List<Integer> rows(Function<Logger, BaseTask> make) throws InterruptedException {
        PagedResult r = ok(make);
        List<Integer> ids = new ArrayList<>();
        ids.add(r.getTotal());
        for (ProgramDetail d : r.getItems()) ids.add(d.getRating());
        return ids;
    }

    private List<Integer> ids(String... params) throws InterruptedException {
        return rows(l -> new VodTask(activity, map(params), l, false));
    }

    private List<Integer> favourites() throws InterruptedException {
        return rows(l -> new VodFavTask(activity, new HashMap<>(), l, false));
    }

    @Test
    public void vodListsGenresAndFilms() throws Exception {
        login("1001", "1234");
        assertEquals(Arrays.asList(5, 1, 5), ids("type", "best", "nums", "2", "page", "2"));
        assertEquals(Arrays.asList(2, 1, 4), ids("type", "last", "genre", "1", "nums", "20", "page", "1"));
        assertEquals(Arrays.asList(1, 3), ids("type", "last", "query", "ocean", "nums", "20", "page", "1"));
        RankedCatalog genres = ok(l -> new GenresTask(activity, l, null));
        assertEquals("Drama", genres.getItems().get(1).getName());

        ProgramEntry film = ok(l -> new ProgressLoadTask(activity, map("id", "2"), l));
        assertEquals(2, film.getProgram().getNumber());
        assertEquals("E. Stone", film.getProgram().getIcon());
        assertEquals(202, film.getProgram().getChannels().get(1).getNumber());
        assertEquals("sd", film.getProgram().getChannels().get(1).getName());
        assertEquals(19, error(l -> new ProgressLoadTask(activity, map("id", "5"), l)));
    }

    @Test
    public void favouritesPerAccount() throws Exception {
        login("1001", "1234");
        LabeledEntry added = ok(l -> new VodFavAddTask(l, activity, "3"));
        assertEquals("Added to favourites", added.getLabel().getText());
        assertEquals(Arrays.asList(1, 3), favourites());
        login("1002", "5678");
        assertEquals(Arrays.asList(0), favourites());
        login("1001", "1234");
        ok(l -> new VodFavSubTask(l, activity, "3"));
        assertEquals(Arrays.asList(0), favourites());
    }

    @Test
    public void settingsAreSavedFromTheirLists() throws Exception {
        MainData d = login("1001", "1234").getData();
        d.getArchive().getInfo().setTitle("5000");
        for (Object[] r : run(5, l -> new SettingsSaveTask(l, activity, d))) assertNull(((BaseEntry) r[0]).getStatus());
        assertEquals("5000", login("1001", "1234").getData().getArchive().getInfo().getTitle());
        d.getInfo().getInfo().setTitle("+9");
        List<Integer> codes = new ArrayList<>();
        for (Object[] r : run(5, l -> new SettingsSaveTask(l, activity, d)))
            if (((BaseEntry) r[0]).getStatus() != null) codes.add(((BaseEntry) r[0]).getStatus().getCode());
        assertEquals(Arrays.asList(4), codes);
    }

    @Test
    public void parentalCodeChangeNeedsTheOldCode() throws Exception {
        login("1002", "5678");
        assertEquals(17, error(l -> new SetNewPasswordTask(l, activity, "9999", "2222")));
        LabeledEntry changed = ok(l -> new SetNewPasswordTask(l, activity, "1111", "2222"));
        assertEquals("Parental code changed", changed.getLabel().getText());
        assertEquals("protected", url("channel", "cid", "40", "protect_code", "1111"));
        assertEquals("http/ts://127.0.0.1:18080/live/40.mpg", url("channel", "cid", "40", "protect_code", "2222"));
        ok(l -> new SetNewPasswordTask(l, activity, "2222", "1111"));
    }

    @Test
    public void confirmedMessagesAreNotSentAgain() throws Exception {
        login("1001", "1234");
        Playlist before = ok(l -> new MessagesTask(activity, l, new HashMap<>()));
        Resource first = before.getItems().get(0);
        assertEquals("Welcome", first.getTitle());
        ok(l -> new ConfirmMessageTask(activity, l, map("mids", "" + first.getId())));
        Playlist after = ok(l -> new MessagesTask(activity, l, new HashMap<>()));
        assertEquals(before.getItems().size() - 1, after.getItems().size());
        assertTrue(after.getItems().get(0).getId() != first.getId());
    }
}
