/*
 * Holds one camera frame and the values needed to read it, unchanged after construction. The byte
 * array is kept as passed and not copied, so later writes to it by the caller also show here. The
 * constructor takes width and height before mode and orientation.
 */
package com.pingan.ai.face.entity;

/**
 * One queued camera frame with the camera's mode (1: front) and orientation.
 */
public class PreviewFrame {
    private final byte[] data;
    private final int width;
    private final int height;
    private final int cameraMode;
    private final int cameraOri;

    public PreviewFrame(byte[] data, int width, int height, int cameraMode, int cameraOri) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.cameraMode = cameraMode;
        this.cameraOri = cameraOri;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getCameraOri() {
        return cameraOri;
    }
}
