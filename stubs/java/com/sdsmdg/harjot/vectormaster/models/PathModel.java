/*
 * Stand-in for VectorMaster's path model (the library is not served): one &lt;path&gt; of a
 * vector drawable, in viewport units, with its name and paint settings read from the XML. A
 * change redraws the drawable that owns it.
 */
package com.sdsmdg.harjot.vectormaster.models;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;

import androidx.core.graphics.PathParser;

import java.util.Arrays;

/**
 * Only stroke color, fill color and trim end can be changed here; VectorMaster's PathModel also
 * has setters for fill and stroke alpha, stroke width, trim start and offset, and line cap and
 * join.
 */
public class PathModel {
    private static final int[] ATTRS = sorted(android.R.attr.name, android.R.attr.pathData,
            android.R.attr.fillColor, android.R.attr.fillAlpha, android.R.attr.strokeColor,
            android.R.attr.strokeAlpha, android.R.attr.strokeWidth, android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin, android.R.attr.trimPathStart, android.R.attr.trimPathEnd,
            android.R.attr.trimPathOffset);

    private final String name;
    private final Path path;
    private final Matrix groupMatrix;
    private final Runnable onChange;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fillColor;
    private int strokeColor;
    private float fillAlpha;
    private float strokeAlpha;
    private float strokeWidth;
    private float trimPathStart;
    private float trimPathEnd;
    private float trimPathOffset;
    private Paint.Cap strokeLineCap;
    private Paint.Join strokeLineJoin;

    /**
     * Reads a &lt;path&gt; element's attributes; groupMatrix holds the transforms of the groups
     * around it, onChange is run after each change.
     */
    public PathModel(Resources res, AttributeSet attrs, Matrix groupMatrix, Runnable onChange) {
        TypedArray a = res.obtainAttributes(attrs, ATTRS);
        name = a.getString(index(android.R.attr.name));
        String data = a.getString(index(android.R.attr.pathData));
        path = data == null ? new Path() : PathParser.createPathFromPathData(data);
        fillColor = a.getColor(index(android.R.attr.fillColor), 0);
        fillAlpha = a.getFloat(index(android.R.attr.fillAlpha), 1f);
        strokeColor = a.getColor(index(android.R.attr.strokeColor), 0);
        strokeAlpha = a.getFloat(index(android.R.attr.strokeAlpha), 1f);
        strokeWidth = a.getFloat(index(android.R.attr.strokeWidth), 0f);
        trimPathStart = a.getFloat(index(android.R.attr.trimPathStart), 0f);
        trimPathEnd = a.getFloat(index(android.R.attr.trimPathEnd), 1f);
        trimPathOffset = a.getFloat(index(android.R.attr.trimPathOffset), 0f);
        strokeLineCap = Paint.Cap.values()[Math.min(a.getInt(index(android.R.attr.strokeLineCap), 0), 2)];
        strokeLineJoin = Paint.Join.values()[Math.min(a.getInt(index(android.R.attr.strokeLineJoin), 0), 2)];
        a.recycle();
        this.groupMatrix = groupMatrix;
        this.onChange = onChange;
    }

    public String getName() {
        return name;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        onChange.run();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        onChange.run();
    }

    public void setTrimPathEnd(float trimPathEnd) {
        this.trimPathEnd = trimPathEnd;
        onChange.run();
    }

    /**
     * Draws the trimmed path, mapped by the group transforms and then by viewportToCanvas.
     */
    public void draw(Canvas canvas, Matrix viewportToCanvas, int alpha, ColorFilter colorFilter) {
        Matrix m = new Matrix(groupMatrix);
        m.postConcat(viewportToCanvas);
        Path shown = new Path();
        trimmed().transform(m, shown);
        paint.setColorFilter(colorFilter);
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(Math.round(paint.getAlpha() * fillAlpha * alpha / 255f));
            canvas.drawPath(shown, paint);
        }
        if (strokeColor != 0 && strokeWidth > 0) {
            float[] v = {1, 0, 0, 1};
            m.mapVectors(v);
            float scale = Math.min((float) Math.hypot(v[0], v[1]), (float) Math.hypot(v[2], v[3]));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setAlpha(Math.round(paint.getAlpha() * strokeAlpha * alpha / 255f));
            paint.setStrokeWidth(strokeWidth * scale);
            paint.setStrokeCap(strokeLineCap);
            paint.setStrokeJoin(strokeLineJoin);
            canvas.drawPath(shown, paint);
        }
    }

    /**
     * The part of the path from trimPathStart to trimPathEnd (fractions of its whole length),
     * both shifted by trimPathOffset and wrapping round past the end.
     */
    private Path trimmed() {
        if (trimPathEnd - trimPathStart >= 1f)
            return path;
        Path out = new Path();
        if (trimPathEnd <= trimPathStart)
            return out;
        float length = 0;
        PathMeasure measure = new PathMeasure(path, false);
        do {
            length += measure.getLength();
        } while (measure.nextContour());
        float start = fraction(trimPathStart + trimPathOffset) * length;
        float end = fraction(trimPathEnd + trimPathOffset) * length;
        if (start <= end) {
            segment(start, end, out);
        } else {
            segment(start, length, out);
            segment(0, end, out);
        }
        return out;
    }

    private static float fraction(float f) {
        f = f % 1f;
        return f < 0 ? f + 1f : f;
    }

    /** Appends the stretch [from, to] of the whole path's length, across its contours. */
    private void segment(float from, float to, Path out) {
        PathMeasure measure = new PathMeasure(path, false);
        float passed = 0;
        do {
            float len = measure.getLength();
            float a = Math.max(from - passed, 0), b = Math.min(to - passed, len);
            if (b > a)
                measure.getSegment(a, b, out, true);
            passed += len;
        } while (passed < to && measure.nextContour());
    }

    private static int[] sorted(int... ids) {
        int[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }
}
