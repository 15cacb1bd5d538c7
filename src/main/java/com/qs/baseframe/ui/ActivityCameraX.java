/*
 * Full-screen photo capture that hosts one of two camera fragments, one built on CameraX and one
 * on the CameraView widget, behind a shared abstract fragment type. The activity prepares the
 * output file, and the current fragment captures into the path they share. The fragment reports
 * back through a LiveData of CameraResult, which the activity observes to show the photo and turn
 * the take and mode buttons into confirm and cancel. Confirming returns the photo's Uri under
 * MediaStore.EXTRA_OUTPUT with RESULT_OK, and cancelling deletes the file. Switching
 * implementation removes the fragment at once and adds the other one through a weak-reference
 * handler two seconds later.
 */
package com.qs.baseframe.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.extensions.BokehImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.R;
import com.qs.baseframe.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 自定义相机
 */
public class ActivityCameraX extends AppCompatActivity {
    /**
     * Holds an ActivityInfo screen orientation constant; when the extra is absent,
     * SCREEN_ORIENTATION_UNSPECIFIED is used.
     */
    public static final String PARAM_ORIENTATION = "PARAM_ORIENTATION";//Acyivity的方向
    public static final String PARAM_USE_FRONT = "PARAM_USE_FRONT";//是否默认打开前置摄像头，默认FALSE
    /**
     * Flash cycle order: auto, off, on. Fragments receive the drawable id itself and map it to a
     * flash mode, so this order is also the order switchFlash steps through.
     */
    private static final int[] FLASH_ICONS = new int[]{
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on,
    };
    /**
     * Index into FLASH_ICONS, starting at auto. It survives implementation switches because
     * switchToFragment hands FLASH_ICONS[flash_current] to each new fragment.
     */
    private int flash_current = 0;//当前闪光灯模式
    private FloatingActionButton fab_take_picture;
    private FloatingActionButton fab_flash;
    private FloatingActionButton fab_mode;
    private ImageView iv_photo;
    /**
     * Uri of the captured photo, non-null only between a successful result and a confirm or
     * cancel. Both button listeners branch on it to choose between capture or switch and confirm
     * or cancel.
     */
    private Uri mPathUri;
    /**
     * Single file path shared with every fragment. The photo is written here, and cancel deletes
     * it from here.
     */
    private String mPath;
    private boolean use_front = false;

