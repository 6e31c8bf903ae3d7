/*
 * Draws a label such as "3." in the leading margin of a text range. drawLeadingMargin paints it
 * once, on the span's starting line, and getLeadingMargin sets the margin width for every line.
 * Parceling writes only number, not the label.
 */
package org.sufficientlysecure.htmltextview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class OrderedListSpan implements LeadingMarginSpan, ParcelableSpan {

    /**
     * Written to the parcel and added to the fixed 20 in getLeadingMargin.
     */
    private final int number;
    private final String label;

    public OrderedListSpan(int number, int displayNumber) {
        this.number = number;
        // Display number 3 gives the label "3.".
        this.label = Integer.toString(displayNumber).concat(".");
    }

    public int getSpanTypeIdInternal() {
        return 8;
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        dest.writeInt(this.number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implementation of
     * {@link LeadingMarginSpan#drawLeadingMargin(Canvas, Paint, int, int, int, int, int, CharSequence, int, int, boolean, Layout)}
     */
    @Override
    public void drawLeadingMargin(final Canvas canvas, final Paint paint, final int x, final int dir, final int top, final int baseline, final int bottom, final CharSequence text, final int start, final int end, final boolean first, final Layout layout) {

        // A span covers every line of its range, so drawing only on the line where it starts keeps
        // wrapped lines free of a repeated label.
        if (((Spanned) text).getSpanStart(this) != start) {
            return;
        }

        // The paint is shared with the rest of the layout, so its style is saved here and put back
        // after drawing.
        final Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);

        if (canvas.isHardwareAccelerated()) {
            canvas.save();
            canvas.drawText(label, x + dir, baseline, paint);
            canvas.restore();
        } else {
            canvas.drawText(label, x + dir, baseline, paint);
        }

        paint.setStyle(style);
    }

    /**
     * Implementation of
     * {@link LeadingMarginSpan#getLeadingMargin(boolean)}
     */
    @Override
    public int getLeadingMargin(final boolean first) {
        // Example: number 3 gives a 23 pixel margin on every line of the range, first or not.
        return 20 + number;
    }

    @Override
    public int getSpanTypeId() {
        return getSpanTypeIdInternal();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcelInternal(dest, flags);
    }

}
