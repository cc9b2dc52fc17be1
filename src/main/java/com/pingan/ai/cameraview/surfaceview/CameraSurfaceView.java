/*
 * Shows a camera preview in a SurfaceView and passes each preview frame's bytes on to a
 * PreviewCallback. initPreview sets the mode and adds the view, so it must come before openCamera,
 * which reads that mode to choose the facing. The preview starts only when startPreview has been
 * asked for and the surface exists. previewWanted and surfaceReady record each of these, and
 * whichever of startPreview and surfaceCreated comes second does the start. relase stops the
 * preview and frees the camera.
 */
package com.pingan.ai.cameraview.surfaceview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pingan.ai.cameraview.impl.PreviewCallback;
import com.pingan.ai.face.utils.PaFaceLogger;

import java.io.IOException;

/**
 * A camera preview on android.hardware.Camera that hands each NV21 frame to a PreviewCallback.
 * Mode 1 is the front camera, any other the back camera. The preview starts once the surface
 * exists, upright on a portrait display.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Null until openCamera succeeds and again after relase; startPreview, stopPreview and relase
     * all check it before use.
     */
    private Camera camera;
    private int cameraMode;
    private int cameraOri;
    /**
     * cameraWidth and cameraHeight are the camera's current preview size when it was opened; this
     * class never changes that size.
     */
    private int cameraWidth;
    private int cameraHeight;
    private PreviewCallback previewCallback;
    private boolean surfaceReady;
    /**
     * Set by startPreview and cleared by stopPreview, so a surface created later starts only a
     * preview that is still wanted.
     */
    private boolean previewWanted;

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void initPreview(FrameLayout frameLayout, int cameraMode) {
        this.cameraMode = cameraMode;
        frameLayout.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    /**
     * Opens the camera of the mode's facing; a camera that is already open is kept.
     */
    public void openCamera() {
        if (camera != null) {
            return;
        }
        // Example: mode 1 picks CAMERA_FACING_FRONT; 0, 2 or any other value picks the back
        // camera.
        int facing = cameraMode == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Only the first camera with that facing is tried; if opening it throws, the error is
            // logged and camera stays null without trying another.
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                    cameraOri = info.orientation;
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    cameraWidth = size.width;
                    cameraHeight = size.height;
                } catch (RuntimeException e) {
                    PaFaceLogger.error("openCamera failed: " + e.getMessage());
                    camera = null;
                }
                return;
            }
        }
        PaFaceLogger.error("no camera for mode " + cameraMode);
    }

    public void startPreview() {
        previewWanted = true;
        // Without a camera or a surface the request is only remembered, and surfaceCreated repeats
        // it once the surface exists.
        if (camera == null || !surfaceReady) {
            return;
        }
        // A portrait display: the front camera's preview is mirrored, so its turn is reversed.
        camera.setDisplayOrientation(cameraMode == 1 ? (360 - cameraOri) % 360 : cameraOri);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            PaFaceLogger.error("setPreviewDisplay failed: " + e.getMessage());
        }
        // previewCallback is read on each frame, so setPreviewCallback may be called before or
        // after the preview starts; frames that arrive with no callback set are dropped.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (previewCallback != null) {
                    previewCallback.onPreviewFrame(data);
                }
            }
        });
        camera.startPreview();
    }

    public void stopPreview() {
        previewWanted = false;
        if (camera != null) {
            // The camera callback is removed before stopping, so no frame reaches previewCallback
            // after this.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (previewWanted) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; previewWanted is kept, so the preview restarts when a new
        // surface is created.
        surfaceReady = false;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getCameraOri() {
        return cameraOri;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Frees the camera.
     */
    public void relase() {
        if (camera != null) {
            // stopPreview clears previewWanted first, so a surface created after release does not
            // try to start a preview.
            stopPreview();
            camera.release();
            camera = null;
        }
    }
}
