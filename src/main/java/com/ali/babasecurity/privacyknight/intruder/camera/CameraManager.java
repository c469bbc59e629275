/*
 * Singleton that drives the front camera on one background HandlerThread to take silent photos and
 * save them with an overlay. The constructor queues a front-camera lookup on that thread, and
 * hasFrontCamera waits briefly for it. startPreview, the capture runnable and the picture callback
 * all run on that same thread and share camera, previewing, displayOrientation and rotation.
 * Callers start a preview on a surface and then call takePicture. The callback saves a JPEG under
 * storageDirectory, restarts the preview and hands the file name to the listener on the main
 * thread, while releaseCamera closes the camera and drops the listener.
 */
package com.ali.babasecurity.privacyknight.intruder.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机管理类
 */
public final class CameraManager implements CameraController {
    private static final String TAG = "CameraManager";

    // Camera instance.
    private Camera camera;

    /**
     * -1 means the lookup has not finished or found no front-facing camera; only the lookup on the
     * handler thread writes it.
     */
    private int frontCameraId = -1;  // Front camera's id.
    /**
     * -1 marks the orientation as not yet computed. startPreview fills this and rotation once and
     * reuses them afterwards, so a later screen rotation does not change them.
     */
    private int displayOrientation = -1;
    private int rotation;

    /**
     * Runs all queued camera work in posting order on the CameraManager thread; hasFrontCamera
     * relies on that first-in, first-out order.
     */
    private final Handler handler;
    private boolean previewing = false;

    /**
     * Set in the finally block, so it turns true after the lookup even when no front camera
     * exists, the API level is below 9, or the lookup throws; volatile so other threads see the
     * change.
     */
    private volatile boolean initialized = false;

