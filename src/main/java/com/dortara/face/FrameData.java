/*
 * One camera frame waiting in WorkThead: NV21 bytes, their size, the rotation that turns them
 * upright and whether the image must be mirrored.
 */
package com.dortara.face;

public class FrameData {
    public byte[] frame;
    public int width;
    public int height;
    public int degree;
    public boolean needMirror;
}
