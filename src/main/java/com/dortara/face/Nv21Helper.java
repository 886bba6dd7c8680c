/*
 * Converts NV21 camera frames to images. init keeps the application context; toBitmap converts
 * the frame to ARGB pixels (BT.601 video range) and turns the image upright.
 */
package com.dortara.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Nv21Helper {
    private static final Nv21Helper instance = new Nv21Helper();
    private Context context;

    public static Nv21Helper getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Returns the w x h NV21 frame as a Bitmap rotated by -degree, the same turn WorkThead applies
     * before cropping a face.
     */
    public Bitmap toBitmap(byte[] nv21, int w, int h, int degree) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int uv = w * h + (y / 2) * w + (x & ~1);
                int c = 298 * (Math.max(16, nv21[y * w + x] & 0xff) - 16);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((c + 409 * v + 128) >> 8);
                int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((c + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(0 - degree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
