// Stand-in for the camera view library's Facing (which camera to open).
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
