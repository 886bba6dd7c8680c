/*
 * A process-wide facade over the native face detector and a WorkThead. init prepares the helper
 * singletons and copies two model resources into app storage before handing their paths to native
 * init. Most setters forward to the current worker only if one exists, so they take effect only
 * after createWorkThread. They must also be repeated whenever a new worker is created, because a
 * new WorkThead starts with default settings and no listener. stopWorkThread ends and discards the
 * worker and drops the listener.
 */
package com.dortara.face.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.cn.dortara.jsgzlibrary.R;
import com.dortara.face.Nv21Helper;
import com.dortara.face.StaticLiveness;
import com.dortara.face.WorkThead;
import com.dortara.face.jni.DortaraFaceJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FaceApi {

    public interface LivenessCallbackListener {
        void onFaceDetect(boolean hasFace, byte[] f, int w, int h, int degree, boolean mirror, int[] face);

        void onLivenessResult(boolean isLive, byte[] f, int w, int h, int degree, boolean mirror, int[] face);

        void onLivenessResult(boolean isLive, Bitmap bitmap);
    }

    private WorkThead mWt = null;

    private LivenessCallbackListener mLivenessCallbackListener;

    public static FaceApi getInstance() {
        return ApiHolder.instance;
    }

    /**
     * Copies a raw resource into the app's private "cascade" directory, overwriting any file of
     * that name, and returns the copy's absolute path. On any exception it prints the trace and
     * returns an empty string.
     */
    private String prepareModuleXml(Context context, int rawId, String name) {
        File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
        File cascadeFile = new File(cascadeDir, name);
        try (InputStream is = context.getResources().openRawResource(rawId);
             FileOutputStream os = new FileOutputStream(cascadeFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            return cascadeFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the result of the native init, which receives the model weights path and the network
     * description path.
     */
    public int init(Context context) {

        Nv21Helper.getInstance().init(context);

        StaticLiveness.getInstance().init(context);

        String modelPath = prepareModuleXml(context, R.raw.res10_300x300_ssd_iter_140000_fp16, "res10_300x300_ssd_iter_140000_fp16.caffemodel");

        String modelTxtPath = prepareModuleXml(context, R.raw.deploy, "deploy.prototxt");

        return DortaraFaceJni.getInstance().init(modelPath, modelTxtPath);
    }

    /**
     * The frame is dropped when no worker exists or when the worker still has one pending.
     */
    public void setFrame(byte[] f, int w, int h, int degree, boolean mirror) {
        if (this.mWt != null) {
            this.mWt.addFrame(f, w, h, degree, mirror);
        }
    }

    public void setLivenessThreshold(double threshold) {
        if (this.mWt != null) {
            this.mWt.setThreshold(threshold);
        }
    }

    public void setLivenessTimeout(long timeout) {
        if (this.mWt != null) {
            this.mWt.setTimeout(timeout);
        }
    }

    public void setlivenessCropHead(boolean livenessCropHead) {
        if (this.mWt != null) {
            this.mWt.setlivenessCropHead(livenessCropHead);
        }
    }

    public void setDetectArea(double[] area) {
        if (this.mWt != null) {
            this.mWt.setDetectArea(area);
        }
    }

    public void setDiffDistance(double diffDistance) {
        if (this.mWt != null) {
            this.mWt.setDiffDistance(diffDistance);
        }
    }

    /**
     * Goes straight to the native detector, so unlike the other setters it works without a worker.
     */
    public void setDetectFaceSize(int width, int height) {
        DortaraFaceJni.getInstance().setDetectFaceSize(width, height);
    }

    public void enabledLivenessDetect() {
        if (this.mWt != null) {
            this.mWt.enabledLivenessDetect();
        }
    }

    /**
     * A worker that is still alive and not stopping is reused; otherwise a new one is started.
     */
    public void createWorkThread() {
        if (this.mWt == null || !mWt.isAlive() || mWt.isStop) {
            this.mWt = new WorkThead();
            this.mWt.start();
        }
        this.mWt.isStop = false;
    }

    /**
     * join blocks the caller until the loop sees the flag, which can take one 20 ms sleep plus a
     * frame being processed.
     */
    public void stopWorkThread() {
        if (this.mWt != null) {
            try {
                this.mWt.isStop = true;
                this.mWt.join();
                this.mWt = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.mLivenessCallbackListener = null; // the screen that set it is going away
    }

    /**
     * Wraps the listener in an adapter that reads the field at each callback, so later calls
     * replace the target. With no worker yet, only the field is stored and no callbacks reach the
     * listener.
     */
    public void setLivenessCallbackListener(LivenessCallbackListener listener) {
        this.mLivenessCallbackListener = listener;
        if (this.mWt != null) {
            this.mWt.setLivenessCallbackListener(new WorkThead.WorkCallbackListener() {
                @Override
                public void onFaceDetect(boolean hasFace, byte[] f, int w, int h, int degree, boolean mirror, int[] face) {
                    if(mLivenessCallbackListener != null)
                        mLivenessCallbackListener.onFaceDetect(hasFace, f, w, h, degree, mirror, face);
                }

                @Override
                public void onLivenessResult(boolean isLive, byte[] f, int w, int h, int degree, boolean mirror,  int[] face) {
                    if(mLivenessCallbackListener != null)
                        mLivenessCallbackListener.onLivenessResult(isLive, f, w, h, degree, mirror, face);
                }

                @Override
                public void onLivenessResult(boolean isLive, Bitmap bitmap) {
                    if(mLivenessCallbackListener != null)
                        mLivenessCallbackListener.onLivenessResult(isLive, bitmap);
                }
            });
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * initialization runs only once.
     */
    private static class ApiHolder {
        private static FaceApi instance = new FaceApi();
    }
}