    /**
     * 构造方法
     */
    private CameraManager() {
        HandlerThread backgroundThread = new HandlerThread("CameraManager");
        backgroundThread.start();
        Looper looper = backgroundThread.getLooper();
        handler = new Handler(looper);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Find frontCameraId in the background thread when
                // CameraManager is created.
                try {
                    // Below API 9 the cameras cannot be enumerated this way, so frontCameraId
                    // stays -1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        int numberOfCameras = Camera.getNumberOfCameras();
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int i = 0; i < numberOfCameras; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                frontCameraId = i;
                                // The first front-facing camera wins, and the return still runs
                                // the finally block.
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    initialized = true;
                }
            }
        });
    }

    /**
     * 获取实例
     * @return 实例
     */
    public static CameraController getInstance() {
        // The holder interface's field is implicitly static final and is created when
        // InstanceHolder is first used, so the camera thread starts on the first getInstance call.
        return InstanceHolder.instance;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    private Camera openCamera() {
        // Returns null when there is no front camera or when Camera.open throws, for example while
        // another app holds the camera.
        Camera result = null;
        if (frontCameraId != -1) {
            try {
                result = Camera.open(frontCameraId);
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * 查找前置摄像头id
     *
     * @return 前置id
     */
    public static int findFrontCameraId() {
        // Scans synchronously on the calling thread, unlike the cached lookup, and returns the
        // first front-facing index or -1. With zero cameras the loop does not run and -1 is
        // returned.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras < 0) {
            return -1;
        }
        for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return cameraId;
            }
        }
        return -1;
    }

    @Override
    public boolean hasFrontCamera() {
        final Object lock = new Object();
        final Looper looper = handler.getLooper();
        // Waits only while the id is unknown and the caller is not the handler thread. On that
        // thread the posted runnable could not run before this method returns, so waiting would
        // just use up the full 500 ms.
        if (frontCameraId == -1 && looper != null && Thread.currentThread() != looper.getThread()) {
            // Wait up to 500 ms for the background thread to finish looking up frontCameraId.
            synchronized (lock) {
                // The handler runs messages in order, so this runnable runs after the
                // constructor's lookup. Posting while holding lock means notify cannot fire before
                // wait has released the lock.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // After a timeout this can still return false even though a front camera exists.
        return frontCameraId != -1;
    }


    @Override
    public void startPreview(final SurfaceHolder surfaceHolder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the handler thread, so it skips the wait; the lookup already
                    // ran earlier in the same queue.
                    if (!hasFrontCamera()) {
                        return;
                    }
                    // Closes any camera left from an earlier preview before opening it again.
                    releaseCamera();
                    camera = openCamera();
                    if (camera == null) {
                        previewing = false;
                        LogUtil.warn(TAG, "init camera fail: camera is null");
                        return;
                    }
                    Camera.Parameters parameters;

                    if (displayOrientation == -1) {
                        int cameraId = findFrontCameraId();
                        Context context = PrivacyShieldApplication.getInstance().getApplicationContext();
                        displayOrientation = calculateDisplayOrientation(context, cameraId);
                        rotation = calculatePictureRotation(context, cameraId);
                    }


                    parameters = camera.getParameters();
                    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                    Camera.Size pictureSize = null;
                    if (sizes != null) {
                        // Sorts by area, largest first. With 10 sizes, index (int)(10*0.4)=4 picks
                        // the fifth largest; with 1 or 2 sizes, index 0 picks the largest. An
                        // empty list makes get(0) throw, and the outer catch then releases the
                        // camera.
                        Collections.sort(sizes, new Comparator<Camera.Size>() {
                            @Override
                            public int compare(Camera.Size lhs, Camera.Size rhs) {
                                int lhsSize = lhs.height * lhs.width;
                                int rhsSize = rhs.height * rhs.width;
                                return (rhsSize < lhsSize) ? -1 : ((rhsSize == lhsSize) ? 0 : 1);
                            }
                        });
                        int size = sizes.size();
                        int index = (int) (size * 0.4); //2/5
                        pictureSize = sizes.get(index);
                    }
                    if (pictureSize != null) {
                        parameters.setPictureSize(pictureSize.width, pictureSize.height);
                        float ratio = (float) pictureSize.height / pictureSize.width;
                        // Stores the long side over the short side, so the value is at least 1.
                        // For 1600x1200 the ratio 0.75 becomes 1/0.75 ≈ 1.33, and for 1200x1600 it
                        // stays 1.33.
                        PrefsUtils.putFloat("pref.intruder_ratio",
                                (pictureSize.height < pictureSize.width) ? (1 / ratio) : ratio);
                    }

                    parameters.setPictureFormat(ImageFormat.JPEG);
                    camera.setDisplayOrientation(displayOrientation);
                    // rotation goes into the saved JPEG through the parameters, while
                    // displayOrientation only turns the on-screen preview.
                    parameters.setRotation(rotation);
                    camera.setParameters(parameters);
                    // Disabling the shutter sound is only available from API 17.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        camera.enableShutterSound(false);
                    }
                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                    } catch (IOException e) {
                        LogUtil.warn(TAG, e.toString());
                        releaseCamera();
                        return;
                    }

                    camera.startPreview();
                    // previewing gates captureRunnable and is set only after the preview has
                    // actually started.
                    previewing = true;
                } catch (Exception e) {
                    LogUtil.warn(TAG, e.toString());
                    // Any failure during setup leaves no camera open and camera set to null.
                    releaseCamera();
                }
            }
        });
    }

    /**
     * 计算相机旋转的角度
     *
     * @param context  上下文
     * @param cameraId 摄像头id
     * @return 旋转角度  This is the angle that the preview should be rotated
     * to be displayed properly(which is in degrees clockwise)
     */
    public static int calculateDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;

        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        // Sensor orientation 270 with display rotation 0 gives (360-270)%360 = 90, and orientation
        // 270 with rotation 90 gives (360-0)%360 = 0. The camera's facing is not checked here.
        int result = (360 - (degrees + info.orientation) % 360) % 360;
        return result;
    }

    /**
     * 计算相机旋转的角度
     *
     * @param context  上下文
     * @param cameraId 摄像头id
     * @return This is the rotation angle to be filled in
     * Camera.Parameters.
     */
    public static int calculatePictureRotation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        // round to a multiple of 90
        degrees = (degrees + 45) / 90 * 90;
        // compute the correct orientation to use.
        int result;
        // For a front camera, orientation 270 with display rotation 90 gives (270-90+360)%360 =
        // 180. A back camera with orientation 90 and rotation 90 gives (90+90)%360 = 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation - degrees + 360) % 360;
        } else {
            result = (info.orientation + degrees) % 360;
        }
        return result;
    }

    /**
     * 拍摄照片
     * @param l 照片保存后的listener
     * @param imagePath 照片上显示的标签
     * @param time 入侵时间
     */
    @Override
    public void takePicture(ImageSavedListener l, String imagePath, long time) {
        // pictureCallback reads these fields later on the handler thread, so a second call before
        // that capture finishes also overwrites them for the first capture.
        this.imagePath = imagePath;
        this.time = time;
        listener = l;
        // Removing first keeps at most one capture queued, so several calls in a row take one
        // picture.
        handler.removeCallbacks(captureRunnable);
        handler.post(captureRunnable);
    }

    private String imagePath;
    private long time;
    private ImageSavedListener listener;

    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Without a running preview the request is dropped and the listener is never
                // called.
                if (camera != null && previewing) {
                    camera.takePicture(null, null, pictureCallback);
                }
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
                releaseCamera();
            }
        }
    };

    @Override
    public void stopPreview() {
        // Drops a queued capture so it cannot fire after the preview stops. This method runs on
        // the caller's thread, not the handler thread.
        handler.removeCallbacks(captureRunnable);
        try {
            if (camera != null && previewing) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        } finally {
            // The camera stays open; only releaseCamera frees it.
            previewing = false;
        }
    }

    /**
     * 释放拍照
     */
    @Override
    public void releaseCamera() {
        handler.removeCallbacks(captureRunnable);
        try {
            if (camera != null) {
                // With the listener cleared, a picture that arrives after release reports to no
                // one.
                listener = null;
                camera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        } finally {
            // Runs even when stopPreview throws, so the device is released and camera is set to
            // null, which lets startPreview open it again.
            previewing = false;
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    /**
     * Delivered on the looper of the thread that opened the camera, which is the handler thread,
     * so it uses the same fields as the other camera work.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                final String savedPath = saveImage(data, imagePath, time);
                if (listener != null) {
                    // The preview stops after a capture, so it is restarted to allow the next
                    // takePicture; this happens only while a listener is set.
                    camera.stopPreview();
                    camera.startPreview();
                    // A null or empty name means the save failed, so the listener is not called.
                    // The listener starts activities and finishes its screen, so it is called on
                    // the main thread.
                    if (!TextUtils.isEmpty(savedPath)) {
                        // Copying listener first stops a clearListener or releaseCamera call, made
                        // before the main-thread post runs, from nulling it.
                        final ImageSavedListener savedListener = listener;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                savedListener.onImageSaved(savedPath);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
            }
        }
    };

    /**
     * 保存照片
     * @param bytes 照片bytes
     * @param label 当前界面的label
     * @param time 入侵时间
     * @return 照片保存后的path
     */
    private String saveImage(byte[] bytes, String label, long time) {
        // Returns only the bare file name, current millis plus .jpg, and readers rebuild the full
        // path from storageDirectory. Any exception, including a null bitmap from undecodable
        // bytes, makes the result null.
        String photoSavedName = null;
        BufferedOutputStream bos = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Landscape output is turned by 360 - displayOrientation, so with displayOrientation
            // 90 the bitmap rotates by 270 degrees.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                //拍出的照片是横向,需要旋转
                int degrees = 360 - displayOrientation; // displayOrientation 摄像头预览的翻转

                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            Resources resources = PrivacyShieldApplication.getInstance().getResources();
            Bitmap bottomLeltBitmap = BitmapFactory.decodeResource(resources, R.drawable.jc);
            // The card with label and time is drawn only when both are present; otherwise only the
            // corner image is overlaid.
            if (!TextUtils.isEmpty(label) && time > 0) {
                Bitmap cardBitmap = BitmapFactory.decodeResource(resources, R.drawable.k1);
                bitmap = BitmapUtils.createAppCard(bitmap, bottomLeltBitmap, cardBitmap, label, time);
            } else {
                bitmap = BitmapUtils.overlayCorner(bitmap, bottomLeltBitmap);
            }


            // The name comes from the current time, not from the intrusion time passed in.
            photoSavedName = System.currentTimeMillis() + ".jpg";
            File path = new File(storageDirectory);
            if (!path.exists()) {
                path.mkdirs();
            }

            File noMediaFile = new File(storageDirectory + File.separatorChar + ".nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.mkdirs();
            }

            File photo = new File(path, photoSavedName);
            bos = new BufferedOutputStream(new FileOutputStream(photo));
            // Quality 100 writes the overlaid bitmap at full JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

            bitmap.recycle();
        } catch (Exception e) {
            photoSavedName = null;
            e.printStackTrace();
        } finally {
            // Closes again here in case an exception skipped the close above.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return photoSavedName;
    }

    private interface InstanceHolder {
        CameraController instance = new CameraManager();
    }
}
