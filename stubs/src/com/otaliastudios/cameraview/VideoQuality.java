// Stand-in for the camera view library's VideoQuality (recording size cap).
package com.otaliastudios.cameraview;

public enum VideoQuality {
    MAX_480P, HIGHEST
}
