// Stand-in for the camera view library's Gesture (touch gestures that can be mapped).
package com.otaliastudios.cameraview;

public enum Gesture {
    TAP
}
