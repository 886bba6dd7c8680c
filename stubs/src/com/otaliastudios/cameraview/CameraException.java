// Stand-in for the camera view library's CameraException (a camera that could not be opened or used).
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
