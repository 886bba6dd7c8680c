// Stand-in for the camera view library's FrameProcessor; process runs on the camera's frame thread.
package com.otaliastudios.cameraview;

public interface FrameProcessor {
    void process(Frame frame);
}
