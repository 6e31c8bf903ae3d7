/*
 * Keeps a TextView measurable when measuring its spanned text throws IndexOutOfBoundsException.
 * onMeasure tries the normal measure first; on that exception the text is copied into a
 * SpannableStringBuilder and fitSpans pads spans with spaces, one span at a time, until a measure
 * succeeds. removeSpaces then tries taking each added space out again and keeps only those whose
 * removal makes measuring throw. If padding never helps, the text is measured as a plain string.
 * Every attempt calls setText, so the view holds whatever text was set last.
 */
package org.sufficientlysecure.htmltextview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TextView that retries measuring with extra spaces around spans when measuring
 * the spanned text throws an {@link IndexOutOfBoundsException}.
 */
public class SpanFixTextView extends TextView {

    public SpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Padding accumulates: spaces added for earlier spans stay while the next span is tried, and
     * the first successful measure returns the spans given a space before or after them.
     */
    private SpanFitResult fitSpans(SpannableStringBuilder ss, int widthMeasureSpec, int heightMeasureSpec) {
        final int length = ss.length();
        final Object spans[] = ss.getSpans(0, length, Object.class);
        final List<Object> startSpaceList = new ArrayList<Object>(spans.length);
        final List<Object> endSpaceList = new ArrayList<Object>(spans.length);

        for (Object span : spans) {
            final int spanStart = ss.getSpanStart(span);
            // A span starting at 0 checks position -1 and so always gets a leading space; likewise
            // a span ending at the text's end always gets a trailing one.
            if (needsSpaceAt(ss, spanStart - 1)) {
                ss.insert(spanStart, " ");
                startSpaceList.add(span);
            }

            // Read after the start insert, so the end reflects the text already shifted by that
            // space.
            final int spanEnd = ss.getSpanEnd(span);
            if (needsSpaceAt(ss, spanEnd)) {
                ss.insert(spanEnd, " ");
                endSpaceList.add(span);
            }

            try {
                setTextAndMeasure(ss, widthMeasureSpec, heightMeasureSpec);
                return SpanFitResult.success(startSpaceList, endSpaceList);
            } catch (IndexOutOfBoundsException ex) {
                // Retry with next span
            }
        }
        // Reached when there are no spans, or when padding every span still left the measure
        // throwing.
        return SpanFitResult.failure();
    }

    /**
     * Re-measure with plain text (i.e. without spans).
     */
    private void remeasurePlain(int widthMeasureSpec, int heightMeasureSpec) {
        final String text = getText().toString();
        setTextAndMeasure(text, widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Re-measure with spanned text if the current text has spans, otherwise
     * with plain text.
     */
    private void remeasureSpanned(int widthMeasureSpec, int heightMeasureSpec) {
        final CharSequence text = getText();
        if (text instanceof Spanned) {
            final Spanned spanned = (Spanned) text;
            // The builder copies the text, so inserted spaces change the copy rather than the text
            // the view was given.
            final SpannableStringBuilder ss = new SpannableStringBuilder(spanned);
            measureSpannable(ss, widthMeasureSpec, heightMeasureSpec);
        } else {
            remeasurePlain(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureSpannable(SpannableStringBuilder ss, int widthMeasureSpec, int heightMeasureSpec) {
        final long time = System.currentTimeMillis();
        final SpanFitResult spanFitResult = fitSpans(ss, widthMeasureSpec, heightMeasureSpec);

        // On failure both lists are null, so they are read only when fitted is true.
        if (spanFitResult.fitted) {
            removeSpaces(widthMeasureSpec, heightMeasureSpec, ss, spanFitResult);
        } else {
            remeasurePlain(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * True when position is outside the text or holds any character other than a plain space, so
     * tabs and newlines still count as needing one.
     */
    private boolean needsSpaceAt(CharSequence ss, int position) {
        return position < 0 || position >= ss.length() || ss.charAt(position) != ' ';
    }

    @SuppressLint("WrongCall")
    private void removeSpaces(int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder ss, SpanFitResult spanFitResult) {
        // End spaces go first; each removal is measured and undone if measuring throws, so only
        // spaces the layout needs remain.
        for (Object span : spanFitResult.endSpans) {
            final int spanEnd = ss.getSpanEnd(span);
            ss.delete(spanEnd, spanEnd + 1);
            try {
                setTextAndMeasure(ss, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException ex) {
                ss.insert(spanEnd, " ");
            }
        }

        // Stays true when there were no start spaces or the last removal was undone; then the text
        // last measured may not match ss, so ss is set and measured once more.
        boolean resetText = true;
        for (Object span : spanFitResult.startSpans) {
            final int spanStart = ss.getSpanStart(span);
            ss.delete(spanStart - 1, spanStart);

            try {
                setTextAndMeasure(ss, widthMeasureSpec, heightMeasureSpec);
                resetText = false;
            } catch (IndexOutOfBoundsException ex) {
                resetText = true;
                ss.insert(spanStart - 1, " ");
            }
        }
        if (resetText) {
            setText(ss);
            // Super-call is necessary (!)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("WrongCall")
    private void setTextAndMeasure(CharSequence text, int widthMeasureSpec, int heightMeasureSpec) {
        setText(text);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Falls back to re-measuring with adjusted text when measuring throws an
     * {@link IndexOutOfBoundsException}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Only IndexOutOfBoundsException starts the fallback; other exceptions pass through.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException ex) {
            remeasureSpanned(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private static class SpanFitResult {

        public final boolean fitted;
        public final List<Object> startSpans;
        public final List<Object> endSpans;

        private SpanFitResult(boolean fitted, List<Object> startSpans, List<Object> endSpans) {
            this.fitted = fitted;
            this.startSpans = startSpans;
            this.endSpans = endSpans;
        }

        public static SpanFitResult success(List<Object> startSpans, List<Object> endSpans) {
            return new SpanFitResult(true, startSpans, endSpans);
        }

        public static SpanFitResult failure() {
            return new SpanFitResult(false, null, null);
        }
    }
}
