/*
 * Feeds each reply parser a JSON reply written inline and checks where every field lands in the
 * model objects, whose getter names often differ from the reply keys. It also checks that broken
 * or mistyped replies give null and that error objects become a StatusInfo status.
 */
package app.iptv.parser;

import static org.junit.Assert.*;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iptv.model.BaseEntry;
import app.iptv.model.Category;
import app.iptv.model.Channel;
import app.iptv.model.LabeledEntry;
import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;
import app.iptv.model.Program;
import app.iptv.model.SectionList;
import app.iptv.model.Segment;
import app.iptv.model2.Session;

/** Each parser on the reply its endpoint sends (single quotes stand for double quotes). */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Only the quotes are swapped, so the texts carry no apostrophes; a \\r\\n in the Java text
     * stays a JSON escape.
     */
    static JsonReader json(String s) {
        return new JsonReader(new StringReader(s.replace('\'', '"')));
    }

    @Test
    public void loginReplyGivesSessionSettingsAndStoresSid() {
        Session s = SessionParser.readSession(json("{'sid':'abc','sid_name':'SID','servertime':1700000000,'messages':2,"
                + "'settings':{'timeshift':{'name':'Shift','value':'2','list':['0','2']},"
                + "'stream_server':{'name':'Server','value':'10.0.0.2','list':[{'ip':'10.0.0.1','descr':'A'},{'ip':'10.0.0.2','descr':'B'}]},"
                + "'bitrate':{'value':'hi','list':['lo','hi'],'names':[{'val':'hi','title':'High'}]}}}"));
        assertEquals("abc", s.getSid());
        assertEquals("SID", s.getSidDate());
        assertNull(s.getStatus());
        // The timeshift value lands in the series title, the stream server value and list in the
        // EPG list, and the bitrate names in the VOD attributes.
        assertEquals("2", s.getData().getSeries().getInfo().getTitle());
        assertEquals("10.0.0.2", s.getData().getEpg().getList().getName());
        assertEquals("10.0.0.1", s.getData().getEpg().getList().getPrograms()[0].getValue());
        assertEquals("B", s.getData().getEpg().getList().getPrograms()[1].getName());
        assertEquals("High", s.getData().getVod().getInfo().getAttributes()[0].key);
        assertNull(s.getData().getInfo());
        // Reading the session also stores the sid and sid name as static request parameters, so
        // later calls get them without the session object.
        assertEquals("abc", Session.getSidParams().get("sid"));
        assertEquals("SID", Session.getSidParams().get("sid_name"));
    }

    @Test
    public void channelListGivesGroupsOfChannels() {
        SectionList list = ChannelParser2.readChannels(json("{'groups':[{'id':3,'name':'News','channels':["
                + "{'id':5,'name':'Ch5','channel_number':15,'have_archive':1,'timeshift':2,'epg_progname':'Now\\r\\nmore',"
                + "'epg_start':100,'epg_end':200,'protected':1},{'id':6,'name':'Ch6','archive_hours':24,'protected':2}]}],'messages':0}"));
        MediaCollection g = list.getCollections().get(0);
        // The group id comes back from getTotal; in each channel the id is returned by
        // getFrameRate, the channel number by getChannels and the name by getLanguage.
        assertEquals(3, g.getTotal());
        assertEquals("News", g.getLabel());
        MediaInfo c = g.getEntries().get(0);
        assertEquals(5, c.getFrameRate());
        assertEquals(15, c.getChannels());
        assertEquals("Ch5", c.getLanguage());
        assertEquals(1, c.getWidth());
        // have_archive 1 with no archive_hours gives 336, while the second channel's archive_hours
        // of 24 is kept as is.
        assertEquals(336, c.getHeight());
        assertEquals(2, c.getOrientation());
        // The programme name is cut at its first line break; a channel without one gets null.
        assertEquals("Now", c.getShortTitle());
        assertEquals(200, c.getLength());
        // protected 1 marks a password, 2 does not.
        assertTrue(c.isPasswordProtected());
        assertTrue(c.getFormat().endsWith("/img/ico/5.png"));
        MediaInfo d = g.getEntries().get(1);
        assertEquals(24, d.getHeight());
        assertFalse(d.isPasswordProtected());
        assertNull(d.getShortTitle());
    }

    @Test
    public void epgGivesProgramsInOrder() {
        List<Segment> l = ProgramParser.parse(json("{'epg':[{'ut_start':100,'ut_stop':200,'timeshift':0,'progname':'A','t_start':'x'},"
                + "{'ut_start':200,'ut_stop':300,'timeshift':1,'progname':'B'}],'messages':0}")).getSegments();
        assertEquals(2, l.size());
        assertEquals("A", l.get(0).getName());
        assertEquals(100, l.get(0).getAdjustedStart());
        assertEquals(200, l.get(0).getAdjustedEnd());
        // t_start goes to ignoreTag and is dropped; adjusted times add the timeshift in hours, so
        // B starts at 200 + 1 x 3600.
        assertEquals(200 + 3600, l.get(1).getAdjustedStart());
    }

    @Test
    public void epgCurrentGivesTheProgramsOfEachChannel() {
        List<Category> l = EpgParser.parse(json("{'epg':[{'cid':5,'name':'Ch','epg':[{'epg_start':100,'epg_progname':'N','epg_end':200,'timeshift':0},"
                + "{'epg_start':200,'epg_progname':'M','epg_end':300,'timeshift':0}]}]}")).getCategories();
        // The channel's cid is returned by getCount, and its nested programmes keep their order.
        assertEquals(5, l.get(0).getCount());
        assertEquals(2, l.get(0).getSegments().size());
        assertEquals("N", l.get(0).getSegments().get(0).getName());
        assertEquals("M", l.get(0).getSegments().get(1).getName());
    }

    @Test
    public void confirmMessageAndErrorObject() {
        // Without an error object the status is null; unknown keys inside an error, such as extra,
        // are skipped.
        assertNull(ResponseParser.parse(json("{'servertime':1700000000,'messages':0}")).getStatus());
        BaseEntry e = ResponseParser.parse(json("{'error':{'message':'Session expired','code':12,'extra':1},'servertime':1}"));
        assertEquals("Session expired", e.getStatus().getMessage());
        assertEquals(12, e.getStatus().getCode());
    }

    @Test
    public void malformedRepliesGiveNull() {
        // A reply cut off before its closing brackets, a null where an id is due and non-JSON text
        // all give null.
        assertNull(new GenreParser().parse(json("{'genres':[{'id':1,'name':'Drama'}")));
        assertNull(ChannelParser2.readChannels(json("{'groups':[{'id':1,'channels':[{'id':null}]}]}")));
        assertNull(ChannelParser.parse(json("<html>502</html>")));
    }

    @Test
    public void vodInfoGivesFilmAndFiles() {
        Program p = FilmParser.readFilm(json("{'film':{'id':11,'name':'Film','description':'D','director':'Dir','actors':'A',"
                + "'scenario':'S','budget':'0','poster':null,'lenght':90,'year':2001,'pass_protect':0,"
                + "'videos':[{'id':101,'title':'Part 1','format':'hd','url':'u','size':0,'width':1280,'height':720}]},'messages':0}")).getProgram();
        // Film fields shift in the model: director is returned by getIcon, actors by getTitle,
        // scenario by getRating and budget by getSubtitle.
        assertEquals(11, p.getNumber());
        assertEquals("Dir", p.getIcon());
        assertEquals("A", p.getTitle());
        assertEquals("S", p.getRating());
        assertEquals("0", p.getSubtitle());
        Channel v = p.getChannels().get(0);
        assertEquals("hd", v.getName());
        assertEquals("Part 1", v.getTitle());
        assertEquals(101, v.getNumber());
        // A reply holding only an error still gives a reply object whose status carries the code.
        assertEquals(19, FilmParser.readFilm(json("{'error':{'message':'Password required','code':19}}")).getStatus().getCode());
    }

    @Test
    public void favouriteAndSettingsRepliesGiveTheirText() {
        // The favourites reply has a plain string message; the settings reply wraps text and code
        // in an object.
        LabeledEntry fav = MessageParser2.parse(json("{'message':'Added to favourites'}"));
        assertEquals("Added to favourites", fav.getLabel().getText());
        LabeledEntry set = NoticeParser.readNotice(json("{'message':{'text':'Saved','code':0}}"));
        assertEquals("Saved", set.getLabel().getText());
        assertNull(set.getStatus());
        // A code given as a string fails the whole read and gives null.
        assertNull(NoticeParser.readNotice(json("{'message':{'text':'Saved','code':'x'}}")));
    }
}
