// Stand-in for CarouselPicker (goodiebag): a ViewPager whose pages are the given drawables, each shown in an inflated item layout.
package in.goodiebag.carouselpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A plain ViewPager here; the library also sets a page transformer and its own sizing so that
 * neighbouring items show.
 */
public class CarouselPicker extends ViewPager {

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface PickerItem {
        int getDrawable();
    }

    public static class DrawableItem implements PickerItem {
        private final int drawable;

        public DrawableItem(int drawable) {
            this.drawable = drawable;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }
    }

    public static class CarouselViewAdapter extends PagerAdapter {
        private final Context context;
        private final List<PickerItem> items;
        private final int layout;

        public CarouselViewAdapter(Context context, List<PickerItem> items, int layout) {
            this.context = context;
            this.items = items;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(context).inflate(layout, container, false);
            ImageView iv = findImage(v);
            if (iv != null)
                iv.setImageResource(items.get(position).getDrawable());
            container.addView(v);
            return v;
        }

        /**
         * The first ImageView found depth first takes the image, where the library looks it up by
         * id.
         */
        private static ImageView findImage(View v) {
            if (v instanceof ImageView)
                return (ImageView) v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    ImageView iv = findImage(((ViewGroup) v).getChildAt(i));
                    if (iv != null)
                        return iv;
                }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
