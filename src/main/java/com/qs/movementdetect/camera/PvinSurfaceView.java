/*
 * Camera preview surface that opens the camera as soon as its surface exists and dims everything
 * outside a centred mask rectangle. Subclasses override openCamera to choose the camera helper,
 * and setMaskSize sets the rectangle that onDraw uses.
 */
package com.qs.movementdetect.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览，居中显示取景遮罩；预览界面创建后打开相机
 */
public class PvinSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private int maskWidth, maskHeight;
    private final Paint paint = new Paint();

    public PvinSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // A SurfaceView skips onDraw by default, so without this line the mask and its frame would
        // never be drawn.
        setWillNotDraw(false);
    }

    /**
     * 设置遮罩尺寸
     */
    public void setMaskSize(int width, int height) {
        maskWidth = width;
        maskHeight = height;
        invalidate();
    }

    /**
     * @return 遮罩宽、高
     */
    public int[] getMaskSize() {
        return new int[]{maskWidth, maskHeight};
    }

    protected void openCamera(SurfaceHolder holder) {
        CameraPvinHelper.getInstance(getContext()).setMaskSurfaceView(this)
                .openCamera(holder, 0, getWidth(), getHeight(), getWidth(), getHeight());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera opens only once the holder has a surface; surfaceChanged and surfaceDestroyed
        // do nothing here.
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 遮罩外变暗，取景框描边
        int left = (getWidth() - maskWidth) / 2;
        // For example, a 1080×1920 view with a 900×300 mask gives left 90 and top 810. The four
        // dark rectangles then cover the areas above, below, left and right of the mask, and a 4
        // px green outline marks its edge. With a mask size of 0 the whole view is dimmed.
        int top = (getHeight() - maskHeight) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), top, paint);
        canvas.drawRect(0, top + maskHeight, getWidth(), getHeight(), paint);
        canvas.drawRect(0, top, left, top + maskHeight, paint);
        canvas.drawRect(left + maskWidth, top, getWidth(), top + maskHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        canvas.drawRect(left, top, left + maskWidth, top + maskHeight, paint);
    }
}
