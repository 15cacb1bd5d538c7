/*
 * Stand-in for the cameraview library's size (the library is not served): a width and height
 * in pixels.
 */
package com.google.android.cameraview;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Getters here are package-private; cameraview's are public.
     */
    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
