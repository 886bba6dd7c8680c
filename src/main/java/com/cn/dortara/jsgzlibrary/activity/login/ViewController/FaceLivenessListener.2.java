/*
 * Turns FaceApi callbacks into actions on MyNewFaceActivity, posting every UI change through
 * runOnUiThread so it runs on the main thread. Face detection results update the warning texts and
 * the overlay image. A passed liveness check hands the bitmap to FaceSaveRunnable, and a failed
 * one closes the activity.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.graphics.Bitmap;
import android.view.View;

import com.cn.dortara.jsgzlibrary.R;
import com.dortara.face.api.FaceApi;

class FaceLivenessListener implements FaceApi.LivenessCallbackListener {
    final MyNewFaceActivity activity;

    FaceLivenessListener(MyNewFaceActivity myNewFaceActivity) {
        this.activity = myNewFaceActivity;
    }


    /**
     * Only the Bitmap form of the result is acted on; this raw-data form is left empty.
     */
    @Override
    public void onLivenessResult(boolean isLive, byte[] imageData, int dataWidth, int dataHeight, int rotation, boolean mirror, int[] faceInfo) {
    }

    @Override
    public void onLivenessResult(boolean isLive, Bitmap bimg) {
        //isLive=true活体认证通过
        if (isLive) {
            activity.runOnUiThread(new FaceSaveRunnable(this, bimg));
        } else {
            // A failed check closes the face screen without offering a retry.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    @Override
    public void onFaceDetect(boolean hasFace, byte[] imageData, int dataWidth, int dataHeight, int rotation, boolean mirror, int[] faceInfo) {
        if (hasFace) {
            // faceInfo[2] is compared with 60% of the latest frame's shorter side. With faceSize
            // 720, any value above 432 shows the move-back prompt; before the first frame faceSize
            // is 0, so any positive value does.
            if (faceInfo[2] > activity.faceSize * 0.6) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.topWarnText.setVisibility(View.GONE);
                        activity.bottomWarnText.setText("请将脸部离远一点");

                        activity.faceImage.setImageResource(R.mipmap.facex);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The top warning is visible only in this in-range state; every other
                        // branch hides it.
                        activity.topWarnText.setVisibility(View.VISIBLE);
                        activity.bottomWarnText.setText("很好，保持脸正对屏幕");
                        activity.faceImage.setImageResource(R.mipmap.face2);
                    }
                });
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.topWarnText.setVisibility(View.GONE);
                    activity.bottomWarnText.setText("请将脸正对屏幕");

                    activity.faceImage.setImageResource(R.mipmap.facex);
                }
            });
        }
    }
}
