package com.pingan.ai.face.manager.impl;

import com.pingan.ai.face.entity.PaFaceDetectFrame;

/**
 * FaceDetector's callbacks, on the thread that started detection: tips 1001-1018, blink motions
 * 2001-2003, per-frame face info and the results 3001 (alive) and 3002 (not alive).
 */
public interface OnPaFaceDetectorListener {
    void onDetectTips(int tip);

    void onDetectMotionType(int motion);

    void onDetectFaceInfo(int cameraId, PaFaceDetectFrame frame);

    void onDetectComplete(int state, PaFaceDetectFrame frame);
}
