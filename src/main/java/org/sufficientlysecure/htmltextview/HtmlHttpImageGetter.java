// Stand-in for html-textview's HtmlHttpImageGetter (the library is not served), written from this app's calls.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Image getter for HtmlTextView that loads http images in the background. Each image starts
 * empty and is shown once loaded, after which the text is laid out again.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {
    private final TextView container;

    public HtmlHttpImageGetter(TextView textView) {
        this.container = textView;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable drawable = new UrlDrawable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(source).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) return;
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            drawable.setImage(new BitmapDrawable(container.getResources(), bitmap));
                            container.setText(container.getText());
                        }
                    });
                } catch (Exception e) {
                    // the image stays empty
                }
            }
        }).start();
        return drawable;
    }

    private static class UrlDrawable extends Drawable {
        private Drawable image;

        void setImage(Drawable image) {
            this.image = image;
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            setBounds(image.getBounds());
        }

        @Override
        public void draw(Canvas canvas) {
            if (image != null) image.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
