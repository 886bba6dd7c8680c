/*
 * Outcome of one liveness check: ret is 1 when the face is judged live, and scoreOfRet is the
 * confidence from 0.0 to 1.0 that WorkThead compares with its threshold.
 */
package com.dortara.face;

public class LivenessResult {
    public int ret;
    public float scoreOfRet;
}
