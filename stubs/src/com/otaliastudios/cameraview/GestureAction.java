// Stand-in for the camera view library's GestureAction (what a mapped gesture does).
package com.otaliastudios.cameraview;

public enum GestureAction {
    NONE, FOCUS_WITH_MARKER
}
