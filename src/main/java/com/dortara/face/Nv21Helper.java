/*
 * The NV21 frame helper that FaceApi sets up; nothing in the library asks it to convert a frame,
 * so init has nothing to keep.
 */
package com.dortara.face;

import android.content.Context;

public class Nv21Helper {
    private static final Nv21Helper instance = new Nv21Helper();

    public static Nv21Helper getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
