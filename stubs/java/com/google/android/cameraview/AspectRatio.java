/*
 * Stand-in for the cameraview library's aspect ratio (the library is not served): the ratio of
 * the longer side to the shorter one, as x:y.
 */
package com.google.android.cameraview;

public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }

    /** Whether a size has this ratio, in either orientation. */
    boolean matches(Size size) {
        // Either orientation matches; cameraview's match compares width with x and height with y
        // only.
        int longer = Math.max(size.getWidth(), size.getHeight());
        int shorter = Math.min(size.getWidth(), size.getHeight());
        return (long) longer * y == (long) shorter * x;
    }

    /** Longer side over shorter side. */
    float toFloat() {
        return (float) x / y;
    }
}
