/*
 * Plugs the plate camera into VinActivity's hooks: it supplies the activity_plate layout, and it
 * routes taking a picture, switching the flash light and releasing the camera through the
 * CameraPlateHelper instance got for this activity.
 */
package com.qs.movementdetect.camera;

import com.qs.movementdetect.R;

/**
 * VinActivity for Android 10 and later: the same screen on CameraPlateHelper, with its
 * PlateSurfaceView in activity_plate.
 */
public class PlateActivity extends VinActivity {

    @Override
    protected int layout() {
        return R.layout.activity_plate;
    }

    @Override
    protected void takePicture() {
        CameraPlateHelper.getInstance(this).takePicture(this);
    }

    @Override
    protected boolean switchFlashLight() {
        return CameraPlateHelper.getInstance(this).switchFlashLight();
    }

    @Override
    protected void releaseCamera() {
        CameraPlateHelper.getInstance(this).releaseCamera();
    }
}
