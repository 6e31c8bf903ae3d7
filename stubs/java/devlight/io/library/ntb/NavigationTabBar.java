// Stand-in for NavigationTabBar (devlight): a plain tab row (icon + title per model) bound to an androidx ViewPager.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View implements ViewPager.OnPageChangeListener {

    public static class Model {
        final Drawable icon;
        final int color;
        String title = "";

        Model(Builder b) {
            icon = b.icon;
            color = b.color;
            title = b.title;
        }

        public static class Builder {
            final Drawable icon;
            final int color;
            String title = "";

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final List<Model> models = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int index;

    /**
     * The layout's ntb_ attributes are ignored here, unlike the library, which reads them for
     * colours, sizes and behaviour.
     */
    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setModels(List<Model> models) {
        this.models.clear();
        this.models.addAll(models);
        invalidate();
    }

    /**
     * A null pager throws here, while the library leaves pager mode; a pager without an adapter is
     * accepted here, where the library throws.
     */
    public void setViewPager(ViewPager pager, int index) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(index);
        onPageSelected(index);
    }

    private void select(int i) {
        if (pager != null && i >= 0 && i < models.size())
            pager.setCurrentItem(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index > 0) {
            select(index - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && index < models.size() - 1) {
            select(index + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !models.isEmpty() && getWidth() > 0)
            select((int) (event.getX() * models.size() / getWidth()));
        return true;
    }

    /**
     * A plain coloured block and the title text mark the selection, with none of the library's
     * animation, badges or icon tinting.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int n = models.size();
        if (n == 0)
            return;
        int w = getWidth() / n, h = getHeight();
        paint.setTextSize(h / 4f);
        for (int i = 0; i < n; i++) {
            Model m = models.get(i);
            if (i == index) {
                paint.setColor(m.color);
                canvas.drawRect(i * w, 0, (i + 1) * w, h, paint);
            }
            int side = h / 2;
            if (m.icon != null) {
                m.icon.setBounds(i * w + (w - side) / 2, h / 12, i * w + (w + side) / 2, h / 12 + side);
                m.icon.draw(canvas);
            }
            paint.setColor(i == index && hasFocus() ? Color.YELLOW : Color.WHITE);
            canvas.drawText(m.title, i * w + w / 2f, h - h / 8f, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
