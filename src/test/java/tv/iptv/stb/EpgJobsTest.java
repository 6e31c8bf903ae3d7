package tv.iptv.stb;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;
import app.iptv.model.Segment;
import app.iptv.model.TimedFlag;
import app.proxy.AppUtils;
import ott.iptv_gen2.stb.R;
import stubserver.StbHost;

import static org.junit.Assert.*;

// EPG days, date column, paging, find programme, cache (J10); archive, seek, pause/resume (J11). Issue 8.
@RunWith(RobolectricTestRunner.class)
public class EpgJobsTest {

    // Each class starts from the stand-in server's data file, whatever the classes before it changed there.
    @org.junit.BeforeClass
    public static void freshServer() throws Exception {
        stubserver.StandInServer.reset();
    }

    // Logs in and opens the TV page: the lists show, First News (72 h archive) selected.
    private static StbHost tvPage() throws Exception {
        AppConfig.Settings s = st(), fresh = new AppConfig.Settings(); // the defaults: no channel to resume, the TV page opens on its lists
        for (java.lang.reflect.Field f : AppConfig.Settings.class.getFields()) f.set(s, f.get(fresh));
        s.autoUpdate = false; // its question, a minute after the start, would take the keys
        StbHost box = new StbHost();
        box.waitFor(5000);
        box.type("1001").press("DPAD_DOWN").type("1234").press("DPAD_DOWN").press("DPAD_CENTER");
        box.waitFor(1000).closeDialogs().press("DPAD_CENTER").waitFor(1000);
        assertEquals(box.screen(), "SP_TV", box.page());
        return box;
    }

    private static AppConfig.Settings st() {
        return AppConfig.getInstance().getSettings();
    }

    private static long now() {
        return AppUtils.currentTimeSeconds();
    }

    private static List<Segment> rows(TvFragment tv) {
        List<Segment> out = new ArrayList<>();
        for (int i = 0; i < tv.epgListView.getCount(); i++)
            out.add((Segment) tv.epgListView.getItemAtPosition(i));
        return out;
    }

    private static void inDay(TvFragment tv, long day) {
        for (Segment s : rows(tv))
            assertTrue(s.getAdjustedEnd() > day && s.getAdjustedStart() < day + 86400);
    }

    private static long gmtPlayed(StbHost box) {
        String url = box.played.get(box.played.size() - 1);
        return Long.parseLong(url.substring(url.indexOf("?gmt=") + 5));
    }

    @Test
    public void epgOfTheDayWithDatesPagingAndSearch() throws Exception {
        StbHost box = tvPage();
        TvFragment tv = box.activity.tvScreen;
        box.press("DPAD_RIGHT");
        assertEquals(TvFragment.ListMode.TVL_EPG, tv.getListMode());
        long today = AppUtils.todayStartSeconds();
        // the list holds today's programmes and selects the one airing now, its time in yellow
        Segment cur = (Segment) tv.epgListView.getSelectedItem();
        assertTrue(cur.getAdjustedStart() <= now() && now() < cur.getAdjustedEnd());
        assertEquals(0xFFFFFF00, ((TextView) tv.epgListView.getSelectedView().findViewById(R.id.epgTime)).getCurrentTextColor());
        inDay(tv, today);
        // a programme ends where the next begins
        assertSame(rows(tv).get(1), tv.findProgramAt(rows(tv).get(0).getAdjustedEnd()));

        // find this programme: only titles like it stay, and a second press brings all back
        int all = tv.epgListView.getCount();
        box.press("SEARCH");
        assertTrue(tv.epgListView.getCount() > 1 && tv.epgListView.getCount() < all);
        for (Segment s : rows(tv))
            assertEquals(cur.getName(), s.getName());
        box.waitFor(1000).press("SEARCH");
        assertEquals(all, tv.epgListView.getCount());

        // the date column: days back and ahead, those in the archive marked; yesterday chosen
        box.press("DPAD_RIGHT");
        int marked = 0;
        for (int i = 0; i < tv.datesListView.getCount(); i++)
            marked += ((TimedFlag) tv.datesListView.getItemAtPosition(i)).isEnabled() ? 1 : 0;
        assertEquals(ServerConfig.epgDaysBack + ServerConfig.epgDaysAhead, tv.datesListView.getCount());
        assertEquals(4, marked);
        assertEquals(today, tv.getSelectedDateStart());
        box.press("DPAD_UP").press("DPAD_CENTER");
        assertEquals(today - 86400, tv.getSelectedDate().longValue());
        assertTrue(box.texts().toString().contains("Yesterday"));
        inDay(tv, today - 86400);

        // page down past the last row goes on to the next day, at its first row
        for (int i = 0; i < 8 && tv.getSelectedDate() != today; i++)
            box.waitFor(1100).press("PAGE_DOWN");
        assertEquals(today, tv.getSelectedDate().longValue());
        assertEquals(0, tv.epgListView.getSelectedItemPosition());
        inDay(tv, today);
        // up on the first row goes back a day, to its last row
        box.waitFor(1100).press("DPAD_UP");
        assertEquals(today - 86400, tv.getSelectedDate().longValue());
        assertEquals(tv.epgListView.getCount() - 1, tv.epgListView.getSelectedItemPosition());

        // the cache: one window a day, kept while the playing position is near, refreshed when old
        EpgCache cache = (EpgCache) StbHost.get(box.activity, "epgLoader");
        ArrayList<Segment> yesterday = cache.getPrograms(5, today - 86400);
        assertSame(yesterday, cache.getPrograms(5, today - 1));
        assertNull(cache.getPrograms(5, today - 5 * 86400));
        EpgCache.EpgWindow old = null, day = null;
        for (EpgCache.EpgWindow w : ((HashMap<Integer, ArrayList<EpgCache.EpgWindow>>) StbHost.get(cache, "cache")).get(5))
            if (w.start == today) day = w; else if (w.start == today - 86400) old = w;
        old.checkedAt = now() - 7200;
        day.fetchedAt = now() - 3600;
        st().playingChannel = 5;
        st().loginTime = 0;
        st().playingGmt = today - 4 * 3600;
        box.waitFor(60000); // the activity prunes the cache once a minute
        assertSame(yesterday, cache.getPrograms(5, today - 86400));
        assertTrue(day.loaded && !day.isPending() && day.fetchedAt >= now() - 30);
        st().playingGmt = today + 4 * 3600;
        box.waitFor(60000);
        assertNull(cache.getPrograms(5, today - 86400));
    }

