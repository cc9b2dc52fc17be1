/*
 * A single shared instance that forwards each call to the FaceDetector singleton, so all callers
 * share one detector's state; initFaceDetector returns the detector's own result.
 */
package com.pingan.ai.face.manager;

import android.content.Context;

import com.pingan.ai.face.detect.FaceDetector;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;

/**
 * The face page's entry to FaceDetector.
 */
public class PaFaceDetectorManager {
    private static final PaFaceDetectorManager INSTANCE = new PaFaceDetectorManager();
    private final FaceDetector faceDetector = FaceDetector.getInstance();

    public static PaFaceDetectorManager getInstance() {
        return INSTANCE;
    }

    public boolean initFaceDetector(Context context) {
        return faceDetector.initFaceDetector(context);
    }

    public void setOnFaceDetectorListener(OnPaFaceDetectorListener listener) {
        faceDetector.setListener(listener);
    }

    public void startFaceDetect() {
        faceDetector.startDetect();
    }

    public void stopFaceDetect() {
        faceDetector.stopDetect();
    }

    /**
     * The caller passes mode and orientation before width and height; FaceDetector takes width and
     * height first, so the order is swapped here.
     */
    public void detectPreviewFrame(int id, byte[] data, int cameraMode, int cameraOri, int width, int height) {
        faceDetector.onPreviewFrame(id, data, width, height, cameraMode, cameraOri);
    }

    public void resetBlinkState() {
        faceDetector.resetBlinkState();
    }

    /**
     * Calls FaceDetector.deInit; INSTANCE itself is kept.
     */
    public void relase() {
        faceDetector.deInit();
    }
}
