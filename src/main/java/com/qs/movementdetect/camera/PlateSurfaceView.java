/*
 * Keeps PvinSurfaceView's mask drawing and surface callbacks but opens the camera through
 * CameraPlateHelper. It hands the helper this view as its mask view, plus 0 and the view's width
 * and height twice.
 */
package com.qs.movementdetect.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * 车牌识别相机预览，使用CameraPlateHelper
 */
public class PlateSurfaceView extends PvinSurfaceView {

    public PlateSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void openCamera(SurfaceHolder holder) {
        CameraPlateHelper.getInstance(getContext()).setMaskSurfaceView(this)
                .openCamera(holder, 0, getWidth(), getHeight(), getWidth(), getHeight());
    }
}
