// Stand-in for the camera view library's WhiteBalance setting.
package com.otaliastudios.cameraview;

public enum WhiteBalance {
    AUTO
}
