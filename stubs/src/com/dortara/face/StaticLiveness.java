// Stand-in for the native liveness check: scores a face box by the luminance contrast inside it.
package com.dortara.face;

import android.content.Context;

import com.dortara.face.jni.DortaraFaceJni;

public class StaticLiveness {
    /**
     * Luminance standard deviation inside the face box that gives a score of 1.0; half of it gives
     * 0.5.
     */
    static final double FULL_CONTRAST = 40;

    private static final StaticLiveness instance = new StaticLiveness();
    private Context context;

    public static StaticLiveness getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Scores the face box (face[0..3] = x, y, width, height in the upright frame) as its luminance
     * deviation over FULL_CONTRAST, capped at 1.0; ret is 1 (live) when the score is above 0.5. A
     * flat, low-contrast face reads as not live. Returns null when the box is empty or leaves the
     * frame.
     */
    public LivenessResult livenessDetect(byte[] f, int w, int h, int degree, boolean mirror, int[] face) {
        int rw = degree % 180 == 0 ? w : h;
        int rh = degree % 180 == 0 ? h : w;
        if (f == null || f.length < w * h || face == null || face.length < 4 || face[2] <= 0 || face[3] <= 0
                || face[0] < 0 || face[1] < 0 || face[0] + face[2] > rw || face[1] + face[3] > rh) {
            return null;
        }
        double[] ms = DortaraFaceJni.stats(f, w, h, degree, mirror, face[0], face[1], face[2], face[3]);
        LivenessResult result = new LivenessResult();
        result.scoreOfRet = (float) Math.min(1.0, ms[1] / FULL_CONTRAST);
        result.ret = result.scoreOfRet > 0.5f ? 1 : 0;
        return result;
    }
}
