/*
 * Drives a video-on-demand browser with several screens: a folder grid leads to paged video grids
 * (latest, best, favorites, by genre, by search), then a detail page, a list of playable entries
 * and a full-screen player overlay. The current screen is kept in screen and the navigation path
 * in screenStack. setScreen pushes a screen and calls refreshScreen, which sets every layout's
 * visibility, moves focus and starts server tasks; goBack pops. Task replies return through the
 * Logger callbacks, which fill videos, vodPage and genreData and refresh the adapters. Playback
 * belongs to the host activity, which this fragment asks to load, stop, and report position and
 * duration.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.iptv.config.AppConfig;
import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.Channel;
import app.iptv.model.LabeledEntry;
import app.iptv.model.PagedResult;
import app.iptv.model.Program;
import app.iptv.model.ProgramDetail;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RankedCatalog;
import app.iptv.model.RankedItem;
import app.proxy.AppUtils;
import app.proxy.Log2;
import app.task.BaseTask;
import app.task.GenresTask;
import app.task.ProgressLoadTask;
import app.task.VodFavAddTask;
import app.task.VodFavSubTask;
import app.task.VodFavTask;
import app.task.VodTask;

import com.daimajia.numberprogressbar.NumberProgressBar;

import ott.iptv_gen2.stb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * The host activity comes in through a non-default constructor, which the ValidFragment lint check
 * would otherwise flag.
 */
@SuppressLint("ValidFragment")
public class VodFragment extends Fragment {
    /**
     * Host activity used for inflating, toasts, task contexts and every playback call, such as
     * loadVod, stopPlayback and getPlaybackPosition.
     */
    private iptvTVSTB host;

    public VodFragment(iptvTVSTB host) {
        super();
        this.host = host;
    }

    /**
     * Each value has its own layout arrangement in refreshScreen. VFS_LAST, VFS_BEST, VFS_FAV,
     * VFS_CAT_LIST and VFS_SEARCH_LIST share one case that shows the video grid, VFS_CAT shows the
     * genre list and VFS_SEARCH shows the on-screen keyboard.
     */
    public enum VodScreen {
        VFS_MAIN,
        VFS_LAST,
        VFS_BEST,
        VFS_FAV,
        VFS_CAT,
        VFS_CAT_LIST,
        VFS_SEARCH,
        VFS_SEARCH_LIST,
        VFS_VIDEO_DETAIL,
        VFS_VIDEOS_LIST,
        VFS_VIDEO
    }
    /**
     * Player overlay state: VFSS_NONE hides the controls and the seek frame, VFSS_ONSCREEN shows
     * the on-screen buttons, and VFSS_SEEK shows the info and seek frames. updateSeekLayout
     * applies the state, and goBack leaves it before it leaves the player.
     */
    public enum SeekState {
        VFSS_NONE,
        VFSS_ONSCREEN,
        VFSS_SEEK
    }

    /**
     * One tile of the main folder grid. type is the code that onFolderSelected maps to a screen (0
     * latest, 1 best, 2 favorites, 3 genres, 4 search), and it is also the key used to reselect
     * the tile on returning to VFS_MAIN.
     */
    public class FolderItem {
        public int icon;
        public String title;
        public int type;

        public FolderItem(int ic, String name, int t) {
            icon = ic;
            title = name;
            type = t;
        }
    };

    /**
     * Renders folder tiles through ArrayAdapter's own view creation, then overwrites the name and
     * icon and stores the folder type as the view tag.
     */
    public class FolderAdapter extends ArrayAdapter<FolderItem> {

        private iptvTVSTB host;

        public FolderAdapter(iptvTVSTB c, int resource, ArrayList<FolderItem> objects) {
            super(c, resource, R.id.vodItemName, objects);
            host = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only a new cell is created by the base class; a recycled cell keeps its layout and
            // has its fields rewritten below, so a tile never keeps a stale name or icon.
            if(convertView == null)
                convertView = super.getView(position, convertView, parent);

            TextView tv = convertView.findViewById(R.id.vodItemName);
            tv.setText(getItem(position).title);

            ImageView iv = convertView.findViewById(R.id.vodItemImage);
            iv.setImageResource(getItem(position).icon);

            convertView.setTag(getItem(position).type);

            return convertView;
        }
    };

    /**
     * Cells of the paged video grid. The backing list is videos itself, which holds null for rows
     * not yet loaded, so drawing a null cell is what triggers the fetch of its page.
     */
    public class VodItemAdapter extends ArrayAdapter<ProgramDetail> {

        private VodFragment owner;
        private List<ProgramDetail> items;

        public VodItemAdapter(VodFragment c, List<ProgramDetail> objects) {
            super(c.host, R.layout.iptv_stb_vod_video_item, 0, objects);
            items = objects;
            owner = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null)
                convertView = li.inflate(R.layout.iptv_stb_vod_video_item, null);

            convertView.setTag(position);

            ProgramDetail item = items.get(position);
            if(item != null) {
                ImageView iv = convertView.findViewById(R.id.vodItemImage);
                // The old bitmap is cleared first so a recycled cell does not show the previous
                // poster while the new image loads.
                iv.setImageBitmap(null);
                // The item's getCountry value is appended to the configured host to form the
                // poster address, which Universal Image Loader loads with the app-wide options and
                // listener.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://" + AppConfig.getInstance().getHost() + item.getCountry(), iv,
                        AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
            } else {
                // An unloaded slot asks for its page. requestVideos returns at once while a
                // request is running and videos already has rows, so many placeholder cells drawn
                // together cost a single request.
                owner.requestVideos(position);
            }

