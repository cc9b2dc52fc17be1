package com.pingan.ai.cameraview.impl;

/**
 * Receives each NV21 preview frame of a CameraSurfaceView.
 */
public interface PreviewCallback {
    void onPreviewFrame(byte[] data);
}
