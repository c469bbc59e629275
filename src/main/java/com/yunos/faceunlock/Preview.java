/*
 * Hosts a camera preview on a TextureView beneath stacked overlay images and drives the visuals of
 * a face capture and unlock screen. The owner supplies the camera and its id, its CameraInfo, the
 * window manager and a frame callback. Once both a camera and a surface texture exist, a
 * background thread sets orientation and parameters and starts the preview, whichever of setCamera
 * or onSurfaceTextureAvailable comes second. Each preview frame may be mirrored in place and is
 * then handed to the supplied callback. onLayout fits the preview to the view's aspect ratio;
 * setFaceImage uses that ratio to crop a captured face, save it and show blurred versions, which
 * playUnlockAnimation then fades, shrinks and slides away.
 */
package com.yunos.faceunlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own frame callback, TextureView surface listener and click listener for the guide
 * button, so the owner only wires in collaborators through the setters at the end.
 */
@TargetApi(14)  // Requires Ice Cream Sandwich
public class Preview extends RelativeLayout implements PreviewCallback, TextureView.SurfaceTextureListener, View.OnClickListener {

    private WindowManager windowManager;
    private Window window;
    /**
     * Receives every preview frame after any mirroring in onPreviewFrame; while it is null, frames
     * are dropped.
     */
    PreviewCallback previewCallback;
    private Camera camera;
    /**
     * Stored by setCamera and used to query CameraInfo again for each frame.
     */
    private int cameraId;
    /**
     * Supplied through setCameraInfo; the preview start-up thread reads its orientation and
     * facing, so it has to be set before preview starts.
     */
    private CameraInfo cameraInfo;
    /**
     * Filled once by getCameraParameters from the first attached camera and then reused, so every
     * later edit goes to that same object.
     */
    private Parameters cachedParameters = null;
    /**
     * Static, so the first instance that gets a camera fetches the preview size list and all later
     * instances share it.
     */
    private static List<Size> supportedSizes = null;
    private SurfaceTexture surfaceTexture;
    /**
     * setCamera, the surface callbacks and the preview start-up thread all hold this lock, so a
     * release cannot interleave with parameter setup.
     */
    private Object cameraLock = new Object();
    private TextureView cameraView;
    ImageView faceCover;
    private ImageView innerCircleBlue, innerCircle, outCircle, checkIcon;
    ImageView faceBlur;
    private ImageView faceBlurPart1, faceBlurPart2;
    private PreviewController controller;
    private View faceBlurContainer;
    View transitionViews;
    View cancelUnlock;
    View starContainer;
    private ImageView faceClear;
    TextView hintText;
    View cameraGuide;
    /**
     * The system clears the hide-navigation flag when the user touches the screen, so each tap on
     * the camera view sets it again; nothing happens before setWindow is called.
     */
    private OnClickListener fullscreenClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (window != null) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }
    };
    /**
     * Set by setCamera so that the next onLayout recomputes the transform even when the bounds did
     * not change.
     */
    private boolean needsLayout = false;
    /**
     * Width over height of this view, written by onLayout and used by setFaceImage to crop; it
     * stays 0 until a layout has run with a camera attached.
     */
    private float viewRatio;
    /**
     * Chosen once in onLayout and kept afterwards; null when the camera lists neither 640x480 nor
     * 480x640.
     */
    private Camera.Size previewSize;
    /**
     * Display orientation in quarter turns, 0 to 3, written by the preview start-up thread.
     */
    private int previewRotation;
    private AnimatorSet animatorSequence;
    private ArrayList<Animator> animators;
    private AnimatorSet scaleSet, fadeSet, slideSet;
    /**
     * Holds one centred 400 by 400 region in the camera's -1000 to 1000 area coordinates, which is
     * the middle fifth of each axis, with weight 1.
     */
    private List<Area> meteringAreas;
    private String faceAction;

    public Preview(Context context) {
        super(context);
        initViews(context);
    }

    public Preview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Preview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the overlay layout into this view and caches its children, so every id used here
     * must exist in that layout or construction fails on a cast or a null.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.preview, this);

        cameraView = (TextureView) findViewById(R.id.camera_view);
        cameraView.setOnClickListener(fullscreenClickListener);
        cameraView.setSurfaceTextureListener(this);

        faceCover = (ImageView) findViewById(R.id.face_cover);
        innerCircleBlue = (ImageView) findViewById(R.id.inner_circle_blue);
        innerCircle = (ImageView) findViewById(R.id.inner_circle);
        outCircle = (ImageView) findViewById(R.id.out_circle);
        checkIcon = (ImageView) findViewById(R.id.check);
        faceBlur = (ImageView) findViewById(R.id.face_blur);
        faceBlurPart1 = (ImageView) findViewById(R.id.face_blur_part1);
        faceBlurPart2 = (ImageView) findViewById(R.id.face_blur_part2);
        faceBlurContainer = findViewById(R.id.face_blur_container);
        transitionViews = findViewById(R.id.transition_views);
        faceClear = (ImageView) findViewById(R.id.face_clear);
        cancelUnlock = findViewById(R.id.cancel_unlock);
        meteringAreas = new ArrayList<Camera.Area>();
        Rect rect = new Rect(-200, -200, 200, 200);
        Camera.Area metering = new Camera.Area(rect, 1);
        meteringAreas.add(metering);
        hintText = (TextView) findViewById(R.id.hint);
        cameraGuide = findViewById(R.id.camera_guide);
        View button = findViewById(R.id.face_guide_btn);
        button.setOnClickListener(this);

        appContext = context;

        // 初始化 Animators
        animators = new ArrayList<Animator>();
        scaleSet = new AnimatorSet();
        fadeSet = new AnimatorSet();
        slideSet = new AnimatorSet();
        // Created empty here and filled by playUnlockAnimation.
        animatorSequence = new AnimatorSet();

        scaleSet.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Only an explicit landscape configuration gives false; an undefined or square orientation
     * counts as portrait.
     */
    private boolean isPortrait() {
        int rotation = getResources().getConfiguration().orientation;
        if (rotation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int previewHeight = getMeasuredHeight();
        int previewWidth = getMeasuredWidth();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The star ticker's loop ends only on interrupt, so it is stopped here before the view
        // leaves the window.
        if (starThread != null) {
            starThread.interrupt();
            starThread = null;
        }
        super.onDetachedFromWindow();
    }

    private Thread starThread;

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Acts only while a camera is attached and either the bounds changed or setCamera asked for a
     * relayout. It scales the TextureView content so the preview keeps its own aspect ratio
     * instead of being stretched to fill the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (camera != null) {
            if (changed || this.needsLayout) {
                final int width = right - left;
                final int height = bottom - top;

                needsLayout = false;

                viewRatio = (float) width / height;

                // The search runs only while previewSize is null, so the first match stays fixed
                // for all later layouts.
                if (previewSize == null) {
                    Camera.Size newSize = null;
                    isPortrait();
                    if (supportedSizes != null) {
                        for (Camera.Size size : supportedSizes) {
                            if ((size.width == 480 && size.height == 640)
                                    || (size.width == 640 && size.height == 480)) {
                                newSize = size;
                                break;
                            }
                        }
                    }
                    previewSize = newSize;
                }

                // Used when no 4:3 size was found, which gives a square aspect.
                int previewWidth = 100;
                int previewHeight = 100;

                if (previewSize != null) {
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                }

                // Below, previewHeight is set against the view width and previewWidth against the
                // view height; in landscape the two values are swapped first so that pairing still
                // matches the displayed image.
                if (!isPortrait()) {
                    int tmp = previewWidth;
                    previewWidth = previewHeight;
                    previewHeight = tmp;
                }

                final float viewRatioClear = (float) width / previewHeight;
                final float viewRatioBlur = (float) height / previewWidth;
                Matrix mClear = new Matrix();
                // Example: a 1080x1920 portrait view with a 640x480 size gives viewRatioClear
                // 1080/480 = 2.25 and viewRatioBlur 1920/640 = 3.0, so x is scaled by
                // 480*1920/(640*1080) = 1.33. The scale is about the origin, so the overflow is
                // cut at the right or bottom edge.
                if (viewRatioBlur > viewRatioClear) {
                    float xscale = (float) previewHeight * height / (previewWidth * width);
                    mClear.setScale(xscale, 1);
                } else {
                    float yscale = (float) previewWidth * width / (previewHeight * height);
                    mClear.setScale(1, yscale);
                }
                // Children are laid out again at full size after super.onLayout so the camera view
                // and both overlays cover the whole view.
                cameraView.layout(0, 0, width, height);
                cameraView.setTransform(mClear);
                faceCover.layout(0, 0, width, height);
                faceBlur.layout(0, 0, width, height);
            }
        }
    }

    /**
     * When shown, a ticker thread picks a random star about once a second, and a Handler shows
     * only that star. The Handler is created here on the calling thread's looper, so this must be
     * called from a thread that has one, such as the UI thread. The method does nothing while
     * starContainer is null.
     */
    public final void setStarsVisible(boolean starVisible) {
        if (starContainer != null) {
            int visibility = starVisible ? View.VISIBLE : View.GONE;
            starContainer.setVisibility(visibility);
            if (starVisible) {
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Every star is hidden first, then only the one numbered 0 to 4 is shown;
                        // any other value leaves all five hidden.
                        int w = msg.what;
                        View star1 = findViewById(R.id.preview_star_1);
                        View star2 = findViewById(R.id.preview_star_2);
                        View star3 = findViewById(R.id.preview_star_3);
                        View star4 = findViewById(R.id.preview_star_4);
                        View star5 = findViewById(R.id.preview_star_5);
                        star1.setVisibility(View.GONE);
                        star2.setVisibility(View.GONE);
                        star3.setVisibility(View.GONE);
                        star4.setVisibility(View.GONE);
                        star5.setVisibility(View.GONE);
                        switch (w) {
                        case 0:
                            star1.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            star2.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            star3.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            star4.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            star5.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                        }
                    }
                };
                // Interrupting the previous ticker keeps a single thread posting messages.
                if (starThread != null) {
                    starThread.interrupt();
                }
                starThread = new Thread(new Runnable() {
                    int count = 0;
                    long lastTick = System.currentTimeMillis();

                    @Override
                    public void run() {
                        // Checks the clock on every pass and sends one message each time more than
                        // 1000 ms have passed. While running is false, ticks still advance but
                        // nothing is sent; the loop ends only when the thread is interrupted.
                        while (!Thread.currentThread().isInterrupted()) {
                            if (System.currentTimeMillis() - lastTick > 1000) {
                                lastTick = System.currentTimeMillis();
                                int r = getRandom();
                                if (running) {
                                    Message m = new Message();
                                    m.what = r;
                                    handler.sendMessage(m);
                                }
                            }
                        }
                    }

                });
                starThread.start();
            }
        }
    }

    /**
     * Configures and starts the preview on a new thread. The thread waits for cameraLock, so when
     * started from setCamera or onSurfaceTextureAvailable it begins only after that caller
     * releases the lock, and it does nothing if the camera was released in between.
     * setWindowManager and setCameraInfo must have been called first; otherwise the
     * NullPointerException lands in the RuntimeException handler and is only logged, and no
     * preview starts.
     */
    private void startPreviewThread() {
        previewThread = new Thread() {
            public void run() {
                try {
                    synchronized (cameraLock) {
                        if (camera != null) {
                            camera.setPreviewTexture(cameraView.getSurfaceTexture());


                            int previewRotation = 0;
                            switch (windowManager.getDefaultDisplay().getRotation()) {
                            case Surface.ROTATION_0:
                                previewRotation = 0;
                                break;
                            case Surface.ROTATION_90:
                                previewRotation = 90;
                                break;
                            case Surface.ROTATION_180:
                                previewRotation = 180;
                                break;
                            case Surface.ROTATION_270:
                                previewRotation = 270;
                                break;
                            default:
                                Log.d("FULPreview", "Bad rotation value in setupPreview()");
                            }

                            // Example: a front camera with orientation 270 on a display at
                            // ROTATION_0 gives (0 + 270) % 360 = 270, and the mirror step turns
                            // that into 90, so previewRotation becomes 1. A back camera with
                            // orientation 90 at ROTATION_90 gives 180 and previewRotation 2.
                            int orientation = (previewRotation + cameraInfo.orientation) % 360;

                            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                                orientation = (360 - orientation) % 360; // compensate the mirror
                            }
                            camera.setDisplayOrientation(orientation);
                            Preview.this.previewRotation = orientation / 90;

                            Camera.Parameters parameters = getCameraParameters();
                            // The camera is set to 640x480 here regardless of the size picked in
                            // onLayout.
                            parameters.setPreviewSize(640, 480);

                            // Metering areas are applied only when the camera reports support for
                            // at least one.
                            if (parameters.getMaxNumMeteringAreas() > 0) {
                                parameters.setMeteringAreas(meteringAreas);
                            }
                            // Above API 22 the first reported fps range is applied as both the
                            // minimum and the maximum bound.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
                                if (fpsRanges != null && fpsRanges.size() > 0) {
                                    parameters.setPreviewFpsRange(fpsRanges.get(0)[0], fpsRanges.get(0)[1]);
                                }
                            }
                            camera.setParameters(parameters);
                            // The callback is registered again here because
                            // onSurfaceTextureDestroyed clears it.
                            camera.setPreviewCallback(Preview.this);
                            camera.startPreview();
                        }
                    }
                }
                catch (IOException e) {
                    Log.d("PreviewLog", "IOException caused by onSurfaceTextureAvailable()", e);
                } catch (RuntimeException e) {
                    Log.d("PreviewLog", "Runtime Exception during Preview startup", e);
                }
            }
        };
        previewThread.start();
    }

    private Thread previewThread;
    private Context appContext;

    /**
     * Created on the first call and reused afterwards.
     */
    public PreviewController getController() {
        if (controller == null) {
            controller =  new PreviewController();
        }
        return controller;
    }

    /**
     * Returns null only while no camera has been attached and nothing is cached.
     */
    private Parameters getCameraParameters() {
        if (camera != null && cachedParameters == null) {
            cachedParameters = camera.getParameters();
        }
        return cachedParameters;
    }

    final class PreviewController {

        private PreviewController() {
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewCallback != null) {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                // This local shadows the cameraInfo field set through setCameraInfo. The id passed
                // is the cameraId given to setCamera.
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                boolean isLandscape = false;
                // mirror the frame on Nexus 6 / 6P
                if (("Nexus 6".equalsIgnoreCase(android.os.Build.MODEL)
                        ||  "Nexus 6P".equalsIgnoreCase(android.os.Build.MODEL)) && (cameraInfo.orientation == 90)) {
                    isLandscape = true;
                }

                // Mirrors the frame horizontally in place. The data is treated as semi-planar YUV:
                // a w*h luma plane followed by h/2 rows of w bytes, each holding interleaved
                // two-byte chroma pairs.
                if (isLandscape) {
                    int w = parameters.getPreviewSize().width;
                    int h = parameters.getPreviewSize().height;
                    // For luma, each row swaps byte x with byte w-1-x across its left half.
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w / 2; x++) {
                            byte tmp = data[y * w + x];
                            data[y * w + x] = data[y * w + w - 1 - x];
                            data[y * w + w - 1 - x] = tmp;
                        }
                    }
                    // Chroma pairs are swapped whole, so the two bytes inside a pair keep their
                    // order. Example with w=640, h=480: chroma rows start at 307200 + y*640, and
                    // pair x from 0 to 159 swaps with pair 319-x, covering all 320 pairs of the
                    // row.
                    for (int y = 0; y < h / 2; y++) {
                        for (int x = 0; x < w / 4; x++) {
                            byte uTmp = data[w * h + y * w + x * 2];
                            byte vTmp = data[w * h + y * w + x * 2 + 1];
                            data[w * h + y * w + x * 2] = data[w * h + y * w + (w / 2 - 1 - x) * 2];
                            data[w * h + y * w + x * 2 + 1] = data[w * h + y * w + (w / 2 - 1 - x) * 2 + 1];
                            data[w * h + y * w + (w / 2 - 1 - x) * 2] = uTmp;
                            data[w * h + y * w + (w / 2 - 1 - x) * 2 + 1] = vTmp;
                        }
                    }
                }
                this.previewCallback.onPreviewFrame(data, camera);
            }
        }
    }

    /**
     * Builds and starts a four-stage sequence. First the inner blue circle fades in over 500 ms.
     * Next comes the 500 ms scale stage, where the check icon starts 200 ms in and runs 300 ms.
     * Then the outer circle, check and cover fade over 200 ms, and finally the two blurred halves
     * slide apart over 200 ms. The whole run lasts about 1400 ms before the listener's end
     * callback.
     */
    public final void playUnlockAnimation(Animator.AnimatorListener animatorListener) {
        // 快速消失解锁动画
        final int outCircleDuration = 500;
        ObjectAnimator innerCircleBlueAlpha = ObjectAnimator.ofFloat(innerCircleBlue, "alpha", 0.0f, 1.0f).setDuration(500);
        innerCircleBlueAlpha.setStartDelay(0);

        ObjectAnimator cancelUnlockAlpha = ObjectAnimator.ofFloat(cancelUnlock, "alpha", 1.0f, 0.0f).setDuration(outCircleDuration);
        ObjectAnimator faceClearAlpha = ObjectAnimator.ofFloat(faceClear, "alpha", 1.0f, 0.0f).setDuration(outCircleDuration);

        ObjectAnimator innerCircleBlueScaleXDestroy = ObjectAnimator.ofFloat(innerCircleBlue, "alpha", 1.0f, 0.0f).setDuration(outCircleDuration);
        ObjectAnimator innerCircleScaleXDestroy = ObjectAnimator.ofFloat(innerCircle, "alpha", 1.0f, 0.0f).setDuration(outCircleDuration);
        ObjectAnimator checkScaleXDestroy = ObjectAnimator.ofFloat(checkIcon, "alpha", 0.0f, 1.0f).setDuration(300);
        checkScaleXDestroy.setStartDelay(200);

        ObjectAnimator outCircleScaleX = ObjectAnimator.ofFloat(outCircle, "scaleX", 1.0f, 0.33f).setDuration(outCircleDuration);
        ObjectAnimator outCircleScaleY = ObjectAnimator.ofFloat(outCircle, "scaleY", 1.0f, 0.33f).setDuration(outCircleDuration);
        ObjectAnimator checkScaleX = ObjectAnimator.ofFloat(checkIcon, "scaleX", 1.5f, 1.0f).setDuration(300);
        checkScaleX.setStartDelay(200);
        ObjectAnimator checkScaleY = ObjectAnimator.ofFloat(checkIcon, "scaleY", 1.5f, 1.0f).setDuration(300);
        checkScaleY.setStartDelay(200);

        animators.add(cancelUnlockAlpha);
        animators.add(faceClearAlpha);

        animators.add(innerCircleBlueScaleXDestroy);
        animators.add(innerCircleScaleXDestroy);
        animators.add(checkScaleXDestroy);

        animators.add(outCircleScaleX);
        animators.add(outCircleScaleY);
        animators.add(checkScaleX);
        animators.add(checkScaleY);

        // Every scale-stage animator starts together, so only their own delays and durations set
        // the timing inside the stage.
        scaleSet.playTogether(animators);


        // 脸消失动画
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int h = dm.heightPixels;
        final int faceDuration = 200;
        ObjectAnimator outCircleAlpha = ObjectAnimator.ofFloat(outCircle, "alpha", 1.0f, 0.0f);
        ObjectAnimator checkIconAlpha = ObjectAnimator.ofFloat(checkIcon, "alpha", 1.0f, 0.0f);

        outCircleAlpha.setDuration(faceDuration);
        checkIconAlpha.setDuration(faceDuration);

        ObjectAnimator faceCoverAlpha = ObjectAnimator.ofFloat(faceCover, "alpha", 1.0f, 0.0f);
        faceCoverAlpha.setDuration(faceDuration);
        fadeSet.playTogether(outCircleAlpha, checkIconAlpha, faceCoverAlpha);


        // 上下滑动
        final int slideDuration = 200;
        // The top half moves up and the bottom half moves down by the full screen height, so both
        // leave the screen from any starting position.
        ObjectAnimator faceBlurPart1TanslationY = ObjectAnimator.ofFloat(faceBlurPart1, "translationY", 0.0f, (float) -h);
        faceBlurPart1TanslationY.setDuration(slideDuration);
        ObjectAnimator faceBlurPart2TanslationY = ObjectAnimator.ofFloat(faceBlurPart2, "translationY", 0.0f, (float) h);
        faceBlurPart2TanslationY.setDuration(slideDuration);

        slideSet.playTogether(faceBlurPart1TanslationY, faceBlurPart2TanslationY);

        animatorSequence.playSequentially(innerCircleBlueAlpha, scaleSet, fadeSet, slideSet);
        animatorSequence.addListener(animatorListener);
        animatorSequence.start();
    }

    boolean enabled = false;

    // virtual stars
    Random random = new Random();
    boolean running = true;
    boolean locked = false;
    long startTime = System.currentTimeMillis();

    /**
     * Returns 0 to 4; the remainder by 6 leaves those values unchanged, so each value names one of
     * the five stars.
     */
    final int getRandom() {
        return random.nextInt(5) %6;
    }
    public final void showBackground() {
        faceCover.setImageResource(R.drawable.facelock_bg_new);
        transitionViews.setVisibility(View.VISIBLE);
    }

    public final void showHint(int resId) {
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(resId);
    }

    public void setHintVisibility(int visibility) {
        hintText.setVisibility(visibility);
    }

    /**
     * Read by the writer thread in setFaceImage to choose the file name.
     */
    public void setFaceAction(String action) {
        faceAction = action;
    }

    /**
     * Crops the captured bitmap to the view's aspect ratio. With isBlur it saves a copy and shows
     * a blurred full image; otherwise it shows the clear image plus a blurred copy split into
     * halves for the unlock slide. It relies on onLayout having set viewRatio. The source bitmap
     * is recycled in both branches, so the caller must not use it afterwards.
     */
    public final void setFaceImage(Bitmap bitmap, boolean isBlur) {
        Log.d("PreviewLog", "view ratio is " + viewRatio);
        // 计算比例
        Bitmap bm;
        // Example: a 640x480 bitmap in a 0.5625 view is wider, so w = 480*0.5625 = 270 and the
        // left 270x480 strip is kept. A 480x640 bitmap in a 1.0 view instead keeps a 480x480 block
        // starting at y = (640-480)/2 = 80.
        if ((float)bitmap.getWidth() / (float)bitmap.getHeight() > viewRatio) {
            int w = (int)((float)bitmap.getHeight() * viewRatio);
            bm = Bitmap.createBitmap(bitmap, 0, 0, w, bitmap.getHeight());
        } else {
            int h = (int)((float)bitmap.getWidth() / viewRatio);
            bm = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - h) / 2, bitmap.getWidth(), h);
        }

        // The writer thread gets its own ARGB_8888 copy, so the JPEG encoding runs off the calling
        // thread and recycles only that copy after writing.
        final Bitmap b = bm.copy(Bitmap.Config.ARGB_8888, false);
        if (isBlur) {
            Thread fileWriter = new Thread() {
                @Override
                public void run() {
                    String faceImageName = "faceImage.jpg";
                    // SET_SECOND_FACE writes secondFaceImage.jpg; any other action, including
                    // null, writes faceImage.jpg. Both go under files/privacyknight in app storage
                    // and replace an earlier file of the same name.
                    if ("SET_SECOND_FACE".equals(faceAction)) {
                        faceImageName = "secondFaceImage.jpg";
                    }
                    String filePath = appContext.getFilesDir().getPath() + File.separatorChar + "privacyknight";
                    File f = new File(filePath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    File file = new File(f, faceImageName);
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(new FileOutputStream(file));
                        // JPEG at quality 50.
                        b.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        stream.flush();
                        stream.close();
                        b.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            };
            fileWriter.start();
            bitmap.recycle();

            // Set image
            int radius = 20;
            // Blurred with radius 20 and shown in place of the cover image.
            bm = BlurUtil.blur(bm, radius);
            faceBlur.setImageBitmap(bm);
            faceBlur.setVisibility(View.VISIBLE);
            faceCover.setVisibility(View.GONE);
        } else {
            bitmap.recycle();
            {
                faceClear.setImageBitmap(bm);
                faceClear.setVisibility(VISIBLE);
                Bitmap blurBitmap = Bitmap.createBitmap(bm);
                blurBitmap = BlurUtil.blur(blurBitmap, 40);

                // 构造上下两部分
                int h = blurBitmap.getHeight();
                int w = blurBitmap.getWidth();

                Bitmap part1 = Bitmap.createBitmap(blurBitmap, 0, 0, w, h / 2);
                Bitmap part2 = Bitmap.createBitmap(blurBitmap, 0, h / 2, w, h / 2);

                faceBlurPart1.setImageBitmap(part1);
                faceBlurPart2.setImageBitmap(part2);
                faceBlurContainer.setVisibility(View.VISIBLE);
                // Alpha 0 hides the live preview while the view itself stays visible and laid out.
                cameraView.setAlpha(0);
            }
        }
    }

    /**
     * Set by the preview start-up thread; it stays 0 until a preview has started.
     */
    public int getPreviewRotation() {
        return previewRotation;
    }

    /**
     * The size picked in onLayout; before a layout with a camera (a window that was never laid
     * out) it is the camera's own preview size, and null only without a camera.
     */
    public Size getPreviewSize() {
        if (previewSize == null && camera != null) {
            return getCameraParameters().getPreviewSize();
        }
        return previewSize;
    }

    /**
     * Stores the surface and starts preview if a camera is already attached; otherwise setCamera
     * starts it later.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (cameraLock) {
            this.surfaceTexture = surface;
            if (camera != null) {
                startPreviewThread();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The frame callback is cleared before stopping so no frames arrive during teardown, and
     * returning true lets the TextureView release the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            }
            surfaceTexture = null;
            return true;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * A non-null camera is attached and registered for frames, and the shared size list is fetched
     * on first use. Preview starts if the surface already exists and no start-up thread was made,
     * and a relayout is forced. A null camera releases the current one: preview stops, the texture
     * is detached and the start-up thread reference is cleared. cameraId is stored in both cases,
     * and any exception is printed rather than thrown.
     */
    public final void setCamera(Camera camera, int cameraId) {
        synchronized (cameraLock) {
            try {
                this.cameraId = cameraId;
                if (camera != null) {
                    this.camera = camera;
                    this.camera.setPreviewCallback(this);
                    if (supportedSizes == null) {
                        supportedSizes = getCameraParameters().getSupportedPreviewSizes();
                    }
                    if (previewThread == null && surfaceTexture != null) {
                        startPreviewThread();
                    }
                    this.needsLayout = true;
                    requestLayout();
                } else if (this.camera != null) {
                    this.camera.stopPreview();
                    this.camera.setPreviewTexture(null);
                    this.camera = null;
                    if (previewThread != null && previewThread.isAlive()) {
                        previewThread.interrupt();
                    }
                    previewThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The guide button opens the system settings screen. FLAG_ACTIVITY_NEW_TASK lets the start
     * work from a non-Activity context, and any failure is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.face_guide_btn) {
            try {
                Intent intent = new Intent("android.settings.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Throwable e) {
            }
        }
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }
}
