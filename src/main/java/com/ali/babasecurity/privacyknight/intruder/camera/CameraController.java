package com.ali.babasecurity.privacyknight.intruder.camera;

import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;

public interface CameraController {

    /**
     * Computed once, when the interface is first loaded. Photos are written here, and list items
     * resolve their imagePath against this folder.
     */
    String storageDirectory = Environment.getExternalStorageDirectory().getPath() + File.separatorChar
            + "privacyknight";

    interface ImageSavedListener {
        /**
         * Receives the file name only, not the full path.
         */
        void onImageSaved(String imagePath);
    }

    /**
     * 启动预览
     *
     * @param surfaceHolder 预览的surfaceHolder
     */
    void startPreview(SurfaceHolder surfaceHolder);

    /**
     * 拍摄照片
     * @param listener 照片保存后的listener
     * @param imagePath 照片上显示的标签
     * @param intruedTime 入侵时间
     */
    void takePicture(ImageSavedListener listener, String imagePath, long intruedTime);

    /**
     * 停止预览; the camera stays open until releaseCamera.
     */
    void stopPreview();

    /**
     * 释放相机
     */
    void releaseCamera();

    /**
     * 释放监听器
     */
    void clearListener();


    /**
     * 是否已经初始化
     *
     * @return if initialized, return true.
     */
    boolean isInitialized();

    /**
     * 是否拥有前置摄像头
     *
     * @return 是否拥有前置摄像头
     */
    boolean hasFrontCamera();

}
