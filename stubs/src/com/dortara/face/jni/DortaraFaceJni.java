// Stand-in for the native face detector: finds a "face" from the luminance contrast in the centre of the upright frame.
package com.dortara.face.jni;

import java.io.File;

public class DortaraFaceJni {
    /**
     * Standard deviation of luminance the centre region needs before anything counts as a face.
     */
    static final double MIN_CONTRAST = 10;
    /**
     * Side of the searched centre square as a fraction of the upright frame's shorter side.
     */
    static final double CENTRE = 0.55;

    private static final DortaraFaceJni instance = new DortaraFaceJni();
    private volatile int minFaceSize = 0;
    private volatile int maxFaceSize = Integer.MAX_VALUE;

    public static DortaraFaceJni getInstance() {
        return instance;
    }

    /**
     * Returns 0 when both model files exist, -1 otherwise; the stand-in does not read them.
     */
    public int init(String modelPath, String modelTxtPath) {
        return new File(modelPath).isFile() && new File(modelTxtPath).isFile() ? 0 : -1;
    }

    /**
     * Boxes narrower than min or wider than max pixels are not reported.
     */
    public void setDetectFaceSize(int min, int max) {
        this.minFaceSize = min;
        this.maxFaceSize = max;
    }

    /**
     * Looks at the centre square of the frame turned upright (rotated by -degree, then mirrored if
     * asked). A uniform centre (luminance deviation under MIN_CONTRAST) has no face. Otherwise the
     * face is the square around the rows and columns holding at least two edge samples, where the
     * luminance steps to the next sample by more than half the deviation. Returns the face count (0 or 1) and writes x, y,
     * width and height of the box, in upright coordinates, to face[0..3].
     */
    public int detectFace(byte[] f, int w, int h, int degree, boolean mirror, int[] face) {
        if (f == null || w <= 0 || h <= 0 || f.length < w * h) return 0;
        int rw = degree % 180 == 0 ? w : h;
        int rh = degree % 180 == 0 ? h : w;
        int side = (int) (Math.min(rw, rh) * CENTRE);
        int x0 = (rw - side) / 2, y0 = (rh - side) / 2;
        int step = Math.max(1, side / 96);
        int n = side / step;
        if (n < 2) return 0;
        double[] ms = stats(f, w, h, degree, mirror, x0, y0, side, side);
        if (ms[1] < MIN_CONTRAST) return 0;
        int[] cols = new int[n];
        int[] rows = new int[n];
        double edge = Math.max(MIN_CONTRAST, ms[1] / 2);
        for (int j = 0; j + 1 < n; j++) {
            for (int i = 0; i + 1 < n; i++) {
                int x = x0 + i * step, y = y0 + j * step;
                int l = luma(f, w, h, degree, mirror, x, y);
                if (Math.abs(luma(f, w, h, degree, mirror, x + step, y) - l) + Math.abs(luma(f, w, h, degree, mirror, x, y + step) - l) > edge) {
                    cols[i]++;
                    rows[j]++;
                }
            }
        }
        int left = first(cols), right = n - 1 - first(reverse(cols));
        int top = first(rows), bottom = n - 1 - first(reverse(rows));
        if (left < 0 || top < 0) return 0;
        int bw = (right - left + 1) * step, bh = (bottom - top + 1) * step;
        int s = Math.min(Math.max(bw, bh), side);
        int cx = x0 + left * step + bw / 2, cy = y0 + top * step + bh / 2;
        int fx = Math.max(x0, Math.min(cx - s / 2, x0 + side - s));
        int fy = Math.max(y0, Math.min(cy - s / 2, y0 + side - s));
        if (s < minFaceSize || s > maxFaceSize) return 0;
        face[0] = fx;
        face[1] = fy;
        face[2] = s;
        face[3] = s;
        return 1;
    }

    private static int first(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= 2) return i;
        }
        return -1;
    }

    private static int[] reverse(int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[a.length - 1 - i];
        return r;
    }

    /**
     * Mean and standard deviation of the upright luminance over a box, sampled on a grid of about
     * 96 x 96 points. Shared with the liveness stand-in.
     */
    public static double[] stats(byte[] f, int w, int h, int degree, boolean mirror, int bx, int by, int bw, int bh) {
        int sx = Math.max(1, bw / 96), sy = Math.max(1, bh / 96);
        double sum = 0, sq = 0;
        int count = 0;
        for (int y = by; y < by + bh; y += sy) {
            for (int x = bx; x < bx + bw; x += sx) {
                int l = luma(f, w, h, degree, mirror, x, y);
                sum += l;
                sq += l * l;
                count++;
            }
        }
        if (count == 0) return new double[]{0, 0};
        double mean = sum / count;
        return new double[]{mean, Math.sqrt(Math.max(0, sq / count - mean * mean))};
    }

    /**
     * Luminance at (rx, ry) of the NV21 frame turned upright: rotated by -degree as the callers
     * rotate the image, then mirrored horizontally if asked.
     */
    public static int luma(byte[] f, int w, int h, int degree, boolean mirror, int rx, int ry) {
        int rw = degree % 180 == 0 ? w : h;
        if (mirror) rx = rw - 1 - rx;
        int x, y;
        switch (((degree % 360) + 360) % 360) {
            case 90:
                x = w - 1 - ry;
                y = rx;
                break;
            case 180:
                x = w - 1 - rx;
                y = h - 1 - ry;
                break;
            case 270:
                x = ry;
                y = h - 1 - rx;
                break;
            default:
                x = rx;
                y = ry;
        }
        return f[y * w + x] & 0xff;
    }
}