    /**
     * Set only by switchToFragment. During the two-second gap of switchMode it still points at the
     * removed fragment, while the buttons that reach it are disabled.
     */
    private FragmentCamera fragmentCamera;//当前使用的相机组件
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Read and applied before super.onCreate and setContentView, so the requested orientation
        // is in place before the layout is inflated.
        orientation = getIntent().getIntExtra(PARAM_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_x);
        mPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        use_front = getIntent().getBooleanExtra(PARAM_USE_FRONT, false);
        // With no caller path, a file in the app's external Pictures directory is used, named by
        // the current millisecond time plus .jpg.
        if (TextUtils.isEmpty(mPath)) {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
            mPath = file.getPath();
        }
        iv_photo = findViewById(R.id.iv_photo);
        fab_flash = findViewById(R.id.fab_flash);
        fab_mode = findViewById(R.id.fab_mode);
        fab_take_picture = findViewById(R.id.fab_take_picture);
        fab_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // This stops repeated taps. The button stays disabled until the result observer, a
                // failed file creation or the next camera fragment turns it back on.
                if (!fab_take_picture.isEnabled()) return;
                fab_take_picture.setEnabled(false);
                // With no photo yet this starts a capture; with a photo on screen the same button
                // confirms it.
                if (mPathUri == null) {
                    takePhoto(v);
                } else {
                    // Confirm: the Uri goes back under MediaStore.EXTRA_OUTPUT with RESULT_OK, and
                    // the activity leaves through onBackPressed.
                    Intent intent = new Intent();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPathUri);
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                    fab_take_picture.setEnabled(true);
                }
            }
        });
        fab_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlash();
            }
        });
        fab_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a photo the button switches camera implementation. Once a photo is shown
                // it carries the cancel icon and discards the photo instead.
                if (mPathUri == null) {
                    switchMode();
                } else {
                    // Cancel: delete the saved file and restore the capture layout, with the flash
                    // button visible again and the mode button hidden.
                    File file = new File(mPath);
                    if (file.exists()) file.delete();
                    mPathUri = null;
                    fab_take_picture.setImageResource(R.drawable.ic_takepicture);
                    fab_mode.setVisibility(View.GONE);
                    iv_photo.setVisibility(View.GONE);
                    iv_photo.setImageURI(null);
                    fab_flash.setVisibility(View.VISIBLE);
                }
            }
        });
        // The CameraX fragment is shown first; the CameraView one is reached only through
        // switchMode.
        switchToFragment(new FragmentCameraX(mPath));
        //请求相关权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 0);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending mode switch, so the handler does not call switchToFragment on an
        // activity that is being destroyed.
        cameraHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void switchFlash() {
        // Advance to the next icon with wrap-around: 0 auto → 1 off → 2 on → 0 auto. Index and
        // icon change only if the fragment accepts the mode. Before a CameraX fragment has bound
        // its camera, it returns false and the tap has no effect.
        int next = (flash_current + 1) % FLASH_ICONS.length;
        int icon_id = FLASH_ICONS[next];
        if (fragmentCamera.switchFlashMode(icon_id)) {
            flash_current = next;
            fab_flash.setImageResource(icon_id);
        }
    }

    /**
     * The current fragment is removed now, and the handler adds the other implementation 2000 ms
     * later. fab_mode, fab_take_picture and fab_flash stay disabled until switchToFragment turns
     * them back on, so no tap reaches a fragment that is already gone.
     */
    private void switchMode() {
        //临时禁止按钮
        fab_mode.setEnabled(false);
        fab_take_picture.setEnabled(false);
        fab_flash.setEnabled(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is found by the class-name tag that switchToFragment gave it. commitNow
        // removes it synchronously, before the delayed message is queued.
        transaction.remove(getSupportFragmentManager().findFragmentByTag(fragmentCamera.getClass().getName()));
        transaction.commitNow();
        //延时再重新绘制
        cameraHandler.sendEmptyMessageDelayed(CameraHandler.MESSAGE_SWITCH_MODE, 2000);
    }

    /**
     * Flash and facing are set before the commit because both fragments read mFlash_icon_id and
     * mCamera_face when they create their view or bind the camera.
     */
    private void switchToFragment(@NonNull FragmentCamera fragment) {
        //1：后置相机，0：前置相机
        fragment.flash_icon_id(FLASH_ICONS[flash_current]).camera_face(!use_front ? 1 : 0);
        fragmentCamera = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops a fragment that the fragment manager restored after a rotation or
        // process death, so only this one holds the camera.
        transaction.replace(R.id.fl_camera, fragment, fragment.getClass().getName());
        transaction.commitNow();
        // Observed with the activity as lifecycle owner, so the observer is detached when the
        // activity is destroyed.
        fragment.cameraResult().observe(this, cameraResultObserver);
        //打开指定页后启用按钮
        fab_mode.setEnabled(true);
        fab_take_picture.setEnabled(true);
        fab_flash.setEnabled(true);
    }

    /**
     * Runs on the main thread for every result. Success stores the Uri, shows it in iv_photo and
     * swaps in the confirm and cancel icons. Failure only re-enables capture and toasts the
     * message if it has text, so a null message, as in the CameraX early exit, fails silently.
     */
    private Observer<FragmentCamera.CameraResult> cameraResultObserver = new Observer<FragmentCamera.CameraResult>() {
        @Override
        public void onChanged(FragmentCamera.CameraResult cameraResult) {
            fab_take_picture.setEnabled(true);
            if (cameraResult.result) {
                mPathUri = cameraResult.data;
                fab_take_picture.setImageResource(R.drawable.ic_confirm);
                fab_mode.setImageResource(R.drawable.ic_cancle);
                fab_mode.setVisibility(View.VISIBLE);
                fab_flash.setVisibility(View.GONE);
                iv_photo.setImageURI(mPathUri);
                iv_photo.setVisibility(View.VISIBLE);
            } else {
                if (!TextUtils.isEmpty(cameraResult.message)) {
                    Utils.showToast(cameraResult.message);
                }
            }
        }
    };

    /**
     * Prepares an empty file at mPath before capture. Parent directories are created and any old
     * file is removed. If creation fails, the take button is re-enabled and the fragment is never
     * called. Otherwise the current flash icon is passed so the fragment applies it right before
     * shooting.
     */
    public void takePhoto(View view) {
        // Cleared first, so a failed capture leaves the screen in capture mode.
        mPathUri = null;
        File file = new File(mPath);
        try {
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            if (file.exists()) file.delete();
            if (!file.createNewFile()) {
                throw new IOException("文件已存在且删除失败，未创建新的文件");
            }
        } catch (IOException e) {
            Logger.e("照片文件创建失败：" + Utils.getExceptionInfo(e));
            Utils.showToast("创建图片失败");
            fab_take_picture.setEnabled(true);
            return;
        }
        fragmentCamera.takePicture(FLASH_ICONS[flash_current]);
    }


    /**
     * Handler on the looper of the thread that creates the activity. It holds the activity only
     * weakly, so a delayed message does not keep the activity alive.
     */
    private static class CameraHandler extends Handler {
        public static final int MESSAGE_SWITCH_MODE = 1;
        WeakReference<ActivityCameraX> wr_activity;

        public CameraHandler(ActivityCameraX activity) {
            this.wr_activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ActivityCameraX activity = wr_activity.get();
            // The activity has been collected: drop any remaining messages and stop.
            if (activity == null) {
                removeCallbacksAndMessages(null);
                return;
            }
            if (msg.what == MESSAGE_SWITCH_MODE) {
                // Alternates implementation: a CameraX fragment is followed by a CameraView one
                // and the other way round, and both write to the same path.
                activity.switchToFragment(activity.fragmentCamera instanceof FragmentCameraX ? new FragmentCameraView(activity.mPath) : new FragmentCameraX(activity.mPath));
                activity.fab_mode.setVisibility(View.GONE);
            }
        }
    }

    protected CameraHandler cameraHandler = new CameraHandler(this);

    /**
     * cameraview组件的相机代码
     */
    public static class FragmentCameraView extends FragmentCamera {
        /**
         * Created in onCreateView. switchFlashMode checks it for null because the activity can
         * call that method before the view exists.
         */
        private CameraView mViewCamera;
        /**
         * Widget callback. Only onPictureTaken does work: it hands the captured bytes to the
         * background thread for saving.
         */
        private CameraView.Callback mCallback = new CameraView.Callback() {

            @Override
            public void onCameraOpened(CameraView cameraView) {
                Logger.d("onCameraOpened");
            }

            @Override
            public void onPictureTaken(final CameraView cameraView, final byte[] data) {
                // The write happens off the main thread. postValue is used because setValue may
                // only be called on the main thread, and observers still receive the result there.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(mPath);
                        // Opening the stream truncates the empty file that takePhoto created;
                        // try-with-resources closes it on both the success and failure paths.
                        try (OutputStream os = new FileOutputStream(file);) {
                            os.write(data);
                            mCameraResult.postValue(new CameraResult(true, Utils.getUri(getContext(), file)));
                        } catch (IOException e) {
                            Logger.e("拍照保存失败：" + Utils.getExceptionInfo(e));
                            mCameraResult.postValue(new CameraResult(false, "拍照保存失败", e));
                        }
                    }
                });
            }

            @Override
            public void onCameraClosed(CameraView cameraView) {
            }
        };
        /**
         * Created lazily by getBackgroundHandler on the first picture; onDestroy quits its thread
         * and clears it.
         */
        private Handler mBackgroundHandler;

        public FragmentCameraView() {
        }

        public FragmentCameraView(@NonNull String path) {
            super(path);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The view is built in code and centred, with wrap-content width and full height.
            // Facing follows mCamera_face, where 1 means back.
            mViewCamera = new CameraView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            mViewCamera.setLayoutParams(params);
            mViewCamera.addCallback(mCallback);
            mViewCamera.setFacing(mCamera_face == 1 ? CameraView.FACING_BACK : CameraView.FACING_FRONT);
            mViewCamera.setAdjustViewBounds(true);
            // The -1 default skips this. An id set by switchToFragment is applied now that the
            // view exists.
            if (mFlash_icon_id > 0) switchFlashMode(mFlash_icon_id);
            return mViewCamera;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The camera opens on resume and stops in onPause, so it is held only while the
            // fragment is resumed. The 16:9 ratio matches the use cases of the CameraX fragment.
            mViewCamera.start();
            mViewCamera.setAspectRatio(AspectRatio.of(16, 9));
        }

        @Override
        public void onPause() {
            mViewCamera.stop();
            super.onPause();
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // quitSafely lets saves already queued finish. It exists only from API 18, so older
            // versions fall back to quit, which drops pending work.
            if (mBackgroundHandler != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mBackgroundHandler.getLooper().quitSafely();
                } else {
                    mBackgroundHandler.getLooper().quit();
                }
                mBackgroundHandler = null;
            }
        }

        @Override
        public boolean switchFlashMode(int flash_icon_id) {
            if (mViewCamera == null) return false;
            int flash_mode;
            // Maps the activity's icon id to a flash mode. The "on" icon means torch here, so the
            // light stays lit during preview. Any unknown id falls back to auto.
            if (flash_icon_id == R.drawable.ic_flash_auto) {
                flash_mode = CameraView.FLASH_AUTO;
            } else if (flash_icon_id == R.drawable.ic_flash_off) {
                flash_mode = CameraView.FLASH_OFF;
            } else if (flash_icon_id == R.drawable.ic_flash_on) {
                flash_mode = CameraView.FLASH_TORCH;
            } else {
                flash_mode = CameraView.FLASH_AUTO;
            }
            mViewCamera.setFlash(flash_mode);
            return true;
        }

        @Override
        public void takePicture(int icon) {
            // The activity's current icon is applied again before each shot.
            switchFlashMode(icon);
            mViewCamera.takePicture();
        }

        /**
         * Returns the single background handler, starting a HandlerThread named "background" on
         * first use. Later calls reuse it until onDestroy quits it.
         */
        private Handler getBackgroundHandler() {
            if (mBackgroundHandler == null) {
                HandlerThread thread = new HandlerThread("background");
                thread.start();
                mBackgroundHandler = new Handler(thread.getLooper());
            }
            return mBackgroundHandler;
        }
    }

    /**
     * CameraX implementation. It supports pinch zoom, double-tap zoom and tap-to-focus, and it
     * captures only after a focus pass on the centre of the view.
     */
    public static class FragmentCameraX extends FragmentCamera {
        /**
         * Set while a focus-and-metering request is in flight; focus ignores new requests until
         * the request's listener clears it.
         */
        private boolean on_focusing = false;//正在对焦
        /**
         * Set by the public takePicture and read once in onFocusResult, which then clears it, so
         * at most one capture follows each focus pass.
         */
        private boolean take_after_focus;//对焦成功后拍照
        private ProcessCameraProvider cameraProvider;
        private ImageCapture mImageCapture;
        private Camera mCamera;
        private PreviewView mViewFinder;
        private ImageAnalysis mAnalysis;
        private Preview mPreview;
        private CameraSelector mCameraSelector;
        private ScaleGestureDetector mScaleGestureDetector;
        private GestureDetector mGestureDetector;

        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Nothing to zoom before binding. The new ratio is the current ratio times the
                // pinch factor, e.g. 2.0 × 1.1 = 2.2.
                if (mCamera == null) return true;
                float currentZoomRatio = mCamera.getCameraInfo().getZoomState().getValue().getZoomRatio();
                float factor = detector.getScaleFactor();
                mCamera.getCameraControl().setZoomRatio(currentZoomRatio * factor);
                return true;
            }
        };

        GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles. If zoomed in at all, linear zoom 0 returns to the minimum;
                // otherwise linear zoom 0.5 goes halfway through the zoom range.
                if (mCamera == null) return true;
                LiveData<ZoomState> zoomState = mCamera.getCameraInfo().getZoomState();
                if (zoomState.getValue().getZoomRatio() > zoomState.getValue().getMinZoomRatio()) {
                    mCamera.getCameraControl().setLinearZoom(0f);
                } else {
                    mCamera.getCameraControl().setLinearZoom(0.5f);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                focus(e.getX(), e.getY());
                return true;
            }
        };


        public FragmentCameraX() {
        }

        public FragmentCameraX(@NonNull String path) {
            super(path);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mViewFinder = new PreviewView(getContext());
            mGestureDetector = new GestureDetector(getContext(), onGestureListener);
            mScaleGestureDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);
            mViewFinder.setScaleType(PreviewView.ScaleType.FIT_CENTER);//与相机保持一致比例
            // Each event goes to the scale detector first. The tap and double-tap detector sees it
            // only while no pinch is in progress, so a pinch does not also trigger tap focus.
            // Returning true keeps the event stream coming.
            mViewFinder.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mScaleGestureDetector.onTouchEvent(event);
                    if (!mScaleGestureDetector.isInProgress()) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    return true;
                }
            });
            return mViewFinder;
        }


        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The provider arrives asynchronously. The listener runs on the main executor, which
            // is the thread CameraX binding requires.
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraProvider = cameraProviderFuture.get();
                        mPreview = new Preview.Builder().setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_16_9).build();
                        ImageCapture.Builder build_imagecapture = new ImageCapture.Builder().setFlashMode(ImageCapture.FLASH_MODE_AUTO).setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_16_9).setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
                        // mCamera_face 1 selects the back lens and 0 the front. A device without
                        // that lens gets a failed result with a message, and nothing is bound.
                        mCameraSelector = new CameraSelector.Builder().requireLensFacing(mCamera_face == 1 ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();
                        if (!cameraProvider.hasCamera(mCameraSelector)) {
                            //没有相机
                            mCameraResult.postValue(new CameraResult(false, "未发现摄像头", null));
                            return;
                        }
                        //必须手动解绑定，多次绑定会异常
                        try {
                            // A failed unbind is reported and logged, but binding still goes
                            // ahead.
                            cameraProvider.unbindAll();
                        } catch (Exception e) {
                            MobclickAgent.reportError(getContext(), e);
                            Logger.e("相机解绑失败：" + Utils.getExceptionInfo(e));
                        }
                        // The bokeh extension is enabled on the builder before build(), and only
                        // where the device reports it for this lens.
                        BokehImageCaptureExtender imageCaptureExtender = BokehImageCaptureExtender.create(build_imagecapture);
                        if (imageCaptureExtender.isExtensionAvailable(mCameraSelector)) {
                            imageCaptureExtender.enableExtension(mCameraSelector);
                        }
                        // A 16:9 analysis use case whose analyzer unbinds it on its first frame
                        // and drops the reference, so it runs for that one frame only.
                        mAnalysis = new ImageAnalysis.Builder().setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_16_9).build();
                        mAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getContext()), new ImageAnalysis.Analyzer() {
                            @Override
                            public void analyze(@NonNull ImageProxy image) {
                                cameraProvider.unbind(mAnalysis);
                                mAnalysis = null;
                            }
                        });
                        mImageCapture = build_imagecapture.build();
                        // Binding to this fragment ties opening and closing of the camera to the
                        // fragment's lifecycle.
                        mCamera = cameraProvider.bindToLifecycle(FragmentCameraX.this, mCameraSelector, mPreview, mImageCapture, mAnalysis);
                        mPreview.setSurfaceProvider(mViewFinder.getSurfaceProvider());//connect the preview to use case
                        // The flash id from switchToFragment is applied only now, because
                        // switchFlashMode needs both mCamera and mImageCapture.
                        if (mFlash_icon_id > 0) switchFlashMode(mFlash_icon_id);
                    } catch (Exception e) {
                        MobclickAgent.reportError(getContext(), e);
                        Logger.e("相机初始化失败：" + Utils.getExceptionInfo(e));
                        Utils.showToast("相机初始化失败");
                    }
                }
            }, ContextCompat.getMainExecutor(getContext()));
        }


        @Override
        public boolean switchFlashMode(int flash_icon_id) {
            // Returns false until binding has finished, so the activity keeps its previous flash
            // icon.
            if (mCamera == null || mImageCapture == null) return false;
            int flash_mode;
            // Unlike the CameraView fragment, "on" maps to flash-on for the shot plus the torch
            // for preview; auto and off turn the torch off.
            if (flash_icon_id == R.drawable.ic_flash_auto) {
                flash_mode = ImageCapture.FLASH_MODE_AUTO;
            } else if (flash_icon_id == R.drawable.ic_flash_off) {
                flash_mode = ImageCapture.FLASH_MODE_OFF;
            } else if (flash_icon_id == R.drawable.ic_flash_on) {
                flash_mode = ImageCapture.FLASH_MODE_ON;
            } else {
                flash_mode = ImageCapture.FLASH_MODE_AUTO;
            }
            mImageCapture.setFlashMode(flash_mode);//拍照用闪光
            mCamera.getCameraControl().enableTorch(flash_mode == ImageCapture.FLASH_MODE_ON);//预览用闪光
            return true;
        }

        @Override
        public void takePicture(int icon) {
            // The public capture first recentres focus, and the real capture runs from
            // onFocusResult.
            // Before the camera is bound, or after its setup failed, a failed result turns the
            // activity's take button back on.
            if (mImageCapture == null || mCamera == null || getContext() == null) {
                mCameraResult.postValue(new CameraResult(false, null, null));
                return;
            }
            // Cancelling an in-flight tap focus completes its future. Its listener clears
            // on_focusing and runs onFocusResult, which sees take_after_focus set and captures,
            // even if the focus call below returned early.
            mCamera.getCameraControl().cancelFocusAndMetering();//取消对焦
            switchFlashMode(icon);
            //取中间点对焦
            take_after_focus = true;
            // Centre point from the view's position plus half its size, using integer halves; e.g.
            // a width of 1080 gives 540.
            focus(mViewFinder.getX() + mViewFinder.getWidth() / 2, mViewFinder.getY() + mViewFinder.getHeight() / 2);

        }

        /**
         * Saves the capture into the file at mPath, over the empty file takePhoto made, and
         * reports through mCameraResult from the main executor.
         */
        private void takePicture() {
            if (mImageCapture == null || mCamera == null || getContext() == null) return;
            ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(new File(mPath)).build();
            mImageCapture.takePicture(options, ContextCompat.getMainExecutor(getContext()), new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    // The saved Uri can be null when saving to a file, so one is built from the
                    // path instead.
                    Uri data = outputFileResults.getSavedUri();
                    if (data == null) data = Utils.getUri(BaseApplication.instance(), new File(mPath));
                    mCameraResult.postValue(new CameraResult(true, data));
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    mCameraResult.postValue(new CameraResult(false, "拍照保存失败", exception));
                    MobclickAgent.reportError(BaseApplication.instance(), exception);
                    Logger.e("拍照保存失败：" + exception.getImageCaptureError() + "->" + Utils.getExceptionInfo(exception));
                }
            });
        }

        /**
         * 对焦事件的回调
         */
        private void onFocusResult(ListenableFuture<FocusMeteringResult> future) {
            try {
                // Capture is delayed 500 ms after focus completes, whether focus succeeded or not.
                // The Handler belongs to the current thread, which is the main thread because the
                // focus listener runs on the main executor.
                if (take_after_focus) {//拍照
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takePicture();
                        }
                    }, 500);

                }
            } catch (Exception e) {
                if (e.getCause() != null && e.getCause() instanceof CameraControl.OperationCanceledException) {
                } else {
                    Logger.log(Log.ERROR, this.getClass().getName(), "focus failed", e);
                }
            }
            // Cleared after every focus result, so a plain tap focus never triggers a capture.
            take_after_focus = false;
        }


        /**
         * 简单点击对焦
         */
        private void focus(float x, float y) {
            // Ignored while another request is running or before binding. The point comes from
            // view coordinates and is used for autofocus, exposure and white balance; the metering
            // is cancelled automatically after 3 seconds.
            if (on_focusing || mCamera == null) return;
            on_focusing = true;
            //同时对焦、测光、白平衡
            MeteringPoint point = mViewFinder.getMeteringPointFactory().createPoint(x, y);
            FocusMeteringAction focusAction = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).addPoint(point, FocusMeteringAction.FLAG_AE).
                    addPoint(point, FocusMeteringAction.FLAG_AWB).
                    setAutoCancelDuration(3, TimeUnit.SECONDS).
                    build();
            final ListenableFuture<FocusMeteringResult> future = mCamera.getCameraControl().startFocusAndMetering(focusAction);
            // on_focusing is cleared before onFocusResult, so new taps are accepted again and a
            // capture can follow.
            future.addListener(() -> {
                on_focusing = false;
                onFocusResult(future);
            }, ContextCompat.getMainExecutor(BaseApplication.instance()));
        }
    }

    //拍照行为，支持当前CameraView与CameraX组件的两种使用方式
    static abstract class FragmentCamera extends BaseFragment {
        /**
         * Each fragment instance has its own LiveData, observed by the activity from
         * switchToFragment. Results are posted from the main thread and from a background thread.
         */
        public MutableLiveData<CameraResult> mCameraResult = new MutableLiveData<>();
        /**
         * -1 means not set; both fragments apply it only when it is greater than zero.
         */
        public int mFlash_icon_id = -1;//闪光灯模式
        public int mCamera_face = 1;//前后置相机，1：后置，0：前置
        /**
         * Target file for the photo; null when the fragment was built through the no-argument
         * constructor.
         */
        protected String mPath;

        /**
         * For the fragment manager, which re-creates a restored fragment through it; the activity
         * then replaces that fragment with one that has the path.
         */
        public FragmentCamera() {
        }

        public FragmentCamera(@NonNull String path) {
            this.mPath = path;
        }

        /**
         * Fluent setter, called by switchToFragment before the fragment is committed.
         */
        public FragmentCamera flash_icon_id(int flash_icon_id) {
            this.mFlash_icon_id = flash_icon_id;
            return this;
        }

        public FragmentCamera camera_face(int camera_face) {
            this.mCamera_face = camera_face;
            return this;
        }

        public LiveData<CameraResult> cameraResult() {
            return mCameraResult;
        }

        /**
         * 切换闪光灯模式
         */
        public abstract boolean switchFlashMode(int flash_icon_id);

        /**
         * 拍照
         */
        public abstract void takePicture(int icon);

        /**
         * Result sent to the activity. A true result comes with data, the photo Uri; a false one
         * comes with an optional message for a toast and the exception, if any.
         */
        static class CameraResult {
            public boolean result;
            public Uri data;
            public String message;
            public Exception error;

            public CameraResult(boolean result, String message, Exception error) {
                this.result = result;
                this.message = message;
                this.error = error;
            }

            public CameraResult(boolean result, Uri data) {
                this.result = result;
                this.data = data;
            }
        }
    }
}
