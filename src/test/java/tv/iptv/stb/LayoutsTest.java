package tv.iptv.stb;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.daimajia.numberprogressbar.NumberProgressBar;

import devlight.io.library.ntb.NavigationTabBar;
import in.goodiebag.carouselpicker.CarouselPicker;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ott.iptv_gen2.stb.R;

import static org.junit.Assert.assertTrue;

/** Each layout inflates and holds every view its class looks up, as the type the code casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final Object[][] LAYOUTS = {
        {R.layout.iptv_stb_activity, R.id.mainFrame, FrameLayout.class, R.id.dimLayout, FrameLayout.class,
            R.id.tvSleep, TextView.class, R.id.fragmentsLayout, FrameLayout.class},
        {R.layout.iptv_stb_main_fragment, R.id.mainButtonText, TextView.class, R.id.mainButtonsCarousel, CarouselPicker.class,
            R.id.tbLayout, RelativeLayout.class, R.id.tbDate, TextView.class, R.id.tbTime, TextView.class,
            R.id.tbTemp, TextView.class, R.id.tbWeatherImage, ImageView.class},
        {R.layout.iptv_stb_main_buttons, R.id.iv, ImageView.class},
        {R.layout.iptv_stb_login_fragment, R.id.loginEdit, EditText.class, R.id.passwordEdit, EditText.class,
            R.id.loginErrorMessage, TextView.class},
        {R.layout.iptv_stb_tv_fragment, R.id.tvMainFrame, FrameLayout.class, R.id.tvCategoriesListView, ListView.class,
            R.id.tvChannelsListView, ListView.class, R.id.tvEPGListView, ListView.class, R.id.tvDatesListView, ListView.class,
            R.id.tvEPGDate, TextView.class, R.id.tvListsFrame, FrameLayout.class, R.id.tvListsLayout, FrameLayout.class,
            R.id.tvInfoFrame, LinearLayout.class, R.id.tvChannelsLayout, FrameLayout.class, R.id.tvCategoriesLayout, FrameLayout.class,
            R.id.tvEPGLayout, FrameLayout.class, R.id.tvDatesLayout, FrameLayout.class, R.id.tviChannelNumber, TextView.class,
            R.id.tviChannelImage, ImageView.class, R.id.tviChannelName, TextView.class, R.id.tviLocalTime, TextView.class,
            R.id.tviProgDescription, TextView.class, R.id.tviProgTime, TextView.class, R.id.tviProgPosPerc, TextView.class,
            R.id.tviProgPosTime, TextView.class, R.id.tviProgPos, NumberProgressBar.class, R.id.seekFrame, LinearLayout.class,
            R.id.channelNumFrame, LinearLayout.class, R.id.pauseLayout, RelativeLayout.class, R.id.passwordLayout, RelativeLayout.class,
            R.id.onscreenControlsFrame, RelativeLayout.class, R.id.seekTimeText, TextView.class, R.id.channelNumText, TextView.class,
            R.id.passwordEdit, EditText.class, R.id.pwdCancelButton, Button.class, R.id.pauseButton, ImageButton.class,
            R.id.oscRight, ImageButton.class, R.id.oscTop, ImageButton.class, R.id.oscLeft, ImageButton.class,
            R.id.oscDown, ImageButton.class, R.id.tvEPGSearchImage, ImageView.class},
        {R.layout.iptv_stb_vod_fragment, R.id.vodSelectLayout, FrameLayout.class, R.id.vodVideoLayout, LinearLayout.class,
            R.id.vodSelectCaption, TextView.class, R.id.vodFoldersLayout, FrameLayout.class, R.id.vodFoldersView, GridView.class,
            R.id.vodInfoFrame, FrameLayout.class, R.id.vodiName, TextView.class, R.id.vodiImage, ImageView.class,
            R.id.vodiLocalTime, TextView.class, R.id.vodiDescription, TextView.class, R.id.vodiTime, TextView.class,
            R.id.vodiPosPerc, TextView.class, R.id.vodiPos, NumberProgressBar.class, R.id.pauseLayout, RelativeLayout.class,
            R.id.seekFrame, LinearLayout.class, R.id.seekTimeText, TextView.class, R.id.vodListDetailsText, TextView.class,
            R.id.vodListDetailsImage, ImageView.class, R.id.vodListView, GridView.class, R.id.vodListLayout, FrameLayout.class,
            R.id.vodVideoDetailCaption, TextView.class, R.id.vodVideoDetailCaptionOriginal, TextView.class,
            R.id.vodVideoDetailImage, ImageView.class, R.id.vodVideoDetailIMDBCaption, TextView.class,
            R.id.vodVideoDetailIMDB, TextView.class, R.id.vodVideoDetailKinopoiskCaption, TextView.class,
            R.id.vodVideoDetailKinopoisk, TextView.class, R.id.vodVideoDetailSelectButton, Button.class,
            R.id.vodVideoDetailCategories, TextView.class, R.id.vodVideoDetailYear, TextView.class,
            R.id.vodVideoDetailDescription, TextView.class, R.id.vodVideoDetailFavButton, Button.class,
            R.id.vodVideoDetailLength, TextView.class, R.id.vodVideoDetailLayout, RelativeLayout.class,
            R.id.vodVideosListLayout, FrameLayout.class, R.id.vodVideosList, ListView.class,
            R.id.onscreenControlsFrame, RelativeLayout.class, R.id.pauseButton, ImageButton.class, R.id.infoButton, ImageButton.class,
            R.id.vodGenresLayout, FrameLayout.class, R.id.vodGenresListView, ListView.class, R.id.vodSearchLayout, FrameLayout.class,
            R.id.vodSearchEdit, EditText.class, R.id.vodSearchButton, ImageButton.class, R.id.vodKeyboard, stbKeyboardView.class,
            R.id.vodLoading, TextView.class, R.id.tbLayout, RelativeLayout.class},
        {R.layout.iptv_stb_settings_fragment, R.id.settingsNavigation, NavigationTabBar.class, R.id.settingsPager, ViewPager.class},
        {R.layout.iptv_stb_s_account, R.id.stAServer, Spinner.class, R.id.stBufferingTime, Spinner.class, R.id.stBitrate, Spinner.class,
            R.id.ltBitrate, View.class, R.id.stATimeshift, Spinner.class, R.id.stURL, Spinner.class,
            R.id.lbAccountChange, TextView.class, R.id.btAccountChange, Button.class, R.id.btParentalCodeChange, Button.class},
        {R.layout.iptv_stb_s_player, R.id.stPlayer, Spinner.class, R.id.laPlayerZoom, RelativeLayout.class,
            R.id.laPlayerAnamorphic, RelativeLayout.class, R.id.laPlayerDownmix, RelativeLayout.class, R.id.laPlayerAGC, RelativeLayout.class,
            R.id.laPlayerAC3, RelativeLayout.class, R.id.tgPlayerZoom, ToggleButton.class, R.id.tgPlayerA, ToggleButton.class,
            R.id.tgPlayerDownmix, ToggleButton.class, R.id.tgPlayerAGC, ToggleButton.class, R.id.tgPlayerAC3, ToggleButton.class},
        {R.layout.iptv_stb_s_ui, R.id.stLang, Spinner.class, R.id.stDensity, Spinner.class, R.id.stSleepTimeout, Spinner.class,
            R.id.stWeatherUnits, Spinner.class},
        {R.layout.iptv_stb_s_rc, R.id.stRC, Spinner.class, R.id.tgRCNum, ToggleButton.class, R.id.tgRCLongOkOSC, ToggleButton.class,
            R.id.tgRCOkInfo, ToggleButton.class, R.id.tgRCLongBackDel, ToggleButton.class},
        {R.layout.iptv_stb_s_other, R.id.btSpeedtest, Button.class},
        {R.layout.iptv_stb_s_update, R.id.lbUpdate, TextView.class, R.id.ltUpdate, RelativeLayout.class, R.id.btUpdate, Button.class,
            R.id.laAutoUpdate, RelativeLayout.class, R.id.tgAutoUpdate, ToggleButton.class},
        {R.layout.iptv_stb_parental_code, R.id.edOldCode, EditText.class, R.id.edNewCode, EditText.class, R.id.edCNewCode, EditText.class,
            R.id.btnOKButton, Button.class, R.id.btnCancelButton, Button.class},
        {R.layout.iptv_stb_message, R.id.lbTitle, TextView.class, R.id.lbBody, HtmlTextView.class, R.id.btnOKButton, Button.class},
        {R.layout.iptv_progress_dialog, R.id.progress, ProgressBar.class, R.id.message, TextView.class},
        {R.layout.activity_update},
        {R.layout.iptv_stb_tv_list_item, R.id.tvItemLayout, FrameLayout.class, R.id.tvChannelNumber, TextView.class,
            R.id.tvChannelName, TextView.class, R.id.tvImage, ImageView.class, R.id.tvRec, View.class,
            R.id.tvChannelProgramm, TextView.class, R.id.tvChannelSS, TextView.class, R.id.tvChannelPos, NumberProgressBar.class,
            R.id.tvChannelProgressLayout, LinearLayout.class, R.id.tvChannelEPG, LinearLayout.class},
        {R.layout.iptv_stb_tv_group_item, R.id.tvGroupName, TextView.class},
        {R.layout.iptv_stb_tv_cat_item, R.id.tvcLayout, LinearLayout.class, R.id.tvcName, TextView.class, R.id.tvcImage, ImageView.class},
        {R.layout.iptv_stb_tv_date_item, R.id.tvcLayout, LinearLayout.class, R.id.tvLine1, TextView.class, R.id.tvLine2, TextView.class,
            R.id.dateRec, View.class},
        {R.layout.iptv_stb_epg_item, R.id.epgItemLayout, FrameLayout.class, R.id.epgRec, View.class, R.id.epgTime, TextView.class,
            R.id.epgName, TextView.class},
        {R.layout.iptv_stb_vod_grid_item, R.id.vodItemName, TextView.class, R.id.vodItemImage, ImageView.class},
        {R.layout.iptv_stb_vod_video_item, R.id.vodItemImage, ImageView.class},
        {R.layout.iptv_stb_vod_video_list_item, R.id.vodTypeImage, ImageView.class, R.id.vodName, TextView.class},
        {R.layout.iptv_stb_vod_genres_item, R.id.vodGenresName, TextView.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsItsClassLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (Object[] row : LAYOUTS) {
            View root = inflater.inflate((Integer) row[0], new FrameLayout(inflater.getContext()), false);
            for (int i = 1; i < row.length; i += 2) {
                View v = root.findViewById((Integer) row[i]);
                String what = root.getResources().getResourceEntryName((Integer) row[0]) + "/"
                        + root.getResources().getResourceEntryName((Integer) row[i]);
                assertTrue(what + " is " + v, ((Class<?>) row[i + 1]).isInstance(v));
            }
        }
    }
}
