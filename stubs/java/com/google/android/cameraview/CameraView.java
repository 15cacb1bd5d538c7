/*
 * Stand-in for the cameraview library's view (the library is not served), over
 * android.hardware.Camera: start() opens the camera of the chosen facing and shows its preview
 * in a SurfaceView, takePicture() hands the JPEG bytes to the callbacks, stop() releases it.
 * Preview and picture sizes are the largest of the chosen aspect ratio. With no camera of that
 * facing, start() opens nothing and takePicture() does nothing.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int FLASH_OFF = 0;
    /**
     * FLASH_AUTO is 1 here; in cameraview, 1 is FLASH_ON and FLASH_AUTO is 3, and this stub has no
     * FLASH_ON or FLASH_RED_EYE.
     */
    public static final int FLASH_AUTO = 1;
    public static final int FLASH_TORCH = 2;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final SurfaceView surfaceView;
    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean surfaceReady;
    private boolean previewing;
    private boolean takingPicture;
    private int facing = FACING_BACK;
    private int flash = FLASH_AUTO;
    private AspectRatio aspectRatio = AspectRatio.of(4, 3);
    private boolean adjustViewBounds;

    /**
     * Only this constructor exists, so the view cannot be inflated from a layout file as
     * cameraview's can.
     */
    public CameraView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopPreview();
                surfaceReady = false;
            }
        });
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setFacing(int facing) {
        if (this.facing == facing)
            return;
        this.facing = facing;
        if (camera != null) {
            stop();
            start();
        }
    }

    public void setFlash(int flash) {
        this.flash = flash;
        if (camera != null)
            applyParameters();
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (camera != null)
            applyParameters();
        requestLayout();
    }

    /**
     * When set, the side left free by the layout follows the aspect ratio.
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
        requestLayout();
    }

    public void start() {
        if (camera != null)
            return;
        int wanted = facing == FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing != wanted)
                continue;
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                return;
            }
            applyParameters();
            startPreview();
            for (Callback callback : callbacks)
                callback.onCameraOpened(this);
            return;
        }
    }

    public void stop() {
        if (camera == null)
            return;
        stopPreview();
        camera.release();
        camera = null;
        takingPicture = false;
        for (Callback callback : callbacks)
            callback.onCameraClosed(this);
    }

    /**
     * With no open camera this returns silently, whereas cameraview throws IllegalStateException
     * when takePicture() comes before start().
     */
    public void takePicture() {
        if (camera == null || !previewing || takingPicture)
            return;
        takingPicture = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                takingPicture = false;
                for (Callback callback : callbacks)
                    callback.onPictureTaken(CameraView.this, data);
                // the preview stops after a capture
                previewing = false;
                startPreview();
            }
        });
    }

    private void startPreview() {
        if (camera == null || !surfaceReady || previewing)
            return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            previewing = false;
        }
    }

    private void stopPreview() {
        if (camera != null && previewing)
            camera.stopPreview();
        previewing = false;
    }

    private void applyParameters() {
        boolean wasPreviewing = previewing;
        stopPreview();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is simply the largest of the ratio, where cameraview picks a preview
        // size to fit the surface.
        Size preview = choose(parameters.getSupportedPreviewSizes());
        if (preview != null)
            parameters.setPreviewSize(preview.getWidth(), preview.getHeight());
        Size picture = choose(parameters.getSupportedPictureSizes());
        if (picture != null)
            parameters.setPictureSize(picture.getWidth(), picture.getHeight());
        String mode = flash == FLASH_TORCH ? Camera.Parameters.FLASH_MODE_TORCH
                : flash == FLASH_OFF ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode))
            parameters.setFlashMode(mode);
        // Display rotation is read only when parameters are applied, so turning the device later
        // does not update it; cameraview follows display changes as they happen.
        int device = (360 - displayDegrees()) % 360;
        boolean front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        parameters.setRotation(front ? (cameraInfo.orientation - device + 360) % 360 : (cameraInfo.orientation + device) % 360);
        // No focus mode is set here; cameraview turns on continuous autofocus by default.
        camera.setParameters(parameters);
        int shown = front ? (360 - (cameraInfo.orientation + displayDegrees()) % 360) % 360
                : (cameraInfo.orientation - displayDegrees() + 360) % 360;
        camera.setDisplayOrientation(shown);
        if (wasPreviewing)
            startPreview();
    }

    /**
     * The largest size of the aspect ratio, or else the one whose ratio is nearest.
     */
    private Size choose(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty())
            return null;
        Size best = null;
        Size nearest = null;
        float nearestGap = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            Size size = new Size(s.width, s.height);
            if (aspectRatio.matches(size)) {
                if (best == null || (long) s.width * s.height > (long) best.getWidth() * best.getHeight())
                    best = size;
            } else {
                float gap = Math.abs((float) Math.max(s.width, s.height) / Math.min(s.width, s.height) - aspectRatio.toFloat());
                if (gap < nearestGap) {
                    nearestGap = gap;
                    nearest = size;
                }
            }
        }
        // A ratio the camera lacks falls back to the nearest one, where cameraview rejects an
        // unsupported ratio with UnsupportedOperationException.
        return best != null ? best : nearest;
    }

    private int displayDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adjustViewBounds && aspectRatio != null) {
            // width over height of the preview as shown: the ratio is longer side over shorter
            float ratio = aspectRatio.toFloat();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                ratio = 1 / ratio;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                int w = Math.round(height * ratio);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMode == MeasureSpec.AT_MOST ? Math.min(w, width) : w, MeasureSpec.EXACTLY);
            } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                int h = Math.round(width / ratio);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMode == MeasureSpec.AT_MOST ? Math.min(h, height) : h, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
