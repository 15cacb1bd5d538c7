/*
 * Stand-in for VectorMaster's drawable (the library is not served): parses a vector drawable XML
 * resource (its size, viewport, groups and paths) into PathModels that can be looked up by name
 * and changed, and draws them scaled from the viewport to its bounds.
 */
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Unlike VectorMaster, no group or clip-path models are kept, so there is no getGroupModelByName
 * or getClipPathModelByName.
 */
public class VectorMasterDrawable extends Drawable {
    private static final int[] VECTOR_ATTRS = sorted(android.R.attr.width, android.R.attr.height,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight);
    private static final int[] GROUP_ATTRS = sorted(android.R.attr.rotation, android.R.attr.pivotX,
            android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY,
            android.R.attr.translateX, android.R.attr.translateY);

    private final List<PathModel> paths = new ArrayList<>();
    private int width, height;
    private float viewportWidth = 1, viewportHeight = 1;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public VectorMasterDrawable(Context context, int resId) {
        Resources res = context.getResources();
        Runnable redraw = new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        };
        Deque<Matrix> groups = new ArrayDeque<>();
        groups.push(new Matrix());
        try (XmlResourceParser parser = res.getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Only vector, group and path elements are read; clip-path elements fall
                    // through and are skipped, whereas VectorMaster turns them into clip paths
                    // that clip their group.
                    switch (parser.getName()) {
                        case "vector":
                            readVector(res, attrs);
                            break;
                        case "group":
                            groups.push(readGroup(res, attrs, groups.peek()));
                            break;
                        case "path":
                            paths.add(new PathModel(res, attrs, new Matrix(groups.peek()), redraw));
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                    groups.pop();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new Resources.NotFoundException("cannot parse vector drawable " + resId + ": " + e);
        }
    }

    /**
     * The first path with that android:name, or null.
     */
    public PathModel getPathModelByName(String name) {
        for (PathModel path : paths) {
            if (name != null && name.equals(path.getName()))
                return path;
        }
        return null;
    }

    private void readVector(Resources res, AttributeSet attrs) {
        TypedArray a = res.obtainAttributes(attrs, VECTOR_ATTRS);
        width = a.getDimensionPixelSize(index(VECTOR_ATTRS, android.R.attr.width), -1);
        height = a.getDimensionPixelSize(index(VECTOR_ATTRS, android.R.attr.height), -1);
        viewportWidth = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportWidth), width > 0 ? width : 1);
        viewportHeight = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportHeight), height > 0 ? height : 1);
        a.recycle();
    }

    /** The group's transform, applied inside its parent's. */
    private static Matrix readGroup(Resources res, AttributeSet attrs, Matrix parent) {
        TypedArray a = res.obtainAttributes(attrs, GROUP_ATTRS);
        float pivotX = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotX), 0);
        float pivotY = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotY), 0);
        Matrix m = new Matrix();
        m.postTranslate(-pivotX, -pivotY);
        m.postScale(a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleX), 1),
                a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleY), 1));
        m.postRotate(a.getFloat(index(GROUP_ATTRS, android.R.attr.rotation), 0));
        m.postTranslate(pivotX + a.getFloat(index(GROUP_ATTRS, android.R.attr.translateX), 0),
                pivotY + a.getFloat(index(GROUP_ATTRS, android.R.attr.translateY), 0));
        a.recycle();
        m.postConcat(parent);
        return m;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty())
            return;
        Matrix toBounds = new Matrix();
        toBounds.setScale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
        toBounds.postTranslate(bounds.left, bounds.top);
        for (PathModel path : paths)
            path.draw(canvas, toBounds, alpha, colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static int[] sorted(int... ids) {
        int[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static int index(int[] attrs, int attr) {
        return Arrays.binarySearch(attrs, attr);
    }
}
