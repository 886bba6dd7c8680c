// Stand-in for the camera view library's CameraListener; callbacks run on the main thread.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onCameraError(CameraException exception) {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
