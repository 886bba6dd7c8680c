// Stand-in for the camera view library's SizeSelector: picks the acceptable sizes from a list.
package com.otaliastudios.cameraview;

import java.util.List;

public interface SizeSelector {
    List<Size> select(List<Size> source);
}
