package com.qs.movementdetect.camera;

/**
 * 拍照结果回调
 */
public interface TakePhotoCallback {
    /**
     * @param success 是否拍照成功
     * @param path    照片保存路径
     */
    void onCapture(boolean success, String path);
}
