// Stand-in for the camera view library's Frame: one NV21 preview frame with its size and rotation.
package com.otaliastudios.cameraview;

public class Frame {
    private final byte[] data;
    private final Size size;
    private final int rotation;

    public Frame(byte[] data, Size size, int rotation) {
        this.data = data;
        this.size = size;
        this.rotation = rotation;
    }

    public byte[] getData() {
        return data;
    }

    public Size getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
