/*
 * Runs face detection and, if enabled, liveness checking on camera frames in a background polling
 * loop. A producer hands frames in through addFrame, which holds at most one pending frame. run
 * checks every 20 ms, passes a pending frame to process and then clears the slot so the next frame
 * can be taken. process asks the native detector for a face box and reports it. It then drops
 * boxes that are too large or outside the detect area, and with liveness on it compares
 * consecutive face centres to decide success. Success or timeout sets isStop, which ends the loop.
 */
package com.dortara.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.dortara.face.jni.DortaraFaceJni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WorkThead extends Thread {

    /**
     * Callbacks run on this worker thread. The frame overloads pass the NV21 bytes and face box
     * through, and the Bitmap overload carries a cropped head image or null.
     */
    public interface WorkCallbackListener {
        void onFaceDetect(boolean hasFace, byte[] f, int w, int h, int degree, boolean mirror, int[] face);

        void onLivenessResult(boolean isLive, byte[] f, int w, int h, int degree, boolean mirror, int[] face);

        void onLivenessResult(boolean isLive, Bitmap bitmap);
    }

    /**
     * run reads this on every loop pass; success, timeout or an outside caller set it to end the
     * thread.
     */
    public volatile boolean isStop = false;
    /**
     * Single-slot hand-off between addFrame and run; non-null means a frame is waiting.
     */
    private FrameData mFrameData = null;
    /**
     * Minimum liveness score, held between 0.5 and 1.0 by setThreshold.
     */
    private double mThreshold = 0.65;
    private int totalFrameCount = 0;
    private int liveFrameCount = 0;
    /**
     * Centre of the face in the previous accepted frame; null means the next liveness frame starts
     * a new comparison.
     */
    private Point mLCPoint;
    /**
     * Milliseconds, counted from the start of run, after which liveness is reported as failed.
     */
    private long mTimeout = 6000;
    private WorkCallbackListener mWorkCallbackListener;
    private boolean mLivenessOn = false;
    private boolean mLivenessCropHead = false;
    /**
     * Largest move in pixels on each axis of the face centre between two frames for the second
     * frame to count.
     */
    private double mDiffDistance = 15;

    /**
     * Optional four fractions of the frame size that bound where the face box may lie; null
     * disables the check.
     */
    private double[] mArea = null;

    private void process() {
        if (this.mFrameData == null) {
            return;
        }
        // Receives the box from the native detector; indices 0 to 3 are used below as x, y, width
        // and height.
        int[] face = new int[9];
        int faceNum = DortaraFaceJni.getInstance().detectFace(this.mFrameData.frame, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree, this.mFrameData.needMirror, face);
        if (this.mWorkCallbackListener != null) {
            this.mWorkCallbackListener.onFaceDetect(faceNum > 0, this.mFrameData.frame, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree, this.mFrameData.needMirror, face);
        }
        // Every rejection path clears the counters and the previous centre, so liveness must
        // restart from a fresh first frame.
        if (faceNum <= 0) {
            totalFrameCount = 0;
            liveFrameCount = 0;
            mLCPoint = null;
            return;
        }

        // Rejects a face wider than 60% of the shorter frame side; in a 640x480 frame that is any
        // width over 288.
        if (face[2] > Math.min(this.mFrameData.width, this.mFrameData.height) * 0.60) {
            totalFrameCount = 0;
            liveFrameCount = 0;
            mLCPoint = null;
            return;
        }

        if (!checkRect(face, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree)) {
            totalFrameCount = 0;
            liveFrameCount = 0;
            mLCPoint = null;
            return;
        }

        // Centre of the face box, used to check that the face held still between frames.
        int ox = face[0] + face[2] / 2;
        int oy = face[1] + face[3] / 2;

        if (mLivenessOn) {
            LivenessResult lr = StaticLiveness.getInstance().livenessDetect(this.mFrameData.frame, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree, this.mFrameData.needMirror, face);
            if(lr == null){
                totalFrameCount = 0;
                liveFrameCount = 0;
                mLCPoint = null;
                return;
            }
            // The first frame after a reset only records the centre and cannot report success on
            // its own.
            if (mLCPoint == null) {
                mLCPoint = new Point();
                mLCPoint.x = ox;
                mLCPoint.y = oy;

                totalFrameCount++;
                if (lr.ret == 1 && lr.scoreOfRet > mThreshold) {
                    liveFrameCount++;
                }
            } else {
                double dx = Math.abs(ox - mLCPoint.x);
                double dy = Math.abs(oy - mLCPoint.y);
                // Both axes must stay under the limit; with the default of 15, a shift of 10 by 14
                // passes but a shift of 10 by 16 does not.
                if (dx < mDiffDistance && dy < mDiffDistance) {
                    totalFrameCount++;
                    if (lr.ret == 1 && lr.scoreOfRet > mThreshold) {
                        liveFrameCount++;

                        if(!mLivenessCropHead){
                            if(mWorkCallbackListener != null)
                                mWorkCallbackListener.onLivenessResult(true, this.mFrameData.frame, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree, this.mFrameData.needMirror, face);
                        }else {
                            Bitmap bitmap = getHeadPic(this.mFrameData.frame, this.mFrameData.width, this.mFrameData.height, this.mFrameData.degree, face);
                            if(mWorkCallbackListener != null)
                                mWorkCallbackListener.onLivenessResult(true, bitmap);
                        }

                        // Ends the loop after this frame, so no later frame or timeout reports
                        // again in this run.
                        isStop = true;
                    }
                }

                // The centre is updated whether or not this frame counted, so each frame is
                // compared with the one just before it.
                mLCPoint = new Point();
                mLCPoint.x = ox;
                mLCPoint.y = oy;
            }
        }
    }

    /**
     * Returns true when the face box lies within the mArea fractions. Entries [0] and [2] bound
     * the left and right edges and [1] and [3] the top and bottom, each scaled by a frame side
     * chosen by the degree test below.
     */
    private boolean checkRect(int[] face, int frameWidth, int frameHeight, int degree) {
        if (this.mArea == null) {
            return true;
        }
        int width = frameWidth;
        int height = frameHeight;

        if (degree % 180 == 0) {
            width = frameHeight;
            height = frameWidth;
        }

        if (face[0] < height * this.mArea[0] || face[1] < width * this.mArea[1]) {
            return false;
        }

        if (face[0] + face[2] > height * this.mArea[2] || face[1] + face[3] > width * this.mArea[3]) {
            return false;
        }
        return true;
    }

    /**
     * Converts the NV21 frame to a Bitmap by encoding it as full-quality JPEG and decoding it. It
     * then rotates the image by the negative of degree and crops an enlarged face box from the
     * rotated result. Returns null if closing the stream throws.
     */
    private Bitmap getHeadPic(byte[] f, int w, int h, int degree, int[] faceInfo) {
        try {
            Bitmap bitmap;
            YuvImage image = new YuvImage(f, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, w, h), 100, os);
            bitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
            os.close();

            Matrix m = new Matrix();
            m.setRotate(0 - degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap reSizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
            if (reSizeBitmap != bitmap) { // degree 0 gives back the same bitmap
                bitmap.recycle();
            }

            // mx and my are the rotated image's width and height; a 90 or 270 degree rotation
            // swaps them.
            int mx = w;
            int my = h;

            if (degree % 180 != 0) {
                mx = h;
                my = w;
            }

            // enlarge the face box by half and keep it inside the image
            int faceWidth = faceInfo[2] + faceInfo[2] / 2;

            int faceHeight = faceInfo[3] + faceInfo[3] / 2;

            // Shifting by a quarter of the size keeps the enlarged box centred on the face; a box
            // at x 100 with width 200 becomes x 50 with width 300.
            int x = faceInfo[0] - faceInfo[2] / 4;
            int y = faceInfo[1] - faceInfo[3] / 4;

            // Width and height are clamped to the image first, then the origin is pulled back so
            // the box ends inside it, and finally the origin is floored at 0.
            if (faceWidth > mx) {
                faceWidth = mx - 1;
            }

            if (faceHeight > my) {
                faceHeight = my - 1;
            }

            if (x + faceWidth > mx) {
                x = mx - faceWidth - 1;
            }

            if (y + faceHeight > my) {
                y = my - faceHeight - 1;
            }

            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;

            reSizeBitmap = Bitmap.createBitmap(reSizeBitmap, x, y, faceWidth, faceHeight, null, true);

            return reSizeBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The timeout clock starts when the thread starts, not when liveness is enabled.
     */
    @Override
    public void run() {
        try {
            this.totalFrameCount = 0;
            this.liveFrameCount = 0;

            long startTime = System.currentTimeMillis();
            while (!isStop) {

                // Without liveness the loop has no timeout and runs until isStop is set from
                // outside.
                if (this.mLivenessOn) {
                    long curTime = System.currentTimeMillis();
                    if (curTime - startTime > mTimeout) {
                        isStop = true;

                        mFrameData = null;

                        if (this.mWorkCallbackListener != null) {
                            this.mWorkCallbackListener.onLivenessResult(false, null);
                        }

                        break;
                    }
                }

                // The slot is cleared only after process finishes, so frames that arrive meanwhile
                // are dropped by addFrame.
                if (this.mFrameData != null) {
                    process();
                    this.mFrameData = null;
                }

                sleep(20);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores the frame while another is still pending; the byte array is stored by reference, not
     * copied.
     */
    public void addFrame(byte[] f, int w, int h, int degree, boolean mirror) {
        if (this.mFrameData == null) {
            this.mFrameData = new FrameData();
            this.mFrameData.frame = f;
            this.mFrameData.width = w;
            this.mFrameData.height = h;
            this.mFrameData.degree = degree;
            this.mFrameData.needMirror = mirror;
        }
    }

    /**
     * Out-of-range values are clamped, so 0.3 becomes 0.5 and 1.2 becomes 1.0.
     */
    public void setThreshold(double threshold) {
        if (threshold < 0.5f) {
            this.mThreshold = 0.5f;
        } else if (threshold > 1.0f) {
            this.mThreshold = 1.0f;
        } else {
            this.mThreshold = threshold;
        }
    }

    public void setlivenessCropHead(boolean livenessCropHead) {
        this.mLivenessCropHead = livenessCropHead;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    public void setDetectArea(double[] area) {
        this.mArea = area;
    }

    public void setDiffDistance(double diffDistance) {
        this.mDiffDistance = diffDistance;
    }

    public void enabledLivenessDetect() {
        this.mLivenessOn = true;
    }

    public void setLivenessCallbackListener(WorkCallbackListener listener) {
        this.mWorkCallbackListener = listener;
    }
}
