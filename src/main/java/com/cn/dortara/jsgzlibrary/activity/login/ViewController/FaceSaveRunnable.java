/*
 * Saves the bitmap that passed the liveness check and starts its upload, running on the UI thread.
 * The camera is stopped first, and the bitmap is written to DortaraNotaryApi.rootpath under the name
 * Userface. On success that file's path goes to uploadFace; on a save failure the camera restarts
 * so detection can resume.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.graphics.Bitmap;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.BitmapScaler;
import com.cn.dortara.jsgzlibrary.utils.ResultCallback;

class FaceSaveRunnable implements Runnable {
    private final Bitmap bitmap;
    final FaceLivenessListener listener;

    FaceSaveRunnable(FaceLivenessListener livenessListener, Bitmap bitmap) {
        this.listener = livenessListener;
        this.bitmap = bitmap;
    }

    public void run() {
        // Acts only while the camera is started, so a further live result arriving after the stop
        // does nothing until the camera is started again.
        if (listener.newFaceActivity.cameraView.isStarted()) {
            listener.newFaceActivity.cameraView.stop();
            BitmapScaler.saveBitmap(bitmap, DortaraNotaryApi.rootpath, DortaraNotaryApi.Userface, new ResultCallback() {
                @Override
                public void onSuccess() {
                    listener.newFaceActivity.uploadFace(DortaraNotaryApi.rootpath + "/" + DortaraNotaryApi.Userface);
                }

                @Override
                public void onFailure() {
                    listener.newFaceActivity.cameraView.start();
                }
            });
        }
    }
}
