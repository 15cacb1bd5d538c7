/*
 * Hosts a finger-drawn signature pad and returns the result as an image file path. The intent
 * extras set the title, orientation, whether a description field shows, and the path passed to the
 * file helper. PaintView gathers touch strokes into one Path. On save, getCachebBitmap crops that
 * path to its bounds, widens it to the application's aspect ratio and scales it to 600 pixels
 * high. The resulting path, plus the optional description, is returned as RESULT_OK. Back with a
 * drawing asks whether to save or discard.
 */
package com.qs.baseframe.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.R;
import com.qs.baseframe.utils.Utils;

import java.util.UUID;

/**
 * 签名图案
 */
public class WritePadActivity extends BaseFormActivity {
    /**
     * Set from PARAM_WITH_DESC. When true, the description row is shown and its text is returned
     * as PARAM_SIGN_DESC.
     */
    private boolean desc = false;
    private EditText signature_desc;
    private String fullPath;
    PaintView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // the no-title feature is used only when no PARAM_TITLE was given.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        String title = getIntent().getStringExtra("PARAM_TITLE");
        if (TextUtils.isEmpty(title)) requestWindowFeature(Window.FEATURE_NO_TITLE);
        // -1 means no PARAM_ORIENTATION extra, so the default orientation is kept.
        int scr = getIntent().getIntExtra("PARAM_ORIENTATION", -1);
        if (-1 != scr) {
            setRequestedOrientation(scr);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_write_pad);
        desc =  getIntent().getBooleanExtra("PARAM_WITH_DESC", false);
        init();

        if (!TextUtils.isEmpty(title)) setTitle(title);
        fullPath = getIntent().getStringExtra("PARAM_SIGN_PATH");
        mView = new PaintView(this);
        ((FrameLayout) findViewById(R.id.tablet_view)).addView(mView);
        mView.requestFocus();
        if (desc) {
            LinearLayout ll = findViewById(R.id.ll_signature);
            signature_desc = findViewById(R.id.signature_desc);
            ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加菜单 ID为1
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The clear action uses id Menu.FIRST, which onOptionsItemSelected matches to wipe the
        // pad.
        menu.add(1, Menu.FIRST, Menu.NONE, "清除")
                .setIcon(R.drawable.ic_wipe)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            mView.clear();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Any drawn stroke triggers a confirm dialog: the negative button finishes without a
        // result, the positive button runs saveData.
        if (!mView.isEmpty()) {
            new AlertDialog.Builder(this).setMessage("是否取消已有签名并返回？")
                    .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setPositiveButton("保存签名", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveData();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void saveData() {
        if (mView.isEmpty()) {
            Utils.showToast("无签名内容");
            return;
        }
        try {
            // The image gets a random UUID name; fullPath comes from the PARAM_SIGN_PATH extra,
            // and the helper returns the saved path that goes back to the caller.
            String path = Utils.createSignImageFile(mView.getCachebBitmap(),
                    UUID.randomUUID().toString(), fullPath);
            Intent data = new Intent();
            if(desc){
                data.putExtra("PARAM_SIGN_DESC",signature_desc.getText().toString());
            }
            data.putExtra("PARAM_SIGN_PATH", path);
            setResult(Activity.RESULT_OK,
                    data);
            finish();
        } catch (Exception e) {
            Logger.e("保存签名文件失败：" + Utils.getExceptionInfo(e));
            Utils.showToast("保存签名文件失败");
        }
    }


    static class PaintView extends View {

        private Paint paint;
        private Path path;
        private float cur_x, cur_y;

        /**
         * Crops the stroke bounds with an 8-pixel margin on each side, more than half of the
         * 15-pixel stroke. It then widens the shorter side to match signImageSizeRate and scales
         * the result to 600 pixels high. For bounds of 100 by 40 and a rate of 2: w=117, h=57; 117
         * > 114, so h2=58, scale is about 10.34 and the bitmap is about 1210 by 600.
         */
        public Bitmap getCachebBitmap() {
            RectF rf = new RectF();
            path.computeBounds(rf, true);

            int x = (int) rf.left - 8;
            int y = (int) rf.top - 8;
            int w = (int) rf.width() + 1 + 16;
            int h = (int) rf.height() + 1 + 16;

            float rate = BaseApplication.signImageSizeRate;
            int w2 = w, h2 = h;
            if (w > h * rate) {
                h2 = (int) (w / rate);
            } else {
                w2 = (int) (h * rate);
            }

            float scale = 600f / h2;
            // Moves the origin back by half the added width or height so the strokes stay centred
            // in the widened box.
            x -= (w2 - w) * 0.5f;
            y -= (h2 - h) * 0.5f;
            Bitmap cachebBitmap = Bitmap.createBitmap((int) (w2 * scale),
                    (int) (h2 * scale), Bitmap.Config.ARGB_4444);
            Canvas canvasTemp = new Canvas(cachebBitmap);
            // Together, the pivot scale and the translate map a path point p to scale·(p −
            // origin), so the box's corner lands at the bitmap's (0,0).
            canvasTemp.scale(scale, scale, x, y);
            canvasTemp.translate(-x / scale, -y / scale);
            canvasTemp.drawPath(path, this.paint);
            canvasTemp.save();
            canvasTemp.restore();
            return cachebBitmap;
        }

        public PaintView(Context context) {
            super(context);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(15f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            path = new Path();
        }

        public void clear() {
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                // A touch-down starts a new sub-path at the finger without clearing earlier
                // strokes.
                case MotionEvent.ACTION_DOWN:
                    cur_x = x;
                    cur_y = y;
                    path.moveTo(cur_x, cur_y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The control point is the previous touch point, which is also the path's
                    // current point, so each segment is drawn as a straight piece from there to
                    // the new point.
                    path.quadTo(cur_x, cur_y, x, y);
                    cur_x = x;
                    cur_y = y;
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so later move events keep arriving.
            return true;
        }

        public boolean isEmpty() {
            // True only once a path exists and Path.isEmpty reports it empty, which is how
            // saveData and onBackPressed tell whether anything was drawn.
            return path != null && path.isEmpty();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        }
    }

}
