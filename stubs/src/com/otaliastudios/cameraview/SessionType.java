// Stand-in for the camera view library's SessionType (picture or video session).
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
