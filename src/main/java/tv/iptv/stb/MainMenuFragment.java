/*
 * Shows a carousel of three icons (video, TV, settings) and writes the label of the selected icon
 * into a text view. The constructor builds the page listener and stores the host; onCreateView
 * inflates the layout, fills the carousel and attaches that listener. getSelectedIndex returns the
 * carousel's current position.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import in.goodiebag.carouselpicker.CarouselPicker;

import app.iptv.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint flags fragments with constructor arguments; this one receives its host through the
 * constructor.
 */
@SuppressLint("ValidFragment")
public class MainMenuFragment extends Fragment {
    iptvTVSTB host;
    ViewPager.OnPageChangeListener pageListener;
    CarouselPicker carousel;
    TextView statusText;

    public MainMenuFragment(iptvTVSTB host) {
        AppConfig.getInstance().getSettings();

        // The listener reads the host captured from the constructor argument, so it does not
        // depend on the field assigned at the end of the constructor.
        this.pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int i) {
                String text = "";

                // Page index to label: 0 VOD, 1 TV, 2 Settings, matching the item order in onCreateView. Any
                // other index leaves the text empty.
                switch(i) {
                    case 2: {
                        text = host.getString(ott.iptv_gen2.stb.R.string.strSettingsButton);
                    }; break;

                    case 1: {
                        text = host.getString(ott.iptv_gen2.stb.R.string.strTVButton);
                    }; break;

                    case 0:
                        text = host.getString(ott.iptv_gen2.stb.R.string.strVODButton);
                    break;

                }

                // statusText is only set in onCreateView, so a page change before the view exists would hit
                // null.
                statusText.setText(text);
            }
        };

        // Assigned after the listener is built; onCreateView later uses this field as the
        // adapter's context.
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ott.iptv_gen2.stb.R.layout.iptv_stb_main_fragment, container, false);

        this.statusText = (TextView) view.findViewById(ott.iptv_gen2.stb.R.id.mainButtonText);
        this.carousel = (CarouselPicker) view.findViewById(ott.iptv_gen2.stb.R.id.mainButtonsCarousel);

        // Adding, removing or reordering items changes the indices that onPageSelected maps to
        // labels.
        List<CarouselPicker.PickerItem> items = new ArrayList<>();
        items.add(new CarouselPicker.DrawableItem(ott.iptv_gen2.stb.R.drawable.video));
        items.add(new CarouselPicker.DrawableItem(ott.iptv_gen2.stb.R.drawable.tv));
        items.add(new CarouselPicker.DrawableItem(ott.iptv_gen2.stb.R.drawable.settings));

        CarouselPicker.CarouselViewAdapter adapter = new CarouselPicker.CarouselViewAdapter(this.host, items, ott.iptv_gen2.stb.R.layout.iptv_stb_main_buttons);
        this.carousel.setAdapter(adapter);

        // Attached before setCurrentItem, so any selection event from moving to item 1 reaches the
        // listener and sets the status text.
        this.carousel.setOnPageChangeListener(this.pageListener);
        // Starts on the TV icon, index 1.
        this.carousel.setCurrentItem(1);

        return view;
    }

    /**
     * Hiding or showing the fragment changes nothing here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    public int getSelectedIndex() {
        // Throws before onCreateView has run, because carousel is still null.
        return carousel.getCurrentItem();
    }
}
