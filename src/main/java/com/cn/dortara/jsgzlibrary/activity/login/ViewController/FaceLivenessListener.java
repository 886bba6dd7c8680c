/*
 * Receives FaceApi callbacks for the FaceImageToSignActivity or the MyNewFaceActivity it holds and
 * applies them on that activity's UI thread. Face detection results choose one of three hint
 * states. For FaceImageToSignActivity a successful liveness result hands the bitmap to
 * LivenessResultRunnable, and a failed one reports a timeout and closes every activity. For
 * MyNewFaceActivity a passed liveness check hands the bitmap to FaceSaveRunnable, and a failed one
 * closes the activity.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.graphics.Bitmap;
import android.view.View;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.dortara.face.api.FaceApi;

/**
 * 人脸接口回调
 */
class FaceLivenessListener implements FaceApi.LivenessCallbackListener {
    final FaceImageToSignActivity activity;
    final MyNewFaceActivity newFaceActivity;
    FaceLivenessListener(FaceImageToSignActivity faceImageToSignActivity) {
        activity = faceImageToSignActivity;
        newFaceActivity = null;
    }

    FaceLivenessListener(MyNewFaceActivity myNewFaceActivity) {
        this.activity = null;
        this.newFaceActivity = myNewFaceActivity;
    }

    @Override
    public void onFaceDetect(final boolean isDetect, byte[] data, int cameraWidth, int cameraHeight, int faceOrientation, boolean front, int[] box) {
        if (newFaceActivity != null) {
            onNewFaceDetect(isDetect, data, cameraWidth, cameraHeight, faceOrientation, front, box);
            return;
        }
        if (isDetect) {
            // A face whose third box value exceeds 60% of the shorter frame side counts as too
            // close; with a 720-pixel side the limit is 432.
            if (box[2] > activity.frameMinSize * 0.6) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.topWarn.setVisibility(View.GONE);
                        activity.bottomWarn.setText("请将脸部离远一点");
                        activity.backgroundImage.setImageResource(R.mipmap.facex);
                    }
                });
            } else {
                // A face at an acceptable size shows the top hint and the face2 image.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.topWarn.setVisibility(View.VISIBLE);
                        activity.bottomWarn.setText("很好，保持脸正对屏幕");
                        activity.backgroundImage.setImageResource(R.mipmap.face2);
                    }
                });
            }
        } else {
            // With no face, the top hint is hidden and the facex image is shown, as in the
            // too-close case, but with a different message.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.topWarn.setVisibility(View.GONE);
                    activity.bottomWarn.setText("请将脸正对屏幕");
                    activity.backgroundImage.setImageResource(R.mipmap.facex);

                }
            });
        }
    }

    /**
     * Only the Bitmap form of the result is acted on; this raw-data form is left empty.
     */
    @Override
    public void onLivenessResult(boolean isLive, byte[] data, int cameraWidth, int cameraHeight, int faceOrientation, boolean front, int[] box) {

    }

    @Override
    public void onLivenessResult(final boolean result, final Bitmap image) {
        if (newFaceActivity != null) {
            onNewFaceLivenessResult(result, image);
            return;
        }
        if (result) {
            activity.runOnUiThread(new LivenessResultRunnable(this, image));
        } else {
            // A false result is always reported as FACETIMEOUT before the whole activity stack is
            // closed.
            activity.runOnUiThread(() -> {
                //活体回调行为
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACETIMEOUT,"人脸检测超时");
                ActivityStackManager.getInstance().finishAllActivities();
            });
        }
    }

    private void onNewFaceLivenessResult(boolean isLive, Bitmap bimg) {
        //isLive=true活体认证通过
        if (isLive) {
            newFaceActivity.runOnUiThread(new FaceSaveRunnable(this, bimg));
        } else {
            // A failed check closes the face screen without offering a retry.
            newFaceActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newFaceActivity.finish();
                }
            });
        }
    }

    private void onNewFaceDetect(boolean hasFace, byte[] imageData, int dataWidth, int dataHeight, int rotation, boolean mirror, int[] faceInfo) {
        if (hasFace) {
            // faceInfo[2] is compared with 60% of the latest frame's shorter side. With
            // frameMinSide 720, any value above 432 shows the move-back prompt; before the first
            // frame frameMinSide is 0, so any positive value does.
            if (faceInfo[2] > newFaceActivity.frameMinSide * 0.6) {
                newFaceActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newFaceActivity.topWarnText.setVisibility(View.GONE);
                        newFaceActivity.bottomWarnText.setText("请将脸部离远一点");

                        newFaceActivity.faceImage.setImageResource(R.mipmap.facex);
                    }
                });
            } else {
                newFaceActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The top warning is visible only in this in-range state; every other
                        // branch hides it.
                        newFaceActivity.topWarnText.setVisibility(View.VISIBLE);
                        newFaceActivity.bottomWarnText.setText("很好，保持脸正对屏幕");
                        newFaceActivity.faceImage.setImageResource(R.mipmap.face2);
                    }
                });
            }
        } else {
            newFaceActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newFaceActivity.topWarnText.setVisibility(View.GONE);
                    newFaceActivity.bottomWarnText.setText("请将脸正对屏幕");

                    newFaceActivity.faceImage.setImageResource(R.mipmap.facex);
                }
            });
        }
    }
}
