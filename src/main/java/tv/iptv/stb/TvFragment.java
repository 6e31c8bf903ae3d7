/*
 * Drives a set-top box TV screen made of four side-by-side lists (channel categories, channels,
 * EPG programs and dates), an info panel showing the channel and the program at a given time, and
 * fullscreen overlays for seeking, channel number entry, password entry and on-screen controls.
 * The host activity, shared adapters and the EPG cache are passed to the constructor, and
 * onCreateView binds the views and connects the activity's click and selection listeners. listMode
 * drives applyListMode, which slides and resizes the list columns and moves the focus.
 * fullscreenState drives applyFullscreenState, which shows one overlay at a time. selectedDate and
 * epgNavigation record which day and which row the EPG list should show after it is refilled;
 * selectEpgPosition consumes them. Most view-touching methods test a view field for null first, so
 * calls made before onCreateView do nothing.
 */
package tv.iptv.stb;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;
import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.Category;
import app.iptv.model.CategoryCatalog;
import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;
import app.iptv.model.Segment;
import app.iptv.model.TimedFlag;
import app.proxy.AppUtils;
import app.task.EpgCurrentTask;

import ott.iptv_gen2.stb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the host activity and the shared adapters passed to its constructor rather than looking
 * them up, which is why lint's rule on fragment constructors is suppressed here.
 */
@SuppressLint("ValidFragment")
public class TvFragment extends Fragment {
    public FullscreenState getFullscreenState() {
        return fullscreenState;
    }
    /**
     * Scales by both the system display density and the app's own density setting, for example 50
     * dp at density 2.0 with a setting of 1.0 gives 100 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density * playerState.density);
    }

    /**
     * Tells selectEpgPosition which row to select once the EPG list has been refilled: the first
     * row for TVEN_NEXT and TVEN_NONE, the last row for TVEN_PREV, and for the other two the
     * program airing now, falling back to the top (TVEN_CHANGE_CHANNEL) or the middle
     * (TVEN_PAGE_CHANGE).
     */
    public enum EpgNavigation {
        TVEN_NONE,
        TVEN_CHANGE_CHANNEL,
        TVEN_NEXT,
        TVEN_PREV,
        TVEN_PAGE_CHANGE
    }
    /**
     * Each value maps to exactly one overlay made visible by applyFullscreenState; TVFS_NORMAL
     * hides them all.
     */
    public enum FullscreenState {
        TVFS_NORMAL, TVFS_SEEK, TVFS_CHANNEL_NUM, TVFS_PASSWORD, TVFS_ONSCREEN_CONTROLS
    }
    /**
     * The list holding the focus; applyListMode sets the column layout and focus for each value.
     */
    public enum ListMode {
        TVL_CATEGORIES, TVL_CHANNELS, TVL_EPG, TVL_DATES
    }
    public ListView categoriesListView;
    public ListView channelsListView;
    public ListView epgListView;
    public ListView datesListView;
    private TextView epgDateText;

    private FrameLayout mainFrame;
    private FrameLayout listsFrame, listsLayout;
    private FrameLayout channelsLayout, categoriesLayout, epgLayout, datesLayout;
    private LinearLayout infoFrame;
    private TextView channelNumberText, channelNameText, localTimeText;
    private TextView programDescText, programTimeText;
    private TextView programPosPercText, programPosTimeText;
    private ImageView epgSearchImage;
    private ImageView channelImage;
    private NumberProgressBar programProgressBar;
    private RelativeLayout pauseLayout, passwordLayout, onscreenControlsLayout;
    private LinearLayout seekFrame, channelNumFrame;

    private TextView seekTimeText, channelNumText;
    private EditText passwordEdit;
    private Button cancelButton;
    private ImageButton pauseButton, infoButton;


    private FullscreenState fullscreenState = FullscreenState.TVFS_NORMAL;
    private ListMode listMode = ListMode.TVL_CHANNELS;

    /**
     * Shared application settings, read for density, playing channel, pause state and position,
     * and written with the pending channel.
     */
    private AppConfig.Settings playerState = AppConfig.getInstance().getSettings();

    private ChannelListAdapter channelAdapter;
    private EpgAdapter epgAdapter;
    private ChannelCategoryAdapter categoryAdapter;
    private EpgCache programLoader;
    private iptvTVSTB activity;

    private ArrayList<TimedFlag> dateItems;
    private DateAdapter dateAdapter;

    private EpgNavigation epgNavigation = EpgNavigation.TVEN_NONE;

    /**
     * Channel id shown in the info panel and EPG, -1 until a channel is set.
     */
    private int currentChannelId = -1;
    /**
     * Row of the EPG list whose program the info panel shows; -1 or any index outside the adapter
     * means the program airing now is used instead.
     */
    private int currentProgramIndex = -1;
    /**
     * Start of the chosen EPG day in epoch seconds; values up to one year of seconds, such as -1
     * or 0, count as unset and are replaced by today in updateDateLabel.
     */
    private long selectedDate = -1;

    /**
     * Set by selectChannel and consumed by the next showListsPanel, which then requests the EPG
     * for that channel.
     */
    private boolean pendingChannelChange = false;
    /**
     * Only written here (by setInfoPanel and clearInfoPanelOpen) and read through isInfoPanelOpen.
     */
    private boolean infoPanelOpen = false;

    /**
     * Receives the reply of EpgCurrentTask started in fetchCurrentChannelsInfo and copies the
     * current program of each returned channel into the matching channel rows.
     */
    private class ChannelInfoCallback implements Logger {
        TvFragment fragment;

        public ChannelInfoCallback(iptvTVSTB act, TvFragment frag) {
            // The callback declares no activity field, so this assigns the enclosing fragment's
            // activity, which log then uses for error handling and toasts.
            activity = act;
            fragment = frag;
        }

