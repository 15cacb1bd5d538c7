/*
 * Runs the default camera through one shared instance to capture a band across the full picture
 * width. openCamera opens the camera, sets orientation, focus, preview and picture sizes, and
 * starts previewing onto the holder. takePicture focuses, shoots, cuts from the JPEG a band as
 * tall as the mask, saves it to a fixed file and passes the path to the callback. The
 * PvinSurfaceView given to setMaskSurfaceView supplies both the portrait-or-landscape choice and
 * the band height, so it must be set before openCamera. isPreview is the flag that startPreview,
 * stopPreview, takePicture and releaseCamera keep matched to the camera.
 */
package com.qs.movementdetect.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import com.qs.baseframe.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPvinHelper {

    /**
     * Single shared instance, built on the first getInstance call.
     */
    private static CameraPvinHelper helper;
    /**
     * Stores the application context, not the caller's, since the instance lives as long as the
     * process.
     */
    private Context mContext;
    /**
     * Mask view read for its width and height when parameters are set and when a picture is cut.
     */
    private PvinSurfaceView surfaceView;
    /**
     * Preview size picked on the first openCamera only; the shared instance keeps it, so later
     * preview targets have no effect.
     */
    private Camera.Size resolution;
    /**
     * Picture size picked once by setPictureSize and reused for each later openCamera.
     */
    private Camera.Size pictureSize;
    private Camera camera;
    /**
     * Set by startPreview, cleared by stopPreview and releaseCamera; stopPreview does nothing
     * while it is false.
     */
    private boolean isPreview;
    /**
     * Created at the first shutter and reused for each capture after it.
     */
    private ToneGenerator tone;
    private final String TAG = CameraPvinHelper.class.getSimpleName();
    /**
     * Passed to the camera as the jpeg-quality parameter, whose highest value is 100.
     */
    private int picQuality = 100;

    /**
     * 单例模式
     *
     * @param context
     * @return
     */
    public static CameraPvinHelper getInstance(Context context) {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock lets only one thread create it. Contexts passed on later calls are not used.
        if (helper == null) {
            synchronized (CameraPvinHelper.class) {
                if (helper == null) {
                    helper = new CameraPvinHelper(context.getApplicationContext());
                }
            }
        }
        return helper;
    }

    private CameraPvinHelper(Context context) {
        this.mContext = context;
    }

    /**
     * 设置遮罩层
     *
     * @param surfaceView
     * @return
     */
    public CameraPvinHelper setMaskSurfaceView(PvinSurfaceView surfaceView) {
        // Hands back the shared instance, letting this call follow getInstance in one chain.
        this.surfaceView = surfaceView;
        return helper;
    }

    /**
     * 开启相机
     *
     * @return
     */
    private Camera getCamera() {
        Camera c = null;
        try {
            // A failure is only printed and null is returned. setParameter then only logs,
            // startPreview does nothing and takePicture reports a failed capture.
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * 初始化相机
     *
     * @param surfaceHolder
     * @param displayRatio
     * @param prevSettingWidth
     * @param prevSettingHeight
     * @param pictureSettingWidth
     * @param pictureSettingHeight
     */
    public void openCamera(SurfaceHolder surfaceHolder, int displayRatio, int prevSettingWidth,
                           int prevSettingHeight, int pictureSettingWidth, int pictureSettingHeight) {
        // Any camera still open from a previous call is released first, as Camera.open fails while
        // it is held.
        if (camera != null) {
            camera.release();
        }
        camera = getCamera();
        // setPreviewDisplay and the preview size have to be set before the preview starts, hence
        // this order.
        setParameter(surfaceHolder, displayRatio, prevSettingWidth, prevSettingHeight, pictureSettingWidth, pictureSettingHeight);
        startPreview();
    }


    /**
     * Asynchronous: the outcome reaches onCapture later, either true with the saved path or false
     * with null.
     */
    public void takePicture(final TakePhotoCallback callback) {
        // No camera was opened (busy, or permission denied): the capture fails at once.
        if (camera == null) {
            callback.onCapture(false, null);
            return;
        }
        // Restarts a preview that a previous capture stopped, since focusing and shooting need a
        // running preview.
        if (!isPreview) {
            startPreview();
        }
        //调用相机的自动聚焦功能
        camera.autoFocus(new Camera.AutoFocusCallback() {
            // The picture is taken in the focus callback regardless of success, so an unfocused
            // shot is still saved.
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                //拍照
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        //按下快门瞬间的操作
                        // 播放“哔”的一声
                        if (tone == null)
                            // 发出提示用户的声音
                            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MIN_VOLUME);
                        tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    }
                }, null, new Camera.PictureCallback() {
                    // With the raw callback passed as null, only this JPEG callback receives data,
                    // already compressed.
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        String path = savePicture(data);
                        boolean isSuccess;
                        if (path != null) {
                            isSuccess = true;
                        } else {
                            isSuccess = false;
                        }
                        // After a shot the camera has ended its preview; stopPreview clears
                        // isPreview to match, so the next takePicture starts it again.
                        stopPreview();

                        callback.onCapture(isSuccess, path);
                    }
                });
            }
        });
    }

    /**
     * Cuts the band from the decoded picture, then stores it as a quality-100 JPEG in vehicle.jpg
     * inside the cbx folder of external storage, overwriting the previous file.
     */
    private String savePicture(byte[] data) {
        String picPath = Environment.getExternalStorageDirectory() + "/cbx/vehicle.jpg";
        Bitmap bitmap = cutPicture(data);
        try {
            // Splitting at the first "v" gives the folder part and the file name for
            // Utils.isExist; if the storage root holds no "v", these are the cbx folder path with
            // its trailing slash, and vehicle.jpg.
            int nameStart = picPath.indexOf("v");
            String dirPath = picPath.substring(0, nameStart);
            String fileName = picPath.substring(nameStart, picPath.length());
            // The JPEG is written only when Utils.isExist returns true. The path is returned only
            // when it was written, otherwise null.
            if (Utils.isExist(dirPath, fileName)) {
                File f = new File(picPath);
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return picPath;
    }

    /**
     * 设置相机参数
     *
     * @param surfaceHolder
     * @param displayRatio
     * @param prevSettingWidth
     * @param prevSettingHeight
     * @param pictureSettingWidth
     * @param pictureSettingHeight
     */
    private void setParameter(SurfaceHolder surfaceHolder, int displayRatio, int prevSettingWidth,
                              int prevSettingHeight, int pictureSettingWidth, int pictureSettingHeight) {
        // Every step below shares this try: an exception is logged in the final catch, and the
        // collected parameters are then never applied.
        try {
            Camera.Parameters parameters = camera.getParameters(); // 获取各项参数
            List<String> focusModes = parameters.getSupportedFocusModes();
            camera.setPreviewDisplay(surfaceHolder);

            // A portrait view gets a 90-degree preview turn, and cutPicture rotates the saved
            // picture to match.
            if (surfaceView.getWidth() < surfaceView.getHeight()) {
                camera.setDisplayOrientation(90);//实现相机旋转90度角
            } else {
                camera.setDisplayOrientation(0);//还原相机角度
            }

            // Macro focus is used when auto is not among the supported modes.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); // 设置自动对焦
            } else {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO); // 设置微焦模式
            }

            parameters.set("jpeg-quality", picQuality); // 设置照片质量
            parameters.setPictureFormat(ImageFormat.JPEG); // 设置照片格式

            List<Camera.Size> prevSizes = parameters.getSupportedPreviewSizes(); // 获取支持的预览尺寸

            // This first size remains only if setting the chosen resolution below throws.
            if (!prevSizes.isEmpty()) {
                Camera.Size first = prevSizes.get(0);
                parameters.setPreviewSize(first.width, first.height);
            }

            // 设置预览分辨率
            if (resolution == null) {
                resolution = getOptimalSize(prevSizes, prevSettingWidth, prevSettingHeight);
            }

            try {
                parameters.setPreviewSize(resolution.width, resolution.height);
            } catch (Exception e) {
                Log.e(TAG, "不支持的预览分辨率: " + resolution.width + " × " + resolution.height);
            }

            // 设置照片分辨率
            if (pictureSize == null) {
                // The result goes into the pictureSize field rather than being returned.
                setPictureSize(parameters.getSupportedPictureSizes(),
                        pictureSettingWidth, pictureSettingHeight);
            }

            try {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            } catch (Exception e) {
                Log.e(TAG, "不支持的照片尺寸: " + pictureSize.width + " × " + pictureSize.height);
            }

            camera.setParameters(parameters); // 设置相机参数
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "相机参数设置错误");
        }
    }

    /**
     * 释放相机资源
     */
    public void releaseCamera() {
        // Does nothing when no camera is held, so repeated calls are harmless.
        if (camera != null) {
            // 如果相机正在Preview
            if (isPreview) {
                stopPreview(); // 停止Preview
            }
            camera.setPreviewCallback(null);

            isPreview = false;
            camera.release(); // 释放相机资源
            // Clearing camera makes takePicture fail at once and startPreview do nothing until
            // openCamera opens it again.
            camera = null;
        }
    }

    /**
     * 停止预览
     */
    private void stopPreview() {
        // Does nothing unless a preview is running.
        if (camera != null && isPreview) {
            camera.stopPreview(); // 停止Preview
            isPreview = false;
        }
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview(); // 开启Preview
            // Passing null runs a single focus pass with no result reported.
            camera.autoFocus(null); // 自动对焦
            isPreview = true;
        }
    }

    /**
     * 根据坐标截取图片数据
     *
     * @param data
     * @return
     */
    private Bitmap cutPicture(byte[] data) {
        // Decoded at full size, then rotated 90 degrees when the view is portrait, matching the
        // preview orientation.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (surfaceView.getWidth() < surfaceView.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        if (null == surfaceView) {
            return bitmap;
        }

        // Entry 1 gives the band height; entry 0 is only checked for zero.
        int[] maskSize = surfaceView.getMaskSize();
        //裁剪
        if (maskSize[0] == 0 || maskSize[1] == 0) {
            return bitmap;
        }

        int mBitmapWidth = bitmap.getWidth();
        int mBitmapHeight = bitmap.getHeight();
        // The crop keeps the full width and starts 30 pixels above the centered top, with its
        // height taken from maskSize[1], the mask height. For a 1920-tall image and an 800×400
        // mask, y is 760, so the crop covers rows 730 to 1129.
        int x = (mBitmapWidth - maskSize[0]) / 2;
        int y = (mBitmapHeight - maskSize[1]) / 2;
        Log.i("bitmap_w--------->>>", String.valueOf(mBitmapWidth));
        Log.i("bitmap_h--------->>>", String.valueOf(mBitmapHeight));
        Log.i("x--------->>>", String.valueOf(x));
        Log.i("y--------->>>", String.valueOf(y));
        Log.i("w--------->>>", String.valueOf(maskSize[0]));
        Log.i("h--------->>>", String.valueOf(maskSize[1]));
        //适配镜框宽度和图片宽度
        bitmap = Bitmap.createBitmap(bitmap, 0, y - 30, mBitmapWidth,
                maskSize[1]);

        return bitmap;
    }

    private Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        // Matches height/width of the target against width/height of each size, so a 1080×1920
        // target fits 1920×1080 (both 1.78, within 0.1).
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) height / width;

        // 寻找分辨率改变最小的尺寸
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;

        // 根据计算的比率先寻找到最优的尺寸
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Of the sizes within tolerance, the one with the height nearest the target height is
            // kept, the first winning any tie. For target height 1920, 1920×1080 (840 off) is
            // preferred to 1280×720 (1200 off).
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 找不到就忽略比例，只按高度寻找
        if (optimalSize == null) {
            // If no size passes the ratio test, the ratio is dropped and the nearest height wins;
            // only an empty list yields null.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    private void setPictureSize(List<Camera.Size> sizes, int width, int height) {
        int minValue = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Signed differences are summed before abs, so being 100 wider and 100 shorter scores
            // 0, as an exact match does; 2048×1152 against 1920×1080 scores 128 + 72 = 200.
            int offset = Math.abs(size.width - width + size.height - height);
            // The first of equal scores is kept, and an empty list leaves pictureSize unchanged.
            if (minValue > offset) {
                minValue = offset;
                pictureSize = size;
            }
        }
    }

    /**
     * 切换闪光灯状态
     *
     * @return
     */
    public boolean switchFlashLight() {
        // The return value is the torch state after the switch; without a camera it is false and
        // nothing changes.
        if (camera != null) {
            boolean isOpen;
            Camera.Parameters parameters = camera.getParameters();
            // A camera without a flash has no flash mode, and its light stays off.
            if (parameters.getFlashMode() == null) return false;
            // Only the OFF mode switches the torch on; any other mode is switched to OFF.
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                isOpen = true;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                isOpen = false;
            }
            return isOpen;
        } else {
            return false;
        }
    }
}
