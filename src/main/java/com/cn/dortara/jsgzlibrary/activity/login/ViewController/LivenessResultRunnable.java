/*
 * Runs on the UI thread after a successful liveness result: it stops the camera, saves the face
 * bitmap as DortaraNotaryApi.Userface under rootpath, then uploads that file through the activity's
 * uploadFace.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.graphics.Bitmap;

import com.cn.dortara.jsgzlibrary.utils.BitmapScaler;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ResultCallback;

/**
 * 处理人脸处理上传
 */
class LivenessResultRunnable implements Runnable {
    final Bitmap bitmap;
    final FaceLivenessListener listener;
    LivenessResultRunnable(FaceLivenessListener livenessListener, Bitmap image) {
        listener = livenessListener;
        bitmap = image;
    }

    @Override
    public void run() {
        // Acts only while the camera is running, so a result arriving after the camera was stopped
        // does nothing.
        if (listener.activity.cameraView.isStarted()) {
            listener.activity.cameraView.stop();
            BitmapScaler.saveBitmapAsync(bitmap, DortaraNotaryApi.rootpath, DortaraNotaryApi.Userface, new ResultCallback() {
                @Override
                public void onSuccess() {
                    listener.activity.uploadFace(DortaraNotaryApi.rootpath + "/" + DortaraNotaryApi.Userface);
                }

                @Override
                public void onFailure() {
                    // If saving fails, the camera is restarted so detection can continue.
                    listener.activity.cameraView.start();
                }
            });
        }
    }
}
