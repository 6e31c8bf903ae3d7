// Stand-in for ExoPlayer 2.10's UI SubtitleView for this app: draws the current cues' text, one line each, at the bottom.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.Collections;
import java.util.List;

public final class SubtitleView extends View implements TextOutput {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private List<Cue> cues = Collections.emptyList();
    private float fractionalTextSize = 0.0533f;
    private boolean ignorePadding;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyle(new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.WHITE, null));
    }

    @Override
    public void onCues(List<Cue> cues) {
        setCues(cues);
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.<Cue>emptyList() : cues;
        invalidate();
    }

    /** Text size as a fraction of the view height, with or without the vertical padding. */
    public void setFractionalTextSize(float fractionOfHeight, boolean ignorePadding) {
        this.fractionalTextSize = fractionOfHeight;
        this.ignorePadding = ignorePadding;
        invalidate();
    }

    /**
     * Only the text and background colours and the typeface are used; ExoPlayer also draws the
     * window colour and text edges.
     */
    public void setStyle(CaptionStyleCompat style) {
        textPaint.setColor(style.foregroundColor);
        textPaint.setTypeface(style.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint.setColor(style.backgroundColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int top = ignorePadding ? 0 : getPaddingTop();
        int bottom = getHeight() - (ignorePadding ? 0 : getPaddingBottom());
        if (cues.isEmpty() || bottom <= top)
            return;
        float textSize = fractionalTextSize * (bottom - top);
        textPaint.setTextSize(textSize);
        float lineHeight = textSize * 1.2f;
        float centerX = getWidth() / 2f;
        // Each cue is one unwrapped centred line stacked up from the bottom; ExoPlayer places cues
        // by their line and position, wraps long text and draws bitmap cues.
        float baseline = bottom - lineHeight * (cues.size() - 1) - textSize * 0.3f;
        for (Cue cue : cues) {
            String text = cue.text == null ? "" : cue.text.toString();
            float halfWidth = textPaint.measureText(text) / 2f;
            canvas.drawRect(centerX - halfWidth, baseline - textSize, centerX + halfWidth, baseline + textSize * 0.25f,
                    backgroundPaint);
            canvas.drawText(text, centerX, baseline, textPaint);
            baseline += lineHeight;
        }
    }
}