    @Test
    public void archiveSeekAndPause() throws Exception {
        StbHost box = tvPage();
        TvFragment tv = box.activity.tvScreen;
        // canRecord: started over 20 s ago, within the archive hours, and the channel records
        EpgAdapter rec = new EpgAdapter(box.activity);
        Segment s = new Segment();
        long t = now();
        rec.setData(new ArrayList<Segment>(), t, true, 2);
        for (long[] c : new long[][]{{t - 20, 0}, {t - 21, 1}, {t - 7200, 0}, {t - 7199, 1}}) {
            s.setStartOffset(c[0]);
            assertEquals(c[1] == 1, rec.isRecordable(s, t));
        }
        rec.setData(new ArrayList<Segment>(), t, false, 2);
        assertFalse(rec.isRecordable(s, t));

        // live, paused: the overlay shows; play again resumes from the paused time
        box.press("DPAD_CENTER");
        assertTrue(box.played.get(0).contains("/live/5.mpg"));
        box.press("MEDIA_PLAY_PAUSE");
        View pause = tv.getView().findViewById(R.id.pauseLayout);
        assertTrue(st().forceRefresh && pause.isShown());
        box.waitFor(30000).press("MEDIA_PLAY_PAUSE");
        assertFalse(st().forceRefresh || pause.isShown());
        assertEquals(-42, st().getCurrentPosition() - now(), 3);
        assertEquals(1, box.played.size());

        // the EPG: tomorrow's programmes do not play, yesterday's play from the archive at their start
        box.press("DPAD_CENTER").press("DPAD_RIGHT").press("DPAD_RIGHT").press("DPAD_DOWN").press("DPAD_CENTER");
        box.waitFor(1000).press("DPAD_CENTER");
        assertTrue(tv.isListsVisible());
        assertEquals(1, box.played.size());
        box.press("DPAD_RIGHT").press("DPAD_UP").press("DPAD_UP").press("DPAD_CENTER");
        box.waitFor(1000).press("DPAD_CENTER").waitFor(1000);
        Segment past = tv.getCurrentProgram();
        assertEquals(past.getAdjustedStart(), gmtPlayed(box));
        assertFalse(tv.isListsVisible());

        // seek: down is a minute back from the position reached, committed 2 s after the last key
        box.waitFor(20000).press("DPAD_DOWN");
        assertTrue(box.texts().contains("-00:01:00"));
        assertEquals(2, box.played.size());
        box.waitFor(2500);
        assertEquals(20 - 60, gmtPlayed(box) - past.getAdjustedStart(), 5);
        // the target stays inside the archive: not before 72 h back, not after the channel's live point
        st().timeShift = -1000000;
        box.press("DPAD_LEFT");
        assertEquals(-72 * 3600, st().getTimeShiftPosition() - now(), 1);
        st().timeShift = 1000000;
        box.press("DPAD_RIGHT");
        assertEquals(-box.activity.getChannelDuration(5), st().getTimeShiftPosition() - now(), 1);
        // back drops the seek
        box.press("BACK").waitFor(2500);
        assertEquals(3, box.played.size());
        assertEquals(0, st().timeShift);
    }
}