        @Override
        public void log(Object data, String tag) {
            // When the activity reports the reply as a server error it has already handled it, and
            // nothing is updated.
            if (activity.handleServerError(data)) return;

            Boolean found = false;
            CategoryCatalog catalog = (CategoryCatalog) data;
            if (catalog != null) {
                ArrayList<Category> cats = catalog.getCategories();

                // Locked on the adapter, as fetchCurrentChannelsInfo also locks it while reading
                // the same rows.
                synchronized (channelAdapter) {
                    for (int i = 0; i < channelAdapter.getCount(); i++) {
                        // View type 1 marks channel rows; the other rows (such as group headers)
                        // are skipped.
                        if (channelAdapter.getItemViewType(i) == 1) {
                            MediaInfo mediaInfo = (MediaInfo) channelAdapter.getItem(i);
                            if (mediaInfo != null) {
                                // The low 24 bits of getFrameRate are the id compared with each
                                // returned category's getCount.
                                int chanID = mediaInfo.getFrameRate() & 0xffffff;
                                for (int j = 0; j < cats.size(); j++) {
                                    Category cat = cats.get(j);
                                    if (cat.getCount() == chanID) {
                                        ArrayList<Segment> programs = cat.getSegments();
                                        if (programs.size() > 0) {
                                            found = true;
                                            // Only the first segment of a matching category is
                                            // used: its name, start and end go into the row's
                                            // title, timestamp and length, and
                                            // fetchCurrentChannelsInfo later treats that length as
                                            // the time after which the row needs fresh data.
                                            Segment program = programs.get(0);
                                            mediaInfo.setTitle(program.getName());
                                            mediaInfo.setTimestamp(program.getAdjustedStart());
                                            mediaInfo.setLength(program.getAdjustedEnd());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The adapter is redrawn only if at least one row changed.
                if (found)
                    channelAdapter.notifyDataSetChanged();
            } else {
                // A null catalog is reported to the user as a corrupt server response.
                activity.showToast(activity.getString(R.string.server_response_corr), true);
            }
        }

        @Override
        public void logWithValue(Object data, String tag, Object stag) {
            Logs.log(this, data, tag, stag);
        }
    }

    @SuppressLint("ValidFragment")
    public TvFragment(iptvTVSTB activity, ChannelListAdapter channelAdapter, EpgAdapter epgAdapter, ChannelCategoryAdapter categoryAdapter, EpgCache loader) {
        super();
        this.activity = activity;
        this.channelAdapter = channelAdapter;
        this.epgAdapter = epgAdapter;
        this.categoryAdapter = categoryAdapter;
        this.programLoader = loader;

        this.dateItems = new ArrayList<>();
        this.dateAdapter = new DateAdapter(activity, dateItems);
    }
    /**
     * Reads the start time of the highlighted date row, or 0 when the dates list is missing or has
     * no selection.
     */
    public long getSelectedDateStart() {
        if (datesListView != null) {
            TimedFlag tf = (TimedFlag) datesListView.getSelectedItem();
            if (tf != null)
                return tf.getTime();
        }
        return 0;
    }
    public Long getSelectedDate() {
        return selectedDate;
    }
    /**
     * Selects the first date row whose start lies within 14400 s (4 hours) of selectedDate and
     * scrolls it to about the middle of the list, 50 dp above the exact centre; with no match
     * nothing moves.
     */
    public void scrollDatesToSelected(){
        if (datesListView != null) {
            for(int i=0;i<dateAdapter.getCount();i++){
                if (Math.abs(selectedDate-((TimedFlag)dateAdapter.getItem(i)).getTime())<14400) {
                    datesListView.setSelection(i);
                    datesListView.smoothScrollToPositionFromTop(i, datesListView.getMeasuredHeight()/2-dpToPx(50), 0);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the date rows for the current channel; applyListMode calls it each time the dates
     * column is opened with a forced layout.
     */
    private void buildDateItems() {
        dateItems.clear();

        MediaInfo mi = channelAdapter.findChannelById(currentChannelId);
        // dateBegin is today's midnight in epoch seconds and each row starts a whole multiple of
        // 86400 s from it.
        long dateBegin = AppUtils.todayStartSeconds();
        long dateCurrent = AppUtils.currentTimeSeconds();
        int offset_interval = ServerConfig.epgDaysAhead;
        int offset_days = ServerConfig.epgDaysBack;
        // This runs from epgDaysBack days back to epgDaysAhead - 1 days ahead of today. For example,
        // epgDaysBack 7 and epgDaysAhead 3 give offsets -7..2, which is 10 entries with today at index
        // 7.
        for (int offset = -offset_days; offset < offset_interval; offset++) {
            // A day is flagged only if it is today or earlier, the channel is known with a
            // non-zero getWidth, and the day ends within getHeight hours before now. For example
            // at 12:00 with getHeight 72, offset -3 ends two days before today's midnight, later
            // than now minus 72 h, so it is flagged, while offset -4 ends 12 h too early and is
            // not.
            boolean selected = mi != null && offset<=0 && mi.getWidth() != 0 && (dateBegin + (offset + 1) * 24 * 3600) >= (dateCurrent - mi.getHeight() * 3600);
            TimedFlag tf = new TimedFlag(dateBegin + offset * 24 * 3600, selected);
            dateItems.add(tf);
        }
    }

    /**
     * Formats two epoch-second times as a clock range such as "20:00 - 21:30"; Locale.UK fixes the
     * digits and the time zone stays the device default.
     */
    private String formatTimeRange(long sec1, long sec2) {
        Date date1 = new Date(sec1 * 1000);
        String time1 = new SimpleDateFormat("HH:mm", Locale.UK).format(date1);
        Date date2 = new Date(sec2 * 1000);
        String time2 = new SimpleDateFormat("HH:mm", Locale.UK).format(date2);
        return time1 + " - " + time2;
    }
    /**
     * The categories list is bound in onCreateView, so this reports whether the views exist yet.
     */
    private boolean isCategoriesReady() {
        return categoriesListView != null;
    }
    /**
     * Same conversion as formatTimeRange but with seconds, for example "21:07:45".
     */
    private String formatTime(long sec1) {
        Date date1 = new Date(sec1 * 1000);
        String time1 = new SimpleDateFormat("HH:mm:ss", Locale.UK).format(date1);
        return time1;
    }
    public static boolean isInRange(long value, long min, long max) {
        return (value >= min && value <= max);
    }
    /**
     * Returns the first EPG row whose half-open interval [start, end) holds the time, so a program
     * ending exactly at that time is not chosen; null when no row covers it.
     */
    public Segment findProgramAt(long time) {
        for (int j = 0; j < epgAdapter.getCount(); j++) {
            Segment segment = (Segment) epgAdapter.getItem(j);
            if (time >= segment.getAdjustedStart() && time < (segment.getAdjustedEnd())) {
                return segment;
            }
        }
        return null;
    }
    /**
     * Same half-open search as findProgramAt, over a list from the EPG cache instead of the
     * adapter.
     */
    public Segment findProgramIn(ArrayList<Segment> programs, long time) {
        for (int j = 0; j < programs.size(); j++) {
            Segment segment = programs.get(j);
            if (time >= segment.getAdjustedStart() && time < (segment.getAdjustedEnd())) {
                return segment;
            }
        }
        return null;
    }
    /**
     * Divides the EPG list height by a 38 dp row, for example 600 px at 2x density gives 600 / 76
     * = 7 rows; before the list is laid out it assumes 8.
     */
    public int getVisibleRowCount() {
        int vr;
        if (epgListView != null && epgListView.getHeight() > 0) {
            vr = epgListView.getHeight() / dpToPx(38);
        } else {
            vr = 8;
        }
        return vr;
    }
    /**
     * Builds the label "Today, " or "Yesterday, " plus weekday and date. The yesterday test
     * accepts a gap of up to 28 h from today's midnight so a 23 or 25 hour day around a clock
     * change still counts; a gap of 0 was already caught as today.
     */
    public void updateDateLabel() {
        if (selectedDate <= 365 * 24 * 3600)
            selectedDate = AppUtils.todayStartSeconds();

        String prefix = "";
        if (selectedDate == AppUtils.todayStartSeconds()) {
            prefix = getResources().getString(R.string.today) + ", ";
        } else if (isInRange(AppUtils.todayStartSeconds() - selectedDate, 0, 28 * 3600)) {
            prefix = getResources().getString(R.string.yesterday) + ", ";
        }
        String day = prefix + AppUtils.getDayOfWeek(activity, this.selectedDate)+ ", " + AppUtils.formatDate(this.selectedDate);
        if (epgDateText != null)
            epgDateText.setText(day);
    }
    /**
     * Updates the clock text before showing the program so both reflect the same refresh.
     */
    public void loadProgramsFor(int chanId, long updTime) {
        updateClock();
        loadPrograms(chanId, updTime);
    }

    /**
     * Adds 26 h before rounding down to a day start, so midnight moves to the next midnight even
     * across a 23 or 25 hour day; TVEN_NEXT then selects the first program of the new day.
     */
    public void nextDay() {
        selectedDate = AppUtils.dayStartSecondsOf(26 * 3600 + selectedDate);
        epgNavigation = EpgNavigation.TVEN_NEXT;
        updateDateLabel();
    }
    public void previousDay() {
        // Subtracting 22 h from a midnight lands inside the previous day, and rounding down gives
        // its start; TVEN_PREV makes selectEpgPosition select the last program, as going back
        // continues from the end of that day.
        selectedDate = AppUtils.dayStartSecondsOf(-22 * 3600 + selectedDate);
        epgNavigation = EpgNavigation.TVEN_PREV;
        updateDateLabel();
    }

    /**
     * A timeSec of 0 or less means now. If the cache already holds that channel's programs, the
     * one airing at that time is shown; otherwise the panel is cleared and the cache is asked to
     * load them, so the info appears on a later refresh.
     */
    public void loadPrograms(int chanId, long timeSec) {
        long tm = timeSec > 0 ? timeSec : AppUtils.currentTimeSeconds();

        ArrayList<Segment> programs = programLoader.getPrograms(chanId, tm);
        if (programs != null) {
            Segment program = findProgramIn(programs, tm);
            showProgram(program, tm);
        } else {
            // With a null program showProgram clears the texts and never reads the time, so
            // passing timeSec rather than tm has no effect here.
            showProgram(null, timeSec);
            programLoader.ensureLoaded(chanId, tm);
        }
    }
    /**
     * Shows name, time range and, while the program is running at timeSec, the elapsed percentage
     * and time. For example start 1000, end 4600 and time 1900 give 900 * 100 / 3600 = 25 %, with
     * "00:15:00" elapsed. Before the start or for a zero-length program the bar is hidden at 0.
     */
    public void showProgram(Segment program, long timeSec) {
        if (programDescText != null) {
            int progress = 0, visible = View.INVISIBLE;
            if (program != null) {
                programDescText.setText(program.getName());
                programTimeText.setText(formatTimeRange(program.getAdjustedStart(), program.getAdjustedEnd()));
                if (program.getAdjustedEnd() > program.getAdjustedStart() && timeSec > program.getAdjustedStart()) {
                    // a finished program keeps the bar hidden
                    if (timeSec >= program.getAdjustedEnd()) {
                        progress = 100;
                    } else {
                        visible = View.VISIBLE;
                        // The division is on longs, so the quotient is already truncated before
                        // Math.ceil sees it.
                        progress = (int) Math.ceil(((((long) timeSec - program.getAdjustedStart()) * 100) / (program.getAdjustedEnd() - program.getAdjustedStart())));
                    }
                }
                if (visible == View.VISIBLE) {
                    programPosPercText.setText(Integer.toString(progress) + "%");
                    programPosTimeText.setText(formatDuration(timeSec - program.getAdjustedStart()) + " (" + formatTime(timeSec) + ")");
                } else {
                    programPosPercText.setText("");
                    programPosTimeText.setText("");
                }
            } else {
                programDescText.setText("");
                programTimeText.setText("");
                programPosPercText.setText("");
                programPosTimeText.setText("");
            }
            programProgressBar.setVisibility(visible);
            programProgressBar.setProgress(progress);
        }
    }

    /**
     * Uses the selected EPG row with the given time when currentProgramIndex is valid; otherwise
     * it ignores the time and shows the row airing now.
     */
    public void showProgramAt(long timeSec) {
        Segment program;
        long showTm = timeSec;
        if (currentProgramIndex >= 0 && currentProgramIndex < epgAdapter.getCount()) {
            program = (Segment) epgAdapter.getItem(currentProgramIndex);
        } else {
            showTm = AppUtils.currentTimeSeconds();
            program = findProgramAt(showTm);
        }
        showProgram(program, showTm);
    }
    /**
     * Clock, channel info and program are all refreshed together; a time of 0 is passed through to
     * showProgramAt.
     */
    public void refreshProgram(long timeSec) {
        updateClock();
        refreshChannelInfo();
        showProgramAt(timeSec);
    }
    public void updateCurrentChannel() {
        setCurrentChannel(-1);
    }
    /**
     * A negative id means the channel under the channels list selection; the result is also
     * written to playerState.pendingChannel so the shared settings follow the choice.
     */
    public void setCurrentChannel(long channelId) {
        currentChannelId = (int) (channelId < 0 ? channelsListView.getSelectedItemId() : channelId);
        playerState.pendingChannel = currentChannelId;
    }
    public int getCurrentChannelId() {
        return currentChannelId;
    }
    public ListMode getListMode() {
        return listMode;
    }
    public void updateClock() {
        if (localTimeText != null) {
            Date time = new Date( AppUtils.currentTimeSeconds() * 1000 );
            String local = new SimpleDateFormat("HH:mm", Locale.UK).format(time);
            localTimeText.setText(local);
        }
    }
    public void refreshChannelInfo() {
        refreshChannelInfoAt(currentChannelId);
    }
    public void refreshSelection() {
        selectEpgPosition(epgNavigation);
        refreshListFocus();
    }
    public void refreshCurrentProgram() {
        refreshProgram(0);
    }

    /**
     * The program index is taken from the EPG list only while that list has the focus; in other
     * modes it becomes -1, so the info panel falls back to the program airing now.
     */
    public void syncEpgSelection() {
        updateCurrentChannel();
        currentProgramIndex = listMode == ListMode.TVL_EPG ? epgListView.getSelectedItemPosition() : -1;
    }

    /**
     * Scrolls the EPG list according to the navigation kind and then stores the list's resulting
     * selection as currentProgramIndex. For example with 30 rows and nothing airing now,
     * TVEN_PAGE_CHANGE selects row 15 while TVEN_CHANGE_CHANNEL selects row 0.
     */
    public void selectEpgPosition(EpgNavigation pnav) {
        if (epgListView != null) {
            switch (pnav) {
                case TVEN_PAGE_CHANGE:
                case TVEN_CHANGE_CHANNEL:
                    // The airing-now test uses the same half-open interval as findProgramAt.
                    long pst = AppUtils.currentTimeSeconds();
                    int pos = -1;
                    for (int i = 0; i < epgAdapter.getCount(); i++) {
                        Segment seg = (Segment) epgAdapter.getItem(i);
                        if (pst >= seg.getAdjustedStart() && pst < seg.getAdjustedEnd()) {
                            pos = i;
                            break;
                        }
                    }
                    if (pos == -1) {
                        if (pnav == EpgNavigation.TVEN_CHANGE_CHANNEL) {
                            scrollListToPosition(epgListView, 0);
                        } else {
                            pos = epgAdapter.getCount() / 2;
                            scrollListToPosition(epgListView, pos);
                        }
                    } else {
                        scrollListToPosition(epgListView, pos);
                    }
                    break;
                case TVEN_NEXT:
                    scrollListToPosition(epgListView, 0);
                    break;
                case TVEN_PREV:
                    scrollListToPosition(epgListView, epgAdapter.getCount() - 1);
                    break;
                case TVEN_NONE:
                    scrollListToPosition(epgListView, 0);
                    break;
            }
            currentProgramIndex = epgListView.getSelectedItemPosition();
        }
    }
    /**
     * 0 when no valid EPG row is selected.
     */
    public long getCurrentProgramStart() {
        return currentProgramIndex >= 0 && currentProgramIndex < epgAdapter.getCount() ? ((Segment) epgAdapter.getItem(currentProgramIndex)).getAdjustedStart() : 0;
    }
    public Segment getCurrentProgram() {
        return currentProgramIndex >= 0 && currentProgramIndex < epgAdapter.getCount() ? ((Segment) epgAdapter.getItem(currentProgramIndex)) : null;
    }
    /**
     * The column layout is recomputed only when the mode actually changes; otherwise only
     * focusability and adapter highlights are reapplied.
     */
    public void setListMode(ListMode mode) {
        boolean force = false;
        if (listMode != mode) {
            force = true;
            listMode = mode;
        }
        applyListMode(force);
    }
    public void refreshListFocus() {
        applyListMode(false);
    }
    /**
     * In every mode each column is half of listsLayout's width and margins slide them left or
     * right. With width 1600: categories mode places categories at 0, channels at 800 and EPG and
     * dates at 1600, off the right edge; channels and EPG modes shift categories to -800, channels
     * to 0 and EPG to 800; dates mode also opens a 500 px dates column at 1100 over the right part
     * of the EPG. Only the list of the mode stays focusable and requests focus.
     */
    public void applyListMode(boolean force){
        int lw, tw, epgW, listsLMargin;
        // Returns before the views exist, for example when setListMode is called before
        // onCreateView.
        if (channelsListView == null || epgListView == null) return;
        switch (listMode) {
            case TVL_CATEGORIES:
                // Widths and margins are only changed when forced, because the measured width is
                // needed and the LayoutTransition animates each change.
                if (force) {
                    tw = listsLayout.getMeasuredWidth();
                    lw = tw/2;
                    epgW = tw/2;
                    listsLMargin = tw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).setMargins(0 + (0*lw), 0, 0, 0);
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).setMargins(lw + (0*lw), 0, 0, 0);
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).width = epgW;
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).setMargins(listsLMargin, 0 , 0,0);
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).width = epgW/2;
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).setMargins(listsLMargin, 0 , 0,0);
                }
                categoriesListView.setFocusable(true);
                channelsListView.setFocusable(false);
                epgListView.setFocusable(false);
                datesListView.setFocusable(false);
                channelAdapter.setHasFocus(false);
                categoryAdapter.setSelected(true);
                dateAdapter.setSelected(false);
                categoriesListView.requestFocus();
                break;
            case TVL_CHANNELS:
                if (force) {
                    tw = listsLayout.getMeasuredWidth();
                    lw = tw/2;
                    epgW = tw/2;
                    listsLMargin = tw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).setMargins(-tw/2, 0, 0, 0);
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).setMargins(0 + (0*lw), 0, 0, 0);
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).width = epgW;
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).setMargins(lw, 0+ (0), 0,0);
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).width = epgW/2;
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).setMargins(listsLMargin, 0 , 0,0);
                }
                categoriesListView.setFocusable(false);
                channelsListView.setFocusable(true);
                epgListView.setFocusable(false);
                datesListView.setFocusable(false);
                epgAdapter.setSelected(false);
                channelAdapter.setHasFocus(true);
                dateAdapter.setSelected(false);
                channelsListView.requestFocus();
                break;
            case TVL_EPG:
                if (force) {
                    tw = listsLayout.getMeasuredWidth();
                    lw = tw/2;
                    epgW = tw/2;
                    listsLMargin = tw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).setMargins(-tw/2, 0, 0, 0);
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).setMargins(0 + (0*lw), 0, 0, 0);
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).width = epgW;
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).setMargins(lw, 0 , 0,0);
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).width = epgW/2;
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).setMargins(listsLMargin, 0 , 0,0);
                }
                categoriesListView.setFocusable(false);
                channelsListView.setFocusable(false);
                epgListView.setFocusable(true);
                datesListView.setFocusable(false);
                channelAdapter.setHasFocus(false);
                dateAdapter.setSelected(false);
                epgAdapter.setSelected(true);
                epgListView.requestFocus();
                break;
            case TVL_DATES:
                if (force) {
                    // The date rows are rebuilt for the current channel each time this column is
                    // opened.
                    buildDateItems();
                    dateAdapter.notifyDataSetChanged();

                    tw = listsLayout.getMeasuredWidth();
                    lw = tw/2;
                    epgW = tw/2;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)categoriesLayout.getLayoutParams()).setMargins(-tw/2, 0, 0, 0);
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).width = lw;
                    ((FrameLayout.LayoutParams)channelsLayout.getLayoutParams()).setMargins(0 + (0*lw), 0, 0, 0);
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).width = epgW;
                    ((FrameLayout.LayoutParams)epgLayout.getLayoutParams()).setMargins(lw, 0 , 0,0);
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).width = tw*5/16;
                    ((FrameLayout.LayoutParams)datesLayout.getLayoutParams()).setMargins(tw*11/16, 0 , 0,0);
                }
                categoriesListView.setFocusable(false);
                channelsListView.setFocusable(false);
                epgListView.setFocusable(false);
                datesListView.setFocusable(true);
                channelAdapter.setHasFocus(false);
                // The EPG highlight stays on while the dates list has the focus, so the chosen
                // program remains marked next to the dates.
                epgAdapter.setSelected(true);
                dateAdapter.setSelected(true);
                datesListView.requestFocus();
                break;
        }
    }
    /**
     * Takes a channel id despite the parameter name, as refreshChannelInfo passes
     * currentChannelId.
     */
    public void refreshChannelInfoAt(int pos) {
        if (channelNumberText != null) {
            MediaInfo mediaInfo = channelAdapter.findChannelById(pos);
            showChannelInfo(mediaInfo);
        }
    }
    /**
     * Splits seconds into hours, minutes and seconds, for example 3725 gives "01:02:05"; hours are
     * not wrapped at 24.
     */
    public String formatDuration(long val) {
        return String.format("%02d:%02d:%02d", val / 3600, (val / 60) % 60, val % 60);
    }
    /**
     * The info panel counts as visible only while the lists panel is hidden.
     */
    public boolean isInfoVisible() {
        return infoFrame.getVisibility() == View.VISIBLE && listsFrame.getVisibility() != View.VISIBLE;
    }
    public boolean isListsVisible() {
        return listsFrame.getVisibility() == View.VISIBLE;
    }
    public boolean isInfoPanelOpen() {
        return infoPanelOpen;
    }
    public boolean isFullscreenNormal() {
        return fullscreenState == FullscreenState.TVFS_NORMAL;
    }

    /**
     * The hidden lists are disabled and made unfocusable so they can't take the focus while
     * hidden; the icons are refreshed because isInfoVisible changes with this.
     */
    public void hideChannelOverlay() {
        if (infoFrame != null)
            infoFrame.setVisibility(View.INVISIBLE);
        if (listsFrame != null){
            categoriesListView.setFocusable(false);
            channelsListView.setFocusable(false);
            epgListView.setFocusable(false);
            categoriesListView.setEnabled(false);
            channelsListView.setEnabled(false);
            epgListView.setEnabled(false);
            listsFrame.setVisibility(View.INVISIBLE);
        }
        updatePlayPauseIcons();
        if(mainFrame!=null)
            mainFrame.invalidate();
    }
    /**
     * Before showing the panel, current-program data is requested for stale channel rows and the
     * info panel is refreshed, using the player position only when the shown channel is the one
     * playing.
     */
    public void showListsPanel(){
        fetchCurrentChannelsInfo();
        long ct = currentChannelId == playerState.playingChannel ? playerState.getCurrentPosition() : 0;
        refreshProgram(ct);
        channelAdapter.notifyDataSetChanged();
        epgAdapter.notifyDataSetChanged();
        if (infoFrame != null){
            // The info panel takes a weight of 0.3 beside the lists, less than the 0.4 used by
            // setInfoPanel when it is shown alone.
            LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            prms.weight = 0.3f;
            infoFrame.setLayoutParams(prms);
            infoFrame.setVisibility(View.VISIBLE);
        }

        if (listsFrame != null){
            // Column resize animation is off while the panel appears and is turned back on 200 ms
            // later at the end of this method, so the columns land in place without sliding.
            listsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            listsFrame.setVisibility(View.VISIBLE);
            categoriesListView.setEnabled(true);
            channelsListView.setEnabled(true);
            epgListView.setEnabled(true);
        }

        refreshListFocus();

        // A channel chosen through selectChannel makes the next EPG refill select the program
        // airing now, and the EPG for that channel and the selected date is requested.
        if (pendingChannelChange){
            pendingChannelChange = false;
            epgNavigation = EpgNavigation.TVEN_CHANGE_CHANNEL;
            programLoader.ensureLoaded(getCurrentChannelId(), getSelectedDate());
        }
        if(mainFrame!=null)
            mainFrame.invalidate();

        activity.handler.postDelayed(() -> listsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING), 200);
    }
    public void openInfoPanel() {
        setInfoPanel(false);
    }
    /**
     * The argument is stored as infoPanelOpen; the info panel is enlarged to weight 0.4 and the
     * lists are hidden and disabled.
     */
    public void setInfoPanel(boolean autoHide) {
        infoPanelOpen = autoHide;
        if (infoFrame != null){
            LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            prms.weight = 0.4f;
            infoFrame.setLayoutParams(prms);
            infoFrame.setVisibility(View.VISIBLE);
        }
        if (listsFrame != null){
            categoriesListView.setEnabled(false);
            channelsListView.setEnabled(false);
            epgListView.setEnabled(false);
            listsFrame.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Shows the seek offset with a sign, for example -90 gives "-00:01:30" and 0 gives
     * "+00:00:00".
     */
    public void showSeekTime(long stm) {
        if (isCategoriesReady()) {
            String str = (stm >= 0 ? "+" : "-") + formatDuration(Math.abs(stm));
            seekTimeText.setText(str);
        }
    }
    /**
     * Each check with an empty field uses up one attempt, down to 0, and the cancel button shows
     * what is left; it returns false once none remain. Any typed text resets the label and returns
     * true without changing the count.
     */
    public boolean checkPasswordEntry() {
        if (passwordEdit.getText().toString().isEmpty()) {
            if (passwordAttempts > 0)
                passwordAttempts--;
            setCancelButtonText(Integer.toString(passwordAttempts));
            return passwordAttempts > 0;
        } else {
            setCancelButtonText("");
        }
        return true;
    }
    /**
     * Index 0 to 4 map to the down, left, top and right buttons and the pause button; other
     * indexes do nothing.
     */
    public void animateOscButton(int index) {
        ImageButton button = null;
        switch (index) {
            case 4:
                button = getView().findViewById(R.id.pauseButton);
                break;
            case 3:
                button = getView().findViewById(R.id.oscRight);
                break;
            case 2:
                button = getView().findViewById(R.id.oscTop);
                break;
            case 1:
                button = getView().findViewById(R.id.oscLeft);
                break;
            case 0:
                button = getView().findViewById(R.id.oscDown);
                break;
        }
        if (button != null) {
            Animation clickAnim = AnimationUtils.loadAnimation(activity, R.anim.iptv_button_click);
            button.startAnimation(clickAnim);
        }
    }

    /**
     * Each state makes its overlay visible and hides the others; nothing happens until the views
     * exist.
     */
    public void applyFullscreenState() {
        if (isCategoriesReady()) {
            switch (fullscreenState) {
                case TVFS_ONSCREEN_CONTROLS:
                    updatePlayPauseIcons();
                    passwordLayout.setVisibility(View.GONE);
                    seekFrame.setVisibility(View.GONE);
                    channelNumFrame.setVisibility(View.GONE);
                    onscreenControlsLayout.setVisibility(View.VISIBLE);
                    break;
                case TVFS_PASSWORD:
                    channelNumFrame.setVisibility(View.GONE);
                    seekFrame.setVisibility(View.GONE);
                    onscreenControlsLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    passwordLayout.requestFocus();
                    // The count is set before checkPasswordEntry and before the field is cleared,
                    // so an empty field lowers it to 20 at once and the button shows "(20)", while
                    // leftover text keeps 21 with the plain label.
                    passwordAttempts = 21;
                    checkPasswordEntry();
                    passwordEdit.setText("");
                    passwordEdit.requestFocus();
                    // The field is asked for the focus again 200 ms later through the activity's
                    // handler.
                    activity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            passwordEdit.requestFocus();
                        }
                    }, 200);
                    break;
                case TVFS_NORMAL:
                    channelNumFrame.setVisibility(View.GONE);
                    seekFrame.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    onscreenControlsLayout.setVisibility(View.GONE);
                    break;
                case TVFS_CHANNEL_NUM:
                    passwordLayout.setVisibility(View.GONE);
                    seekFrame.setVisibility(View.GONE);
                    onscreenControlsLayout.setVisibility(View.GONE);
                    channelNumFrame.setVisibility(View.VISIBLE);
                    break;
                case TVFS_SEEK:
                    channelNumFrame.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    onscreenControlsLayout.setVisibility(View.GONE);
                    seekFrame.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
    /**
     * Only a change of state reapplies the overlays, so setting the same state twice doesn't reset
     * the password count.
     */
    public void setFullscreenState(FullscreenState flfs) {
        if (fullscreenState != flfs) {
            fullscreenState = flfs;
            applyFullscreenState();
        }
    }
    /**
     * playerState.forceRefresh picks the play icon, otherwise the pause icon; the info icon
     * follows isInfoVisible.
     */
    public void updatePlayPauseIcons() {
        if (pauseButton != null) {
            pauseButton.setImageResource(playerState.forceRefresh ? R.drawable.cplay : R.drawable.cpause);
            infoButton.setImageResource(isInfoVisible() ? R.drawable.cinfo_on : R.drawable.cinfo_off);
        }
    }
    /**
     * The pause overlay follows the same playerState.forceRefresh flag as the play and pause icon.
     */
    public void updatePauseOverlay() {
        if (isCategoriesReady())
            pauseLayout.setVisibility(playerState.forceRefresh ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Needs a laid-out channels list with rows; after scrolling, currentChannelId is read back
     * from the list's selected item.
     */
    public void scrollToCurrentChannel() {
        if (channelsListView != null && channelAdapter.getCount() > 0 && channelsListView.getHeight() > 0) {
            int chpos = channelAdapter.getChannelPosition(currentChannelId);
            scrollListToPosition(channelsListView, chpos);
            updateCurrentChannel();
        }
    }
    /**
     * Selects the row and places its top so its middle sits a little above the list centre. For
     * example a 700 px list with 70 px rows gives vstp 35 and a top offset of 350 - 35 - 7 = 308.
     * An unlaid list borrows the channels list height, and with no rows a row of one twentieth of
     * that height is assumed.
     */
    public void scrollListToPosition(ListView list, int pos) {
        int viewHeight = list.getHeight();
        if (viewHeight == 0) {
            viewHeight = channelsListView.getHeight();
        }
        int vstp;
        if (list.getSelectedView() != null) {
            vstp = list.getSelectedView().getHeight() / 2;
        } else if (list.getChildAt(0) == null) {
            vstp = viewHeight / 20;
        } else {
            vstp = list.getChildAt(0).getHeight() / 2;
        }
        list.setSelectionFromTop(pos, viewHeight / 2 - vstp - vstp / 5);
    }
    /**
     * Jumps only when the selected channel lies in a different group from the highlighted
     * category, whose getTotal is the group id. It selects the row after the group header, that is
     * the group's first channel, and scrolls the header to the top.
     */
    public void scrollChannelsToCategory() {
        if (categoriesListView != null) {
            MediaCollection mc = (MediaCollection) categoriesListView.getSelectedItem();
            if (mc != null && channelAdapter.getGroupIdBefore(channelsListView.getSelectedItemPosition()) != mc.getTotal()) {
                int groupPos = channelAdapter.getGroupPosition(mc.getTotal());
                channelsListView.setSelection(groupPos + 1);
                setCurrentChannel(-1);
                channelsListView.invalidateViews();
                channelsListView.smoothScrollToPositionFromTop(groupPos, 0);
            }
        }
    }
    /**
     * Moves the category selection to the group of the selected channel, with the category
     * selection listener detached during the scroll and attached again after it.
     */
    public void syncCategorySelection() {
        if (channelsListView != null) {
            int cat_id = channelAdapter.getGroupIdBefore(channelsListView.getSelectedItemPosition());
            int pos = categoryAdapter.positionOfId(cat_id);
            categoriesListView.setOnItemSelectedListener(null);
            scrollListToPosition(categoriesListView, pos);
            categoriesListView.setOnItemSelectedListener(activity.groupSelectListener);
        }
    }
    /**
     * Collects the distinct ids of channel rows whose stored program end is at or before now,
     * which includes rows never filled, and requests their current programs in one task. For
     * example ids 12, 15 and 40 are sent as "12, 15, 40" under the key cids.
     */
    public void fetchCurrentChannelsInfo() {
        ArrayList<Integer> cids = new ArrayList<>();
        synchronized (channelAdapter) {
        long cts = AppUtils.currentTimeSeconds();
            for (int i = 0; i < channelAdapter.getCount(); i++) {
                if (channelAdapter.getItemViewType(i) == 1) {
                    MediaInfo mi = (MediaInfo) channelAdapter.getItem(i);
                    if (mi != null && mi.getLength() <= cts) {
                        int chanID = mi.getFrameRate() & 0xffffff;
                        if (cids.indexOf(chanID) < 0) {
                            cids.add(chanID);
                        }
                    }
                }
            }
        }
        if (cids.size() > 0) {
            HashMap<String, String> params = new HashMap<>();
            StringBuilder chids = new StringBuilder();
            for (int i = 0; i < cids.size(); i++) {
                chids.append(cids.get(i));
                if (i != cids.size() - 1)
                    chids.append(", ");
            }
            params.put("cids", chids.toString());
            EpgCurrentTask epgc = new EpgCurrentTask(activity, new ChannelInfoCallback(activity, this), params);
            epgc.start();
        } else if(isListsVisible())
            channelAdapter.notifyDataSetChanged();
    }
    /**
     * The chosen day becomes the start of the day holding progTime, and TVEN_PAGE_CHANGE makes the
     * EPG refill select the program airing now, or the middle row.
     */
    public void setProgramTime(long progTime) {
        selectedDate = AppUtils.dayStartSecondsOf(progTime);
        epgNavigation = EpgNavigation.TVEN_PAGE_CHANGE;
        updateDateLabel();
    }
    public void hideSearchImage() {
        epgSearchImage.setVisibility(View.INVISIBLE);
    }
    /**
     * The pending flag makes the next showListsPanel load the EPG for this channel.
     */
    public void selectChannel(int chanID) {
        currentChannelId = chanID;
        pendingChannelChange = true;
        scrollToCurrentChannel();
    }
    public void setChannelNumberText(int chnum) {
        channelNumText.setText(Integer.toString(chnum));
    }
    public void showSearchImage() {
        epgSearchImage.setVisibility(View.VISIBLE);
    }
    /**
     * The channel number comes from getChannels, the name from getLanguage and the logo from
     * getFormat, passed as the image source to Universal Image Loader with the app's shared
     * options and listener.
     */
    public void showChannelInfo(MediaInfo mediaInfo) {
        if (channelNumberText != null) {
            if (mediaInfo != null) {
                channelNumberText.setText(Integer.toString(mediaInfo.getChannels()));
                channelNameText.setText(mediaInfo.getLanguage());
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mediaInfo.getFormat(), channelImage, AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
            } else {
                channelNumberText.setText("");
                channelNameText.setText("");
                channelImage.setImageResource(0);
            }
        }
    }
    /**
     * An empty text leaves the plain cancel label; otherwise the text is appended, for example
     * "Cancel (20)" if the label reads Cancel.
     */
    public void setCancelButtonText(String text) {
        if (text.isEmpty())
            cancelButton.setText(getString(R.string.strCancelButton));
        else
            cancelButton.setText(getString(R.string.strCancelButton) + " (" + text + ")");
    }
    /**
     * A non-empty entry is stored as the app token and true is returned; an empty entry keeps the
     * focus in the field and returns false.
     */
    public boolean submitPassword() {
        if (!passwordEdit.getText().toString().isEmpty()) {
            AppConfig.getInstance().setToken(passwordEdit.getText().toString());
            return true;
        } else
            passwordEdit.requestFocus();
        return false;
    }
    /**
     * Remaining empty-entry attempts in the password overlay, reset to 21 each time that overlay
     * is applied.
     */
    private int passwordAttempts = 0;
    /**
     * When the fragment is shown again the column layout is forced, because the measured width may
     * have changed while it was hidden, and the pause overlay, focus, channel scroll and date
     * label are brought up to date.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden){
            applyListMode(true);
            updatePauseOverlay();
            refreshListFocus();
            scrollToCurrentChannel();
            updateDateLabel();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, connects every list to its adapter and to the activity's listeners, and
     * caches all the views the other methods use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.iptv_stb_tv_fragment, container, false);


        mainFrame = res.findViewById(R.id.tvMainFrame);

        categoriesListView = res.findViewById(R.id.tvCategoriesListView);
        categoriesListView.setAdapter(categoryAdapter);
        categoriesListView.setItemsCanFocus(true);
        categoriesListView.setOnItemClickListener(activity.groupClickListener);
        categoriesListView.setOnItemSelectedListener(activity.groupSelectListener);
        // Scrollbars stay visible instead of fading, as on the other three lists.
        categoriesListView.setScrollbarFadingEnabled(false);
        // SCROLLBARS_INSIDE_INSET: the scroll bar takes space inside the
        // list's padding.
        categoriesListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

        channelsListView = res.findViewById(R.id.tvChannelsListView);
        channelsListView.setAdapter(activity.getChannelAdapter());
        channelsListView.setItemsCanFocus(true);
        channelsListView.setScrollbarFadingEnabled(false);
        channelsListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        channelsListView.setOnItemClickListener(activity.channelClickListener);
        channelsListView.setOnItemSelectedListener(activity.channelSelectListener);

        epgListView = res.findViewById(R.id.tvEPGListView);
        epgListView.setAdapter(epgAdapter);
        epgListView.setItemsCanFocus(true);
        epgListView.setOnItemClickListener(activity.itemClickListener);
        epgListView.setOnItemSelectedListener(activity.programSelectListener);
        epgListView.setScrollbarFadingEnabled(false);
        epgListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

        datesListView = res.findViewById(R.id.tvDatesListView);
        datesListView.setAdapter(dateAdapter);
        datesListView.setItemsCanFocus(true);
        datesListView.setOnItemClickListener(activity.epgClickListener);
        datesListView.setOnItemSelectedListener(activity.epgSelectListener);
        datesListView.setScrollbarFadingEnabled(false);
        datesListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        epgDateText = res.findViewById(R.id.tvEPGDate);



        listsFrame = res.findViewById(R.id.tvListsFrame);
        listsLayout = res.findViewById(R.id.tvListsLayout);
        infoFrame = res.findViewById(R.id.tvInfoFrame);

        // Only CHANGING is kept, so width and margin changes of the columns animate while views
        // appearing or disappearing do not.
        LayoutTransition layloutTransaction = listsLayout.getLayoutTransition();
        layloutTransaction.enableTransitionType(LayoutTransition.CHANGING);
        layloutTransaction.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layloutTransaction.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layloutTransaction.disableTransitionType(LayoutTransition.APPEARING);
        layloutTransaction.disableTransitionType(LayoutTransition.DISAPPEARING);

        channelsLayout = res.findViewById(R.id.tvChannelsLayout);
        categoriesLayout = res.findViewById(R.id.tvCategoriesLayout);
        epgLayout = res.findViewById(R.id.tvEPGLayout);
        datesLayout = res.findViewById(R.id.tvDatesLayout);
        channelNumberText = res.findViewById(R.id.tviChannelNumber);
        channelImage = res.findViewById(R.id.tviChannelImage);
        channelNameText = res.findViewById(R.id.tviChannelName);
        localTimeText = res.findViewById(R.id.tviLocalTime);
        programDescText = res.findViewById(R.id.tviProgDescription);
        programTimeText = res.findViewById(R.id.tviProgTime);
        programPosPercText = res.findViewById(R.id.tviProgPosPerc);
        programPosTimeText = res.findViewById(R.id.tviProgPosTime);
        programProgressBar = res.findViewById(R.id.tviProgPos);

        seekFrame = res.findViewById(R.id.seekFrame);
        channelNumFrame = res.findViewById(R.id.channelNumFrame);
        pauseLayout = res.findViewById(R.id.pauseLayout);
        passwordLayout = res.findViewById(R.id.passwordLayout);
        onscreenControlsLayout = res.findViewById(R.id.onscreenControlsFrame);
        seekTimeText = res.findViewById(R.id.seekTimeText);

        channelNumText = res.findViewById(R.id.channelNumText);

        passwordEdit = res.findViewById(R.id.passwordEdit);
        cancelButton = res.findViewById(R.id.pwdCancelButton);

        pauseButton = res.findViewById(R.id.pauseButton);
        infoButton = res.findViewById(R.id.oscRight);
        epgSearchImage = res.findViewById(R.id.tvEPGSearchImage);
        // Applies the initial fullscreen state so only that state's overlay is visible on first
        // display.
        applyFullscreenState();

        // Any change of the root bounds recomputes the column widths from the new measured width.
        res.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (oldLeft != left || oldBottom != bottom || oldRight != right || oldTop != top)
                applyListMode(true);
        });
        return res;
    }


    /**
     * A selectedDate of 0 counts as unset, so updateDateLabel resets it to today, and
     * TVEN_CHANGE_CHANNEL makes the next EPG refill select the program airing now or the top row.
     */
    public void onChannelChanged() {
        selectedDate = 0;
        epgNavigation = EpgNavigation.TVEN_CHANGE_CHANNEL;
        updateDateLabel();
    }

    public void clearInfoPanelOpen() {
        infoPanelOpen = false;
    }

    // Redraws the EPG rows so the highlight of the program airing now follows the clock.
    public void refreshEpg() {
        epgAdapter.notifyDataSetChanged();
    }

    // The password state lasts while its panel (field or buttons) holds the focus.
    public boolean hasPasswordFocus() {
        return passwordLayout.hasFocus();
    }

    // The typed code is dropped and the focus goes back to the lists.
    public void cancelPassword() {
        passwordEdit.setText("");
        refreshListFocus();
    }

    // Page down moves the EPG list's selection, so the list must hold the focus first.
    public void onEpgPageDown() {
        refreshListFocus();
    }

}