            return convertView;
        }
    };

    /**
     * Rows of the playable-entry list of one video, taken from vodPage's channel list. Each row
     * shows a type icon chosen from the entry name, followed by the entry title.
     */
    public class EntryAdapter extends ArrayAdapter<Channel> {

        private VodFragment owner;
        private List<Channel> entries;

        public EntryAdapter(VodFragment c, List<Channel> objects) {
            super(c.host, R.layout.iptv_stb_vod_video_list_item, 0, objects);
            entries = objects;
            owner = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) owner.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null)
                convertView = li.inflate(R.layout.iptv_stb_vod_video_list_item, null);

            convertView.setTag(position);

            Channel entry = entries.get(position);

            ImageView iv = (ImageView) convertView.findViewById(R.id.vodTypeImage);
            // Known names map directly to an icon; any other name is tried as a number below.
            if (entry.getName().equals("dvd")) {
                iv.setImageResource(R.drawable.voddvd);
            } else if(entry.getName().equals("tv")) {
                iv.setImageResource(R.drawable.vodtv);
            } else if(entry.getName().equals("full hd")) {
                iv.setImageResource(R.drawable.vodfull_hd);
            } else if(entry.getName().equals("hd")) {
                iv.setImageResource(R.drawable.vodhd);
            } else {
                // A numeric name picks the icon by range: up to 500 gives tv, 501 to 700 dvd, 701
                // to 1000 hd, and anything above full hd. For example "720" gives the hd icon. A
                // name that does not parse falls back to the tv icon.
                boolean isNumber = false;
                int value = 0;
                try {
                    value = Integer.parseInt(entry.getName());
                    isNumber = true;
                } catch (Exception e) {}
                if (isNumber) {
                    if (value <= 500) {
                        iv.setImageResource(R.drawable.vodtv);
                    } else if (value <= 700) {
                        iv.setImageResource(R.drawable.voddvd);
                    } else if (value <= 1000) {
                        iv.setImageResource(R.drawable.vodhd);
                    } else {
                        iv.setImageResource(R.drawable.vodfull_hd);
                    }
                } else {
                    iv.setImageResource(R.drawable.vodtv);
                }
            }

            TextView tv = (TextView)convertView.findViewById(R.id.vodName);
            tv.setText(entry.getTitle());

            return convertView;
        }
    };

    /**
     * Rows of the genre list, with the genre rank stored as the view tag. The backing list is
     * genreData's item list, so genreCallback refills it in place and only needs
     * notifyDataSetChanged.
     */
    public class GenreAdapter extends ArrayAdapter<RankedItem> {

        private Context context;
        private List<RankedItem> genres;

        public GenreAdapter(Context c, List<RankedItem> objects) {
            super(c, R.layout.iptv_stb_vod_genres_item, 0, objects);
            genres = objects;
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null)
                convertView = li.inflate(R.layout.iptv_stb_vod_genres_item, null);

            TextView tv = (TextView) convertView.findViewById(R.id.vodGenresName);
            tv.setText(genres.get(position).getName());

            convertView.setTag(genres.get(position).getRank());

            return convertView;
        }
    };

    /**
     * Screen currently shown. It changes only through setScreen and is read by refreshScreen,
     * requestVideos and the click listeners to decide what to do.
     */
    private VodScreen screen = VodScreen.VFS_MAIN;
    /**
     * Overlay state during playback, changed through setSeekState.
     */
    private SeekState seekState = SeekState.VFSS_NONE;
    private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
    private FolderAdapter folderAdapter;
    /**
     * Adapter over videos. It is created in onCreateView together with videos and must exist
     * before resetState runs, since resetState notifies it.
     */
    private VodItemAdapter vodItemAdapter;
    private FrameLayout selectLayout = null;
    private LinearLayout videoLayout;
    private TextView selectCaption;
    private FrameLayout foldersLayout;
    private GridView foldersGrid;
    private FolderItem selectedFolder = null;
    private FrameLayout infoFrame;
    private TextView infoName;
    private ImageView infoImage;
    private TextView localTimeText;
    private TextView descriptionText;
    private TextView timeText;
    private TextView posPercText;
    private NumberProgressBar progressBar;
    /**
     * Shared player settings from AppConfig. timeShift and serverStartTime feed updateProgress,
     * and forceRefresh drives the pause overlay and the play/pause icon.
     */
    private AppConfig.Settings playerState = AppConfig.getInstance().getSettings();
    private RelativeLayout pauseLayout;
    private LinearLayout seekFrame;
    private TextView seekTimeText;
    private TextView listDetailsText;
    private ImageView listDetailsImage;
    private GridView videoGrid;
    private FrameLayout listLayout;
    /**
     * Navigation path, bottom first. refreshScreen resets it to VFS_MAIN alone on the main screen,
     * setScreen pushes, goBack pops, and updateBreadcrumb walks it to build the caption.
     */
    private Stack<VodScreen> screenStack = new Stack<VodScreen>();
    /**
     * Outstanding list task, or null. It is set under the fragment's lock in requestVideos,
     * cleared when requestCallback's log runs, and compared with a reply's status to drop replies
     * from replaced tasks.
     */
    private BaseTask request = null;
    /**
     * Detail reply for the last requested video. It is kept only while its program number equals
     * selectedVideo.getRating(); otherwise refreshScreen discards it.
     */
    private ProgramEntry vodPage = null;
    /**
     * Sparse list sized to the server's total: loaded rows hold a ProgramDetail and rows not yet
     * loaded hold null. Clearing it makes the next list screen request from page one.
     */
    private List<ProgramDetail> videos;
    private String TAG = "iptvSTBVODFragment";
    /**
     * Rows per server page; position pos lies on page pos / pageSize + 1.
     */
    private int pageSize = 20;
    private int page = 1;
    TextView detailName;
    TextView detailOriginalName;
    ImageView detailImage;
    TextView imdbLabel;
    TextView imdbValue;
    TextView kinopoiskLabel;
    TextView kinopoiskValue;
    Button selectButton;
    TextView categoriesText;
    TextView yearText;
    TextView detailDescription;
    Button favButton;
    TextView lengthText;
    RelativeLayout detailLayout;
    private ProgramDetail selectedVideo = null;
    /**
     * Rating value of the highlighted or opened video, used to reselect it when a list screen is
     * shown again. It is 0 while a placeholder is highlighted.
     */
    private int selectedVideoId = 0;
    /**
     * Playable entry chosen on the entry list. Its number is passed to host.loadVod and used by
     * playNextEpisode to find the current entry.
     */
    private Channel selectedEntry = null;
    private FrameLayout videosListLayout;
    private ListView videosList;
    private RelativeLayout controlsFrame;
    private ImageButton pauseButton;
    private ImageButton infoButton;
    private FrameLayout genresLayout;
    private ListView genresList;
    private ArrayAdapter<RankedItem> genreAdapter;
    /**
     * Genre list shared with genreAdapter. Its first item is the all-categories entry that
     * genreCallback adds.
     */
    private RankedCatalog genreData = new RankedCatalog();
    private FrameLayout searchLayout;
    private EditText searchEdit;
    private ImageButton searchButton;
    private stbKeyboardView keyboardView;
    private Keyboard keyboard;
    /**
     * Text of the last search, sent as the query argument; resetState sets it back to empty.
     */
    private String searchQuery;
    private RankedItem selectedGenre;
    /**
     * Set when the favorite button is pressed. The next list-screen refresh clears the flag and,
     * if that screen is VFS_FAV, first drops the cached rows so the list reloads.
     */
    private boolean favChanged = false;
    private TextView loadingView;

    /**
     * Builds the caption from the title of every screen on screenStack, bottom first, joined by a
     * backslash with spaces. Screens with an empty title, such as VFS_VIDEO, are skipped. For the
     * stack [VFS_MAIN, VFS_LAST, VFS_VIDEO_DETAIL] with a folder selected, it gives strVOD, then
     * the folder title, then strVODVideo.
     */
    private void updateBreadcrumb() {
        if(!hasView()) {
            return;
        }

        String s = "";

        for(VodScreen scr : screenStack) {
            String t = titleFor(scr);
            if(t != "") {
                if(s != "")
                    s += " \\ ";
                s += t;
            }
        }

        selectCaption.setText(s);
    }

    /**
     * Fills the side panel of the video grid with the highlighted video's getPlot text and poster,
     * or clears the panel for a null placeholder.
     */
    private void showVideoInfo(ProgramDetail vod) {
        if(vod != null) {
            listDetailsText.setText(vod.getPlot());
            listDetailsImage.setImageBitmap(null);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://" + AppConfig.getInstance().getHost() + vod.getCountry(), listDetailsImage,
                    AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
        } else {
            listDetailsText.setText("");
            listDetailsImage.setImageBitmap(null);
        }
    }

    /**
     * Fills the detail page from selectedVideo, and the long description from vodPage once that
     * reply has arrived. Optional values that are empty are hidden with INVISIBLE so the layout
     * keeps its place; with no video at all they are removed with GONE.
     */
    private void showDetails() {
        if(selectedVideo != null) {
            detailName.setText(selectedVideo.getPlot());
            // The second caption line shows getGenre only when it differs from the main caption,
            // so a video whose two texts match shows a single line.
            if(!selectedVideo.getGenre().equals(selectedVideo.getPlot()))
                detailOriginalName.setText(selectedVideo.getGenre());
            else
                detailOriginalName.setText("");
            detailImage.setImageBitmap(null);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://" + AppConfig.getInstance().getHost() + selectedVideo.getCountry(), detailImage,
                    AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
            if(selectedVideo.getStudio().equals("")) {
                kinopoiskLabel.setVisibility(View.INVISIBLE);
                kinopoiskValue.setVisibility(View.INVISIBLE);
            } else {
                kinopoiskLabel.setVisibility(View.VISIBLE);
                kinopoiskValue.setVisibility(View.VISIBLE);
                // Values longer than four characters are cut to their first four; for example
                // "7.654" is shown as "7.65".
                kinopoiskValue.setText(selectedVideo.getStudio().length() > 4 ? selectedVideo.getStudio().substring(0, 4) : selectedVideo.getStudio());
            }
            if(selectedVideo.getLanguage().equals("")) {
                imdbValue.setVisibility(View.INVISIBLE);
                imdbLabel.setVisibility(View.INVISIBLE);
            } else {
                imdbValue.setVisibility(View.VISIBLE);
                imdbLabel.setVisibility(View.VISIBLE);
                imdbValue.setText(selectedVideo.getLanguage().length() > 4 ? selectedVideo.getLanguage().substring(0, 4) : selectedVideo.getLanguage());
            }
            categoriesText.setText(selectedVideo.getProducer());
            yearText.setText(selectedVideo.getCast() + " " + selectedVideo.getDirector());
            detailDescription.setText(buildDescription());
            selectButton.setVisibility(View.VISIBLE);
            // The button label follows inFavorites, which refreshScreen sets on the list screens.
            // A video opened from the favorites list therefore offers removal, and a video opened
            // from any other list offers adding.
            if(isFavorite()) {
                favButton.setText(R.string.strVODFavSubButton);
            } else {
                favButton.setText(R.string.strVODFavAddButton);
            }
            favButton.setVisibility(View.VISIBLE);
            Resources res = getResources();
            // Length is the getPoster value followed by the localized minutes suffix.
            lengthText.setText(selectedVideo.getPoster() + " " + res.getString(R.string.strVODmin));
        } else {
            detailName.setText("");
            detailOriginalName.setText("");
            detailImage.setImageBitmap(null);
            imdbLabel.setVisibility(View.GONE);
            imdbValue.setVisibility(View.GONE);
            kinopoiskLabel.setVisibility(View.GONE);
            kinopoiskValue.setVisibility(View.GONE);
            categoriesText.setText("");
            yearText.setText("");
            detailDescription.setText("");
            selectButton.setVisibility(View.INVISIBLE);
            favButton.setVisibility(View.INVISIBLE);
            lengthText.setText("");
        }
    }

    /**
     * Builds the HTML description. When the detail reply is present, each non-empty field is
     * appended to the program description as a paragraph with a green label. Without the reply it
     * uses the short text from selectedVideo.getWriter, and with neither it stays empty.
     * Html.fromHtml turns the markup into styled text.
     */
    private Spanned buildDescription() {
        String res = "";

        if(vodPage != null) {
            Resources r = getResources();

            Program p = vodPage.getProgram();
            res = AppUtils.normalizeDashes(p.getDescription());
            if(!p.getIcon().isEmpty()) {
                res += "<p><font color='#00FF00'>" + r.getString(R.string.strVodDirector) + ": </font>  " +
                        AppUtils.normalizeDashes(p.getIcon()) + "</p>";
            }
            if(!p.getTitle().isEmpty()) {
                res += "<p><font color='#00FF00'>" + r.getString(R.string.strVodActors) + ":</font>  " +
                        AppUtils.normalizeDashes(p.getTitle()) + "</p>";
            }
            if(!p.getRating().isEmpty()) {
                res += "<p><font color='#00FF00'>" + r.getString(R.string.strVodScenario) + ":</font>  " +
                        AppUtils.normalizeDashes(p.getRating()) + "</p>";
            }
            // The subtitle field is shown under the budget label only when it parses as a positive
            // base-10 number; "0", non-numeric text and negative values are left out.
            if(!p.getSubtitle().isEmpty() && !p.getSubtitle().equals("0")) {
                long v = 0;
                try {
                    v = Long.parseLong(p.getSubtitle(), 10);
                } catch (Exception e) {}
                if(v > 0) {
                    String nv;
                    // Large values are shortened by integer division: 2,500,000 gives "2" plus
                    // strM, 45,000 gives "45" plus strK, and 800 stays "800".
                    if(v >= 1000000) {
                        nv = Long.toString(v / 1000000) + " " + r.getString(R.string.strM);
                    } else if(v < 1000) {
                        nv = Long.toString(v);
                    } else {
                        nv = Long.toString(v / 1000) + " " + r.getString(R.string.strK);
                    }
                    res += "<p><font color='#00FF00'>" + r.getString(R.string.strVodBudget) + ":</font>  $ " + nv + "</p>";
                }
            }
        } else if(selectedVideo != null) {
            res = AppUtils.normalizeDashes(selectedVideo.getWriter());
        }

        return Html.fromHtml(res);
    }

    /**
     * Whether the detail page treats the selected video as a favorite. It is true only after the
     * VFS_FAV list screen was the last list screen refreshed.
     */
    private boolean inFavorites = false;

    /**
     * Forgets the current browse: it empties videos and genres and clears the selections, the
     * cached detail reply and the search text. It runs on creation and whenever the main screen is
     * shown, so returning to the folders always starts with fresh lists.
     */
    private void resetState() {
        videos.clear();
        favChanged = false;
        vodItemAdapter.notifyDataSetChanged();
        selectedVideoId = 0;
        vodPage = null;
        selectedVideo = null;
        selectedEntry = null;
        genreData.getItems().clear();
        selectedGenre = null;
        searchQuery = "";
    }

    /**
     * Converts density-independent pixels using densityDpi / 160; for example, 180 dp on a 320 dpi
     * screen gives 360 px.
     */
    public static float dpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Title for one breadcrumb step. The folder cases have no break, so with no folder selected
     * they continue to the genre check and then return strVODVideo. VFS_CAT_LIST with no genre
     * likewise returns strVODVideo. VFS_VIDEO yields an empty title.
     */
    private String titleFor(VodScreen screen) {
        switch (screen) {
            case VFS_MAIN:
                return getResources().getString(R.string.strVOD);

            case VFS_LAST:
            case VFS_BEST:
            case VFS_CAT:
            case VFS_FAV:
            case VFS_SEARCH:
                if(selectedFolder != null)
                    return selectedFolder.title;

            case VFS_CAT_LIST:
                if(selectedGenre != null)
                    return selectedGenre.getName();

            case VFS_VIDEO_DETAIL:
                return getResources().getString(R.string.strVODVideo);

            case VFS_VIDEOS_LIST:
                return getResources().getString(R.string.strVODVideosList);

            case VFS_VIDEO:
                break;
        }

        return "";
    }

    /**
     * The view fields are set in onCreateView, so a non-null selectLayout marks the views as
     * ready. Callbacks and refresh methods use this check to return early before that point.
     */
    private boolean hasView () {
        return selectLayout != null;
    }

    private boolean isFavorite() {
        return inFavorites;
    }

    /**
     * Formats a millisecond duration as hh:mm:ss; after the first division, ms holds whole
     * seconds. For example, 3,723,000 gives 3723 seconds, which splits into 3 seconds, 2 minutes
     * and 1 hour: "01:02:03". Hours do not wrap at 24.
     */
    public static String formatDuration(long duration) {
        long ms = duration / 1000;
        int s = (int)(ms % 60);
        ms /= 60;
        int m = (int)(ms % 60);
        int h = (int)(ms / 60);
        return String.format("%02d:%02d:%02d", h, m, s);
    }


    /**
     * Requests the full details of one video. The video's getRating value is sent as id, and
     * detailCallback accepts the reply only if its program number matches that same value on
     * selectedVideo.
     */
    private void requestDetail(ProgramDetail item) {
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("id", String.valueOf(item.getRating()));
        new ProgressLoadTask(getActivity(), arguments, detailCallback).start();
    }

    /**
     * Loads the page that contains position pos. Only one list request can be outstanding: while
     * request is set, further calls for the same list return at once. This is what keeps the
     * placeholder cells from flooding the server. A new list, which has no videos yet, replaces
     * the outstanding request, and requestCallback drops the reply to the replaced one.
     */
    private void requestVideos(int pos) {
        // Checking request and assigning it both happen under the fragment's lock.
        synchronized (this) {
            if (request != null && videos.size() > 0) {
                return;
            }

            Log2.debug(TAG, "requestVOD " + Integer.toString(pos));
            // page is reset to 1 here and, for lists other than favorites, recomputed from pos
            // below.
            page = 1;
            Map<String, String> arguments = new HashMap<String, String>();
            // Chooses the list kind from the screen. VFS_CAT_LIST and VFS_SEARCH_LIST have no
            // break, so a genre list also adds the query when searchQuery is set, and both end in
            // default, which puts type "last" again. The genre is sent only for a rank of 0 or
            // more, so the all-categories entry (rank -1) asks for the unfiltered list.
            switch (screen) {
                case VFS_LAST:
                    arguments.put("type", "last");
                    break;

                case VFS_BEST:
                    arguments.put("type", "best");
                    break;

                case VFS_FAV:
                    break;

                case VFS_CAT_LIST:
                    arguments.put("type", "last");
                    if (selectedGenre != null && selectedGenre.getRank() >= 0)
                        arguments.put("genre", String.valueOf(selectedGenre.getRank()));

                case VFS_SEARCH_LIST:
                    arguments.put("type", "last");
                    if (searchQuery != null && !searchQuery.equals(""))
                        arguments.put("query", AppUtils.toLatin1String(searchQuery));

                default:
                    arguments.put("type", "last");
                    break;
            }

            // The favorites task gets no paging arguments. Other lists ask for pageSize rows of
            // the page that holds pos; for example, pos 45 with pageSize 20 gives page 3.
            if (screen == VodScreen.VFS_FAV) {
                request = new VodFavTask(getActivity(), arguments, requestCallback, false);
            } else {
                request = new VodTask(getActivity(), arguments, requestCallback, false);
                arguments.put("nums", String.valueOf(pageSize));
                arguments.put("page", String.valueOf((page = pos / pageSize + 1)));
            }
            request.start();
        }
    }

    /**
     * Selects a folder tile and moves to its screen; an unknown type leaves the screen unchanged.
     * The breadcrumb is updated first, while the old screen is still current.
     */
    private void onFolderSelected(FolderItem selItem) {
        selectedFolder = selItem;
        updateBreadcrumb();

        VodScreen nextScreen;

        switch (selItem.type) {
            case 0:
                nextScreen = VodScreen.VFS_LAST;
                break;

            case 1:
                nextScreen = VodScreen.VFS_BEST;
                break;

            case 2:
                nextScreen = VodScreen.VFS_FAV;
                break;

            case 3:
                nextScreen = VodScreen.VFS_CAT;
                break;

            case 4:
                nextScreen = VodScreen.VFS_SEARCH;
                break;

            default:
                return;
        }

        setScreen(nextScreen);
    }

    /**
     * Handles replies to adding or removing a favorite by showing a toast. It shows the error
     * text, the server label on success, the mapped status message on failure, or
     * server_response_corr when no result came back. It changes no state; the list reloads through
     * favChanged.
     */
    public Logger favCallback = new Logger() {
        @Override
        public void logWithValue(Object value, String printable, Object status) {
            Logs.log(this, value, printable, status);
        }

        @Override
        public void log(Object value, String error) {
            if(!isAdded() ) //attached to activity
            {
                //fragment isn't visible
                return;
            }

            if(!error.isEmpty()) {
                host.showToast(error, true);
                return;
            }

            LabeledEntry favResult = (LabeledEntry)value;

            if(favResult != null) {
                if(favResult.getStatus() == null) {
                    host.showToast(favResult.getLabel().getText(), true);
                } else {
                    host.showToast(AppUtils.errorMessage(favResult.getStatus(), getContext()), true);
                }
            } else {
                host.showToast(getString(R.string.server_response_corr), true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles the genre list reply. On success it rebuilds genreData in place, with an
     * all-categories entry of rank -1 first and the server's genres after it, so the adapter that
     * shares the list only needs a refresh.
     */
    public Logger genreCallback = new Logger() {
        @Override
        public void logWithValue(Object value, String printable, Object status) {
            Logs.log(this, value, printable, status);
        }

        @Override
        public void log(Object value, String error) {
            if(!isAdded() ) //attached to activity
            {
                //fragment isn't visible
                return;
            }

            if(!error.isEmpty()) {
                host.showToast(error, true);
                return;
            }

            RankedCatalog genres = (RankedCatalog)value;

            if(genres != null) {
                if(genres.getStatus() == null) {
                    genreData.getItems().clear();
                    RankedItem ri = new RankedItem();
                    ri.setRank(-1);
                    ri.setName(getString(R.string.strVODAllCat));
                    genreData.getItems().add(ri);
                    genreData.getItems().addAll(genres.getItems());
                    genreAdapter.notifyDataSetChanged();
                } else {
                    host.showToast(AppUtils.errorMessage(genres.getStatus(), getContext()), true);
                }
            } else {
                host.showToast(getString(R.string.server_response_corr), true);
            }
        }
    };

        /**
         * Handles one page of the video list. Each reply is written into videos at the offsets of
         * its page, so pages can arrive in any order and the grid fills in as they come.
         */
        public Logger requestCallback = new Logger() {
        @Override
        public void logWithValue(Object value, String printable, Object status) {
            // status is the task that answers; a request that a new list replaced is not current.
            if (status != request)
                return;
            Logs.log(this, value, printable, status);
        }

        @Override
        public void log(Object value, String error) {
            // request is cleared before the view check, so a new request can start even when this
            // reply is discarded.
            request = null;

            if(!hasView()) {
                //fragment isn't visible
                return;
            }

            if(!error.isEmpty()) {
                host.showToast(error, true);
                return;
            }

            PagedResult res = (PagedResult)value;
            if(res != null) {
                if(res.getStatus() == null) {
                    // rowCount is the server's total, and videos is padded with null placeholders
                    // up to it so the grid shows every cell at once. Totals of 100000 or more are
                    // not applied and leave videos unchanged.
                    int rowCount = res.getTotal();
                    if(rowCount < 100000) {
                        // The page's first slot is (page - 1) * pageSize. With a total of 45 and
                        // page 3, items fill slots 40 to 44, and any item past slot 44 is ignored.
                        int idx = (res.getPageNumber() - 1) * pageSize;
                        int endIdx = rowCount;
                        while (videos.size() < endIdx)
                            videos.add(null);

                        for (ProgramDetail programDetail : res.getItems()) {
                            if (idx < endIdx) {
                                videos.set(idx, programDetail);
                                // If the grid's highlighted cell was a placeholder that this page
                                // fills, its side panel is updated now.
                                if (videoGrid.getSelectedItemPosition() == idx)
                                    showVideoInfo(programDetail);
                            }
                            idx++;
                        }
                    }

                    vodItemAdapter.notifyDataSetChanged();

                } else {
                    host.showToast(AppUtils.errorMessage(res.getStatus(), getContext()), true);
                }
            } else {
                host.showToast(getString(R.string.server_response_corr), true);
            }
        }
    };

    /**
     * Handles the detail reply for one video. A reply for any video other than selectedVideo is
     * dropped, so a slow answer cannot overwrite the details of a video opened later.
     */
    private Logger detailCallback = new Logger() {
        @Override
        public void logWithValue(Object value, String printable, Object status) {
            Logs.log(this, value, printable, status);
        }

        @Override
        public void log(Object value, String error) {
            if(!hasView()) {
                //fragment isn't visible
                return;
            }

            ProgramEntry pe = (ProgramEntry)value;
            // Status code 19 is reported as password_required. It is checked before the error
            // text, so that message takes precedence.
            if(pe != null && pe.getStatus() != null && pe.getStatus().getCode() == 19) {
                host.showToast(getString(R.string.password_required), true);
                return;
            }

            if(!error.isEmpty()) {
                host.showToast(error, true);
                return;
            }

            if(pe != null) {
                if(pe.getStatus() == null) {
                    if(selectedVideo != null && pe.getProgram().getNumber() == selectedVideo.getRating()) {
                        vodPage = pe;
                        // The reply is shown on whichever of the two requesting screens is
                        // current; on any other screen it is only stored in vodPage for later use.
                        if(screen == VodScreen.VFS_VIDEOS_LIST) {
                            videosList.setAdapter(new EntryAdapter(VodFragment.this, vodPage.getProgram().getChannels()));
                        } else if(screen == VodScreen.VFS_VIDEO_DETAIL) {
                            showDetails();
                        }
                    }

                } else {
                    host.showToast(AppUtils.errorMessage(pe.getStatus(), getContext()), true);
                }
            } else {
                host.showToast(getString(R.string.server_response_corr), true);
            }
        }
    };

    /**
     * Keeps selectedVideoId and the side panel in step with the grid highlight; a placeholder
     * gives id 0 and an empty panel.
     */
    public AdapterView.OnItemSelectedListener videoSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            ProgramDetail v = videos.get(position);
            selectedVideoId = v != null ? v.getRating() : 0;
            showVideoInfo(v);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };

    /**
     * Folder clicks are acted on only while the main screen is shown.
     */
    public AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (getScreen()) {
                case VFS_MAIN:
                    onFolderSelected(folderAdapter.getItem(position));
                    break;
            }
        }
    };

    /**
     * Starts playback of the clicked entry from vodPage's list; a click before the detail reply
     * arrives does nothing.
     */
    public AdapterView.OnItemClickListener entryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (getScreen()) {
                case VFS_VIDEOS_LIST:
                    if(vodPage != null) {
                        selectedEntry = vodPage.getProgram().getChannels().get(position);
                        if(selectedEntry != null) {
                            setScreen(VodScreen.VFS_VIDEO);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Opens the detail page of the clicked video; a placeholder cell is ignored.
     */
    public AdapterView.OnItemClickListener videoClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedVideo = videos.get(position);
            if(selectedVideo != null) {
                selectedVideoId = selectedVideo.getRating();
                setScreen(VodScreen.VFS_VIDEO_DETAIL);
            }
        }
    };

    /**
     * Clearing videos before switching makes the VFS_CAT_LIST refresh fetch page one of the new
     * genre instead of showing the previous list. It also lets requestVideos replace any request
     * still running.
     */
    public AdapterView.OnItemClickListener genreClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedGenre = genreData.getItems().get(position);
            videos.clear();
            if(selectedGenre != null) {
                setScreen(VodScreen.VFS_CAT_LIST);
            }
        }
    };

    /**
     * Hides the player info overlay and tells the host to stop its progress ticker.
     */
    public void hidePlayerFrame() {
        infoFrame.setVisibility(View.INVISIBLE);
        host.stopProgressTicker();
    }

     public VodScreen getScreen() {
        return screen;
    }

    public SeekState getSeekState() {
        return seekState;
    }

    /**
     * Shows local time as HH:mm. AppUtils.currentTimeSeconds is in seconds, so it is multiplied by
     * 1000 to get the milliseconds that Date expects.
     */
    public void updateClock() {
        if(localTimeText != null) {
            Date date = new Date(AppUtils.currentTimeSeconds() * 1000L);
            SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            localTimeText.setText(clockFormat.format(date));
        }
    }

    /**
     * Fills the player info overlay with the selected video's description, poster and name, then
     * refreshes progress and the clock. It does nothing outside the player screen.
     */
    public void updatePlayerInfo() {
        if(screen == VodScreen.VFS_VIDEO) {
            if(selectedVideo != null) {
                descriptionText.setText(AppUtils.normalizeDashes(selectedVideo.getWriter()));
                infoImage.setImageBitmap(null);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://" + AppConfig.getInstance().getHost() + selectedVideo.getCountry(), infoImage,
                        AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
                infoName.setText(selectedVideo.getPlot());

                updateProgress();
            }

            updateClock();
        }
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both count as hidden.
     */
    public boolean isInfoVisible() { return infoFrame.getVisibility() == View.VISIBLE; }

    public void refreshAll() {
        updateProgress();
        updateClock();
    }

    /**
     * Playing means here that the player screen is current, whether or not the host has started
     * the stream.
     */
    public boolean isPlaying() {
        return screen == VodScreen.VFS_VIDEO;
    }

    /**
     * Shows position against duration, both in milliseconds. With a time shift, the position is
     * serverStartTime (or the host's position when that is not positive) plus timeShift × 1000;
     * otherwise it is the host's position. The value is then clamped between 0 and the duration.
     * For example, 30,000 of 120,000 shows "00:00:30/00:02:00" and 25%. With no known duration the
     * text is cleared and 0% is shown.
     */
    public void updateProgress() {
        if(isPlaying()) {
            long playbackPosition;
            if(playerState.timeShift != 0) {
                long serverStartTime = playerState.serverStartTime;
                if(serverStartTime <= 0) {
                    serverStartTime = host.getPlaybackPosition();
                }

                playbackPosition = serverStartTime + playerState.timeShift * 1000L;
            } else {
                playbackPosition = host.getPlaybackPosition();
            }
            if(playbackPosition < 0) {
                playbackPosition = 0;
            }

            long playbackDuration = host.getPlaybackDuration();
            if(playbackPosition > playbackDuration) {
                playbackPosition = playbackDuration;
            }
            if(playbackDuration > 0) {
                timeText.setText(formatDuration(playbackPosition) + "/" + formatDuration(playbackDuration));
                // 100 * position / duration is long division, so the percentage is already
                // truncated before Math.round sees it.
                posPercText.setText(Integer.toString(Math.round(100 * playbackPosition / playbackDuration)) + "%");
                progressBar.setProgress(Math.round(100 * playbackPosition / playbackDuration));
            } else {
                timeText.setText("");
                posPercText.setText("0%");
                progressBar.setProgress(0);
            }
        }
    }

    /**
     * Back-key handling. In seek mode it resets the host's playback state, hides the overlay and
     * leaves seek mode; with on-screen controls shown, it only hides them. Otherwise it stops
     * playback and pops the current screen to show the one below. Popping the last entry changes
     * no screen, and an empty stack leads to the main screen.
     */
    public void goBack() {
        if(isPlaying() && seekState == SeekState.VFSS_SEEK) {
            host.resetPlaybackState();
            hidePlayerFrame();
            setSeekState(SeekState.VFSS_NONE);
            return;
        }
        if(isPlaying() && seekState != SeekState.VFSS_NONE) {
            setSeekState(SeekState.VFSS_NONE);
            return;
        }
        host.stopPlayback();
        if(screenStack.size() > 0) {
            screenStack.pop();
            if(screenStack.size() > 0) {
                // setScreen does not push again here, because the target is already on top of the
                // stack.
                setScreen(screenStack.peek());
            }
        } else {
            setScreen(VodScreen.VFS_MAIN);
        }
    }

    /**
     * Formats a count of seconds as hh:mm:ss; for example, 3725 gives "01:02:05".
     */
    public String formatTime(long seconds) {
        long h = seconds/3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Inflates the layout, creates videos and its adapter, builds the five folder tiles, and binds
     * every view and listener. It then resets state and draws the current screen. selectLayout is
     * bound before refreshScreen runs, so hasView is true from that point on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.iptv_stb_vod_fragment, container, false);

        // videos and vodItemAdapter are created before anything calls resetState, which clears and
        // notifies them.
        videos = new ArrayList<ProgramDetail>();
        vodItemAdapter = new VodItemAdapter(this, videos);

        Resources res = getResources();

        folders.clear();
        // The third argument is the type that onFolderSelected maps to a screen.
        folders.add(new FolderItem(R.drawable.mov_last, res.getString(R.string.strVODLast), 0));

        folders.add(new FolderItem(R.drawable.mov_best, res.getString(R.string.strVODBest), 1));

        folders.add(new FolderItem(R.drawable.mov_favorites, res.getString(R.string.strVODFav), 2));

        folders.add(new FolderItem(R.drawable.mov_genres, res.getString(R.string.strVODCat), 3));

        folders.add(new FolderItem(R.drawable.mov_search, res.getString(R.string.strVODSearch), 4));

        folderAdapter = new FolderAdapter(host, R.layout.iptv_stb_vod_grid_item, folders);

        selectLayout = (FrameLayout) v.findViewById(R.id.vodSelectLayout);

        videoLayout = (LinearLayout) v.findViewById(R.id.vodVideoLayout);
        selectCaption = (TextView) v.findViewById(R.id.vodSelectCaption);
        foldersLayout = (FrameLayout) v.findViewById(R.id.vodFoldersLayout);
        foldersGrid = (GridView) v.findViewById(R.id.vodFoldersView);
        foldersGrid.setOnItemClickListener(folderClickListener);

        infoFrame = (FrameLayout) v.findViewById(R.id.vodInfoFrame);
        infoName = (TextView) v.findViewById(R.id.vodiName);
        infoImage = (ImageView) v.findViewById(R.id.vodiImage);
        localTimeText = (TextView) v.findViewById(R.id.vodiLocalTime);
        descriptionText = (TextView) v.findViewById(R.id.vodiDescription);
        timeText = (TextView) v.findViewById(R.id.vodiTime);
        posPercText = (TextView) v.findViewById(R.id.vodiPosPerc);
        progressBar = (NumberProgressBar) v.findViewById(R.id.vodiPos);
        pauseLayout = (RelativeLayout) v.findViewById(R.id.pauseLayout);
        seekFrame = (LinearLayout) v.findViewById(R.id.seekFrame);
        seekTimeText = (TextView) v.findViewById(R.id.seekTimeText);
        listDetailsText = (TextView) v.findViewById(R.id.vodListDetailsText);
        listDetailsImage = (ImageView) v.findViewById(R.id.vodListDetailsImage);
        videoGrid = (GridView) v.findViewById(R.id.vodListView);
        videoGrid.setOnItemSelectedListener(videoSelectListener);
        videoGrid.setOnItemClickListener(videoClickListener);
        videoGrid.setAdapter(vodItemAdapter);
        listLayout = (FrameLayout) v.findViewById(R.id.vodListLayout);

        detailName = (TextView) v.findViewById(R.id.vodVideoDetailCaption);
        detailOriginalName = (TextView) v.findViewById(R.id.vodVideoDetailCaptionOriginal);
        detailImage = (ImageView) v.findViewById(R.id.vodVideoDetailImage);
        imdbLabel = (TextView) v.findViewById(R.id.vodVideoDetailIMDBCaption);
        imdbValue = (TextView) v.findViewById(R.id.vodVideoDetailIMDB);
        kinopoiskLabel = (TextView) v.findViewById(R.id.vodVideoDetailKinopoiskCaption);
        kinopoiskValue = (TextView) v.findViewById(R.id.vodVideoDetailKinopoisk);
        selectButton = (Button) v.findViewById(R.id.vodVideoDetailSelectButton);
        categoriesText = (TextView) v.findViewById(R.id.vodVideoDetailCategories);
        yearText = (TextView) v.findViewById(R.id.vodVideoDetailYear);
        detailDescription = (TextView) v.findViewById(R.id.vodVideoDetailDescription);
        favButton = (Button) v.findViewById(R.id.vodVideoDetailFavButton);
        // Sends an add or a remove for the selected video, depending on inFavorites, and sets
        // favChanged so the favorites list can reload. The result only shows a toast; the button
        // label is not changed here.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedVideo != null) {
                    favChanged = true;
                    if(isFavorite()) {
                        new VodFavSubTask(favCallback, host, String.valueOf(selectedVideo.getRating())).start();
                    } else {
                        new VodFavAddTask(favCallback, host, String.valueOf(selectedVideo.getRating())).start();
                    }
                }
            }
        });
        lengthText = (TextView) v.findViewById(R.id.vodVideoDetailLength);
        detailLayout = (RelativeLayout) v.findViewById(R.id.vodVideoDetailLayout);
        videosListLayout = (FrameLayout) v.findViewById(R.id.vodVideosListLayout);
        videosList = (ListView) v.findViewById(R.id.vodVideosList);
        videosList.setOnItemClickListener(entryClickListener);

        // Opens the list of playable entries for the video on the detail page.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScreen(VodScreen.VFS_VIDEOS_LIST);
            }
        });

        controlsFrame = (RelativeLayout) v.findViewById(R.id.onscreenControlsFrame);
        pauseButton = (ImageButton) v.findViewById(R.id.pauseButton);
        infoButton = (ImageButton) v.findViewById(R.id.infoButton);

        genresLayout = (FrameLayout) v.findViewById(R.id.vodGenresLayout);
        genresList = (ListView) v.findViewById(R.id.vodGenresListView);
        genreAdapter = new GenreAdapter(host, genreData.getItems());
        genresList.setOnItemClickListener(genreClickListener);
        genresList.setAdapter(genreAdapter);

        searchLayout = (FrameLayout) v.findViewById(R.id.vodSearchLayout);
        searchEdit = (EditText) v.findViewById(R.id.vodSearchEdit);
        searchButton = (ImageButton) v.findViewById(R.id.vodSearchButton);
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

            }
        });
        // Runs a search: it stores the text, clears videos so the results list starts from page
        // one, and shows VFS_SEARCH_LIST.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchQuery = searchEdit.getText().toString();
                videos.clear();
                setScreen(VodScreen.VFS_SEARCH_LIST);
            }
        });

        // keyboard stays null until setKeyboardLayout runs when the search screen is shown, and
        // the key handlers below read it.
        keyboard = null;
        keyboardView = (stbKeyboardView)v.findViewById(R.id.vodKeyboard);
        keyboardView.setOnKeyboardActionListener(new stbKeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int i, int[] ints) {
                switch (i) {
                    // Any other key code is sent to the search field as a key-down event, with
                    // shift on unless the key is delete.
                    default: {
                        long eventTime = System.currentTimeMillis();

                        boolean shift = (keyboard.isShifted() && i != KeyEvent.KEYCODE_DEL);
                        KeyEvent event = new KeyEvent(eventTime, eventTime,
                                KeyEvent.ACTION_DOWN, i, 0, shift ? KeyEvent.META_SHIFT_ON : 0, 0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        searchEdit.dispatchKeyEvent(event);
                        break;
                    }

                    // Toggles shift and lights the shift key to match. The key is updated only
                    // when getShiftKeyIndex returns an index above zero.
                    case Keyboard.KEYCODE_SHIFT: {
                        keyboardView.setShifted(!keyboard.isShifted());
                        int pos = keyboard.getShiftKeyIndex();
                        if (pos > 0) {
                            Keyboard.Key key = keyboard.getKeys().get(pos);
                            if (key != null) {
                                key.pressed = keyboardView.isShifted();
                                key.on = keyboardView.isShifted();
                            }
                        }
                        keyboardView.invalidateAll();
                        break;
                    }

                    // Key code -101 switches to the next keyboard layout.
                    case -101: {
                        toggleKeyboard();
                        break;
                    }

                    // Key code -102 runs the search as if the search button were clicked.
                    case -102: {
                        searchButton.performClick();
                        break;
                    }
                }
            }

            @Override
            public void onPress(int i) {

            }

            @Override
            public void onRelease(int i) {

            }

            // Text keys are appended directly, upper-cased while shift is on.
            @Override
            public void onText(CharSequence charSequence) {
                if (keyboard.isShifted()) {
                    searchEdit.append(charSequence.toString().toUpperCase());
                } else {
                    searchEdit.append(charSequence);
                }
            }
        });
        // While the keyboard has focus, the search field is drawn activated and pressed so it
        // still looks like the input target.
        keyboardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (keyboardView.hasFocus()) {
                    searchEdit.setActivated(true);
                    searchEdit.setPressed(true);
                }
            }
        });

        loadingView = (TextView) v.findViewById(R.id.vodLoading);

        resetState();
        refreshScreen();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Layouts cycled by toggleKeyboard; keyboardIndex selects the one that setKeyboardLayout
     * builds.
     */
    private final int[] keyboardLayouts = new int[] { R.xml.english, R.xml.russian };

    private int keyboardIndex = 0;

    /**
     * Advances keyboardIndex, wraps it to 0 past the last layout, and rebuilds the keyboard.
     */
    protected void toggleKeyboard() {
        keyboardIndex++;
        if(keyboardIndex >= keyboardLayouts.length) {
            keyboardIndex = 0;
        }
        setKeyboardLayout();
    }

    /**
     * Hides the loading label that the player screen shows when it starts an entry.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Plays the next entry in vodPage's list that has the same name as the current one; the search
     * resumes where the current entry was found, so earlier entries are never chosen. If no such
     * entry exists, or the detail data or current entry is missing, the player is left instead.
     */
    public void playNextEpisode() {
        if(!isPlaying()) {
            return;
        }

        host.stopPlayback();

        if(vodPage != null && selectedEntry != null) {
            List<Channel> entries = vodPage.getProgram().getChannels();
            if(entries != null) {
                Iterator<Channel> iterator = entries.iterator();
                Channel current = null;
                while(iterator.hasNext()) {
                    Channel entry = iterator.next();
                    if(entry != null && entry.getNumber() == selectedEntry.getNumber()) {
                        current = entry;
                        break;
                    }
                }
                // continue after the current entry and take the next one of the same quality
                if(current != null) {
                    while(iterator.hasNext()) {
                        Channel entry = iterator.next();
                        if(entry.getName().equals(current.getName())) {
                            selectedEntry = entry;
                            // The screen is already VFS_VIDEO, so nothing is pushed, but
                            // refreshScreen still runs and loads the new entry.
                            setScreen(VodScreen.VFS_VIDEO);
                            return;
                        }
                    }
                }
            }
        }

        // goBack is repeated because, in seek or on-screen mode, it only leaves that mode and does
        // not change the screen.
        while(screen == VodScreen.VFS_VIDEO) {
            goBack();
        }
    }

    /**
     * When the fragment is shown again, the pause overlay is synced with the shared forceRefresh
     * flag.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            updatePauseLayout();
        }
    }

    /**
     * Makes newScreen current and pushes it unless it is already on top, then always redraws, so
     * passing the current screen simply refreshes it. Stack.peek throws EmptyStackException on an
     * empty stack, so the stack must hold at least one screen; refreshScreen seeds it with
     * VFS_MAIN.
     */
    public void setScreen(VodScreen newScreen) {
        if(screen != newScreen) {
            screen = newScreen;

            if(screenStack.peek() != newScreen)
                screenStack.push(newScreen);
        }

        refreshScreen();
    }

    /**
     * Stores the state and always reapplies the overlay layout, even when the state is unchanged.
     */
    public void setSeekState(SeekState state) {
        if(seekState != state) {
            seekState = state;
        }
        updateSeekLayout();
    }

    /**
     * Shows the player info overlay and refreshes progress and the clock.
     */
    public void showPlayer() {
        infoFrame.setVisibility(View.VISIBLE);
        refreshAll();
    }

    /**
     * The pause overlay is visible exactly while the shared forceRefresh flag is set.
     */
    public void updatePauseLayout() {
        if(!hasView()) {
            return;
        }

        pauseLayout.setVisibility(playerState.forceRefresh ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Redraws the current screen. Each case sets the visibility of the layouts it uses, moves
     * focus, and starts whatever load the screen needs. It returns early while the views do not
     * exist.
     */
    public void refreshScreen() {
        if(!hasView()) {
            return;
        }

        switch(screen){
            case VFS_MAIN: {
                // The main screen discards all browse state and rebuilds the stack as VFS_MAIN
                // alone, so navigation always restarts from here.
                resetState();
                screenStack.clear();
                screenStack.add(VodScreen.VFS_MAIN);
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                detailLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);
                hidePlayerFrame();
                updateBreadcrumb();

                foldersGrid.setAdapter(folderAdapter);
                // Columns are 180 dp wide, converted for the screen density.
                int frame_size = (int)dpToPx(180, host);
                foldersGrid.setColumnWidth(frame_size);
                videoGrid.setFocusable(false);
                foldersGrid.setFocusable(true);
                foldersGrid.requestFocusFromTouch();
                foldersGrid.requestFocus();
                // The folder last opened is reselected so back navigation lands on the same tile,
                // and selectedFolder is cleared afterwards.
                if(selectedFolder != null) {
                    int i = 0;
                    for (FolderItem folder : folders) {
                        if(folder != null && folder.type == selectedFolder.type) {
                            foldersGrid.setSelection(i);
                            break;
                        }
                        i++;
                    }
                }
                selectedFolder = null;

                break;
            }

            case VFS_LAST:
            case VFS_BEST:
            case VFS_FAV:
            case VFS_CAT_LIST:
            case VFS_SEARCH_LIST: {
                hidePlayerFrame();
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                videoLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                detailLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);

                // inFavorites is set here and read by the detail page opened from this list.
                inFavorites = screen == VodScreen.VFS_FAV;

                updateBreadcrumb();
                // After a favorite has been added or removed, the cached favorites are dropped so
                // the list is fetched again.
                if(favChanged && screen == VodScreen.VFS_FAV) {
                    videos.clear();
                }

                // Only an empty list triggers a load; returning to a list that already has rows
                // reuses them.
                if(videos.size() <= 0) {
                    requestVideos(0);
                }

                favChanged = false;

                foldersGrid.setFocusable(false);
                videoGrid.setFocusable(true);
                videoGrid.requestFocus();

                // The side panel is cleared, then filled again if the previously opened video is
                // among the loaded rows; that video's cell is also reselected.
                showVideoInfo(null);

                int i = 0;
                for (ProgramDetail video : videos) {
                    if(video != null && video.getRating() == selectedVideoId) {
                        videoGrid.setSelection(i);
                        showVideoInfo(video);
                        break;
                    }
                    i++;
                }
                listLayout.setVisibility(View.VISIBLE);
                break;
            }

            case VFS_CAT: {
                hidePlayerFrame();
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);

                detailLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);

                genresLayout.setVisibility(View.VISIBLE);

                updateBreadcrumb();

                genresList.requestFocus();

                // Genres are fetched while the list holds at most the all-categories entry.
                // Otherwise the previously chosen genre is scrolled to the middle of the list.
                if(genreData.getItems().size() <= 1) {
                    new GenresTask(host, genreCallback, null).start();
                } else if(selectedGenre != null) {
                    int i = 0;
                    for (RankedItem genre : genreData.getItems()) {
                        if (genre.getRank() == selectedGenre.getRank()) {
                            genresList.setSelectionFromTop(i, genresList.getHeight() / 2);
                            break;
                        }
                        i++;
                    }
                }
                break;
            }

            case VFS_SEARCH: {
                hidePlayerFrame();
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);

                detailLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);

                updateBreadcrumb();
                // The keyboard is rebuilt on each visit so it takes the keyboard view's current
                // size.
                setKeyboardLayout();

                keyboardView.requestFocus();
                // The cursor is placed after any text left in the field from an earlier search.
                searchEdit.setSelection(searchEdit.getText().length());
                break;
            }

            case VFS_VIDEO: {
                // Before loading, any running stream is stopped, the pause flag and the host's
                // playback state are reset, and the progress ticker is stopped, so the new entry
                // starts from a known state.
                host.stopPlayback();
                playerState.forceRefresh = false;
                host.resetPlaybackState();
                host.stopProgressTicker();

                selectLayout.setVisibility(View.INVISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                detailLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                hidePlayerFrame();

                updatePlayerInfo();

                // Only a chosen entry is loaded; the loading label shown below stays until
                // hideLoading is called.
                if(selectedEntry != null) {
                    host.loadVod(selectedEntry.getNumber());
                }

                setSeekState(SeekState.VFSS_NONE);
                videoLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                break;
            }

            case VFS_VIDEOS_LIST: {
                hidePlayerFrame();
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                videoLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                detailLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);

                videosListLayout.setVisibility(View.VISIBLE);
                updateBreadcrumb();
                // The list is emptied first so no entries of a previous video show while details
                // load.
                videosList.setAdapter(null);

                // A cached detail reply that belongs to another video is discarded.
                if(vodPage != null && selectedVideo != null && vodPage.getProgram().getNumber() != selectedVideo.getRating()) {
                    vodPage = null;
                }

                // Without details, a request is sent and the case ends; detailCallback fills the
                // list when the reply for this video arrives.
                if(vodPage == null) {
                    requestDetail(selectedVideo);
                    break;
                }

                videosList.setAdapter(new EntryAdapter(this, vodPage.getProgram().getChannels()));

                // The last played entry is reselected and scrolled to the middle of the list.
                if(selectedEntry != null) {
                    List<Channel> entries = vodPage.getProgram().getChannels();
                    for(int j = 0; j < entries.size(); j++) {
                        if(entries.get(j).getNumber() == selectedEntry.getNumber()) {
                            videosList.setSelectionFromTop(j, videosList.getHeight()/2);
                            break;
                        }
                    }
                }

                break;
            }

            case VFS_VIDEO_DETAIL: {
                hidePlayerFrame();
                selectLayout.setVisibility(View.VISIBLE);
                foldersLayout.setVisibility(View.INVISIBLE);
                seekFrame.setVisibility(View.INVISIBLE);
                pauseLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);
                videosListLayout.setVisibility(View.INVISIBLE);
                controlsFrame.setVisibility(View.INVISIBLE);
                genresLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                setSeekState(SeekState.VFSS_NONE);

                detailLayout.setVisibility(View.VISIBLE);
                updateBreadcrumb();

                selectButton.requestFocus();

                if(vodPage != null && selectedVideo != null && vodPage.getProgram().getNumber() != selectedVideo.getRating()) {
                    vodPage = null;
                }

                // The page is drawn at once from what selectedVideo holds; detailCallback calls
                // showDetails again when the full reply arrives.
                if(vodPage == null) {
                    requestDetail(selectedVideo);
                }

                showDetails();
                break;
            }
        }
    }

    /**
     * Applies seekState to the overlay frames. Seek mode also makes the info frame visible
     * alongside the seek frame.
     */
    public void updateSeekLayout() {
        if(!hasView()) {
            return;
        }

        switch (seekState) {
            case VFSS_NONE: {
                controlsFrame.setVisibility(View.GONE);
                seekFrame.setVisibility(View.GONE);
                break;
            }

            case VFSS_ONSCREEN: {
                seekFrame.setVisibility(View.GONE);
                controlsFrame.setVisibility(View.VISIBLE);
                updateOnscreenButtons();
                break;
            }

            case VFSS_SEEK: {
                controlsFrame.setVisibility(View.GONE);
                infoFrame.setVisibility(View.VISIBLE);
                seekFrame.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Builds the current layout at the keyboard view's present size and installs it; keyboard must
     * be set this way before any key handler runs.
     */
    protected void setKeyboardLayout() {
        keyboard = new Keyboard(host, keyboardLayouts[keyboardIndex], 0, keyboardView.getViewWidth(),
                keyboardView.getViewHeight());

        keyboardView.setKeyboard(keyboard);
    }

    /**
     * Shows the play icon while forceRefresh is set and the pause icon otherwise; the info icon
     * reflects whether the info frame is visible. The null check covers calls made before the
     * views are bound.
     */
    public void updateOnscreenButtons() {
        if(pauseButton != null) {
            pauseButton.setImageResource(playerState.forceRefresh ? R.drawable.cplay : R.drawable.cpause);
            infoButton.setImageResource(isInfoVisible() ? R.drawable.cinfo_on : R.drawable.cinfo_off);
        }
    }

    /**
     * Shows a seek offset in seconds with its sign; for example, -75 gives "-00:01:15" and 0 gives
     * "+00:00:00".
     */
    public void showSeekTime(long offset) {
        if(!hasView()) {
            return;
        }
        String text = (offset >= 0 ? "+" : "-") + formatTime(Math.abs(offset));
        seekTimeText.setText(text);
    }
}
