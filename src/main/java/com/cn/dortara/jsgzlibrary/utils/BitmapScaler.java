package com.cn.dortara.jsgzlibrary.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes bitmaps to dir/name: PNG when the name ends in ".png", else JPEG at full quality.
public class BitmapScaler {

    public static void saveBitmap(Bitmap bitmap, String dir, String name) throws IOException {
        File file = new File(dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        boolean png = name.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("cannot encode " + name);
            }
        }
    }

    // saves on the calling thread, then reports to callback on that thread
    public static void saveBitmap(Bitmap bitmap, String dir, String name, ResultCallback callback) {
        boolean ok;
        try {
            saveBitmap(bitmap, dir, name);
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (ok) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    // saves on a new thread, then reports to callback on the main thread
    public static void saveBitmapAsync(final Bitmap bitmap, final String dir, final String name, final ResultCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveBitmap(bitmap, dir, name, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
