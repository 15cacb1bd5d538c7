/*
 * Draws only in onDraw. Each frame it rebuilds a four-sided band at the top-right corner, sized
 * from the shorter side, fills it, and draws the text rotated 45 degrees about a point on the
 * band. The setters invalidate to trigger a redraw.
 */
package com.qs.baseframe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ribbon across the top-right corner: a 45-degree band in the slanted background colour with the
 * text along it.
 */
public class SlantedTextView extends View {
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Never null, because setText maps null to empty.
     */
    private String mText = "";

    public SlantedTextView(Context context) {
        this(context, null);
    }

    public SlantedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setColor(Color.GRAY);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setSlantedBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // s is the shorter side, so the band fits a view that is not square.
        float w = getWidth(), s = Math.min(w, getHeight());
        // The band runs between the diagonals 0.3 s and 0.7 s from the top-right corner.
        float outer = 0.3f * s, inner = 0.7f * s;
        mPath.reset();
        mPath.moveTo(w - inner, 0);
        mPath.lineTo(w - outer, 0);
        mPath.lineTo(w, outer);
        mPath.lineTo(w, inner);
        mPath.close();
        canvas.drawPath(mPath, mBackgroundPaint);

        // With s = 100, outer is 30 and inner is 70, so the pivot sits 25 in from the right and 25
        // down. There the offsets add to 50, the band's centre line.
        float center = (outer + inner) / 4;
        // Text size is 45% of the band's span: (70 − 30) × 0.45 = 18 for s = 100.
        mTextPaint.setTextSize((inner - outer) * 0.45f);
        canvas.save();
        // Turns clockwise, so the text runs down-right along the band.
        canvas.rotate(45, w - center, center);
        // Subtracting half of descent + ascent centres the glyphs on the pivot instead of setting
        // them on the baseline.
        canvas.drawText(mText, w - center, center - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        canvas.restore();
    }
}
