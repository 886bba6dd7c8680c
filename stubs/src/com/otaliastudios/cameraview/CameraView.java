// Stand-in for the camera view library's CameraView: a plain view whose "camera" is the image file named by the system property dortara.camera.image (a uniform grey 640x480 frame when unset).
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    /**
     * Once started, the view sends at most this many preview frames, one every FRAME_INTERVAL_MS,
     * on its own frame thread.
     */
    public static final int MAX_FRAMES = 200;
    public static final long FRAME_INTERVAL_MS = 50;

    private final List<FrameProcessor> processors = new CopyOnWriteArrayList<>();
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Facing facing = Facing.BACK;
    private WhiteBalance whiteBalance = WhiteBalance.AUTO;
    private SessionType sessionType = SessionType.PICTURE;
    private VideoQuality videoQuality = VideoQuality.HIGHEST;
    private SizeSelector pictureSize;
    private int jpegQuality = 100;
    private volatile Thread frameThread;
    private volatile boolean started;
    /** The current camera image (even width and height) and the same image as NV21. */
    private volatile Bitmap image;
    private volatile byte[] nv21;
    private volatile Size size;
    private File videoFile;
    private int videoFrames;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setWhiteBalance(WhiteBalance whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void setPictureSize(SizeSelector selector) {
        this.pictureSize = selector;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void addFrameProcessor(FrameProcessor processor) {
        if (processor != null) processors.add(processor);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Opens the camera image and starts the frame thread; does nothing if already started. An
     * image file that cannot be decoded is reported through onCameraError and nothing starts.
     */
    public void start() {
        if (started) return;
        if (!openImage()) {
            final CameraException e = new CameraException("cannot open camera image " + System.getProperty("dortara.camera.image"));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraListener l : listeners) l.onCameraError(e);
                }
            });
            return;
        }
        started = true;
        Thread thread = new Thread("CameraViewFrames") {
            @Override
            public void run() {
                for (int i = 0; i < MAX_FRAMES && frameThread == this; i++) {
                    deliverFrame();
                    try {
                        sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        frameThread = thread;
        thread.start();
    }

    /**
     * Stops the frames; a video being recorded is finished and delivered.
     */
    public void stop() {
        started = false;
        Thread thread = frameThread;
        frameThread = null;
        if (thread != null) thread.interrupt();
        stopCapturingVideo();
    }

    public void destroy() {
        stop();
        processors.clear();
        listeners.clear();
    }

    /**
     * Hands one copy of the current camera image (NV21, rotation 0) to every frame processor on the
     * calling thread; called by the frame thread and usable directly. No-op while stopped.
     */
    public void deliverFrame() {
        byte[] data = nv21;
        if (!started || data == null) return;
        synchronized (this) {
            if (videoFile != null) videoFrames++;
        }
        for (FrameProcessor processor : processors) {
            processor.process(new Frame(data.clone(), size, 0));
        }
    }

    /**
     * Takes a picture: the current image as a JPEG at the set quality, delivered to onPictureTaken
     * on the main thread.
     */
    public void capturePicture() {
        if (!started) return;
        final byte[] jpeg = toJpeg();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener l : listeners) l.onPictureTaken(jpeg);
            }
        });
    }

    public synchronized void startCapturingVideo(File file) {
        if (!started || videoFile != null) return;
        videoFile = file;
        videoFrames = 0;
    }

    /**
     * Ends a recording: the file gets one JPEG of the image per frame sent while recording (at least
     * one, i.e. a Motion-JPEG stream) and is delivered to onVideoTaken on the main thread.
     */
    public void stopCapturingVideo() {
        final File file;
        int frames;
        synchronized (this) {
            file = videoFile;
            frames = Math.max(1, videoFrames);
            videoFile = null;
        }
        if (file == null) return;
        byte[] jpeg = toJpeg();
        try {
            FileOutputStream out = new FileOutputStream(file);
            for (int i = 0; i < frames; i++) out.write(jpeg);
            out.close();
        } catch (IOException e) {
            final CameraException error = new CameraException("cannot write video " + file + ": " + e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraListener l : listeners) l.onCameraError(error);
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener l : listeners) l.onVideoTaken(file);
            }
        });
    }

    private byte[] toJpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        return out.toByteArray();
    }

    /**
     * Loads the image named by dortara.camera.image (cropped to even sides) into nv21, or a uniform
     * grey 640x480 frame when the property is unset. Returns false if the file cannot be decoded.
     */
    private boolean openImage() {
        String path = System.getProperty("dortara.camera.image");
        Bitmap bitmap;
        if (path == null || path.isEmpty()) {
            bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff808080);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) return false;
        int w = bitmap.getWidth() & ~1;
        int h = bitmap.getHeight() & ~1;
        if (w != bitmap.getWidth() || h != bitmap.getHeight()) bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                data[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    data[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    data[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        size = new Size(w, h);
        image = bitmap;
        nv21 = data;
        return true;
    }
}
