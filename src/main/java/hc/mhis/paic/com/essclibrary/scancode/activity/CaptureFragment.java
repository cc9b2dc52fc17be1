/*
 * Runs a QR scan on the back camera. onResume limits the reader to QR, makes a single-thread
 * decoder, opens the camera, sets the preview size nearest the display's and stores the camera in
 * openCamera for CodeUtils's torch switch; onPause undoes all of this. The preview starts from
 * whichever of onResume and surfaceCreated comes second. decode sends at most one frame at a time
 * to the worker and takes the reply back on the main thread.
 */
package hc.mhis.paic.com.essclibrary.scancode.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.utils.BitmapUtil;

/**
 * Shows the back camera's preview in the layout from its arguments and decodes QR codes from the
 * preview frames on a worker thread. The first code read goes to the callback once, on the main
 * thread; a frame without a code is skipped. No camera: onAnalyzeFailed. The preview starts once
 * the surface exists, upright on a portrait display.
 */
public class CaptureFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * The scanner's open camera, for the torch.
     */
    static Camera openCamera;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Made anew in each onResume, since onPause's shutdownNow leaves an executor that takes no
     * more tasks.
     */
    private ExecutorService decoder;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * The back sensor's orientation, set by openBackCamera even when the open then fails.
     */
    private int displayOrientation;
    private SurfaceHolder surfaceHolder;
    /**
     * True from handing a frame to the decoder until its reply runs on the main thread; frames
     * that arrive in between are skipped.
     */
    private boolean decoding;
    /**
     * Set by the first success or by fail and never cleared, not even by onResume, so after that
     * no frame is decoded.
     */
    private boolean done;
    private CodeUtils.AnalyzeCallback analyzeCallback;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold a SurfaceView with id preview_view; without arguments, my_camera is
        // used.
        int layoutId = getArguments() != null ? getArguments().getInt(CodeUtils.LAYOUT_ID, R.layout.my_camera) : R.layout.my_camera;
        View view = inflater.inflate(layoutId, container, false);
        ((SurfaceView) view.findViewById(R.id.preview_view)).getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Map<DecodeHintType, Object> hints = Collections.<DecodeHintType, Object>singletonMap(
                DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        decoder = Executors.newSingleThreadExecutor();
        camera = openBackCamera();
        // fail reports the missing camera once through onAnalyzeFailed, and no preview is started.
        if (camera == null) {
            fail();
            return;
        }
        openCamera = camera;
        Camera.Parameters parameters = camera.getParameters();
        // Example: a 1080 x 2340 display is matched as 2340 x 1080. Of 1920 x 1080 (off by 420)
        // and 2560 x 1440 (off by 580), 1920 x 1080 is taken.
        Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize());
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        previewWidth = size.width;
        previewHeight = size.height;
        // The surface may already exist, as when resuming; otherwise surfaceCreated starts the
        // preview.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startPreview() {
        // A portrait display: the back camera turns by its sensor's orientation.
        camera.setDisplayOrientation(displayOrientation);
        // If the surface cannot be attached, fail reports it and the preview is not started.
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            fail();
            return;
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                decode(data);
            }
        });
        camera.startPreview();
    }

    /**
     * Only the first back camera is tried, and a RuntimeException from opening it gives null.
     */
    private Camera openBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                displayOrientation = info.orientation;
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The supported size whose landscape form is nearest the display's; the current size when the
     * display or the sizes are unknown.
     */
    private static Camera.Size pickPreviewSize(List<Camera.Size> sizes, Camera.Size current) {
        // Camera sizes are landscape, so the display's longer side is matched against width and
        // the shorter side against height.
        int width = Math.max(ZXingLibrary.displayWidth, ZXingLibrary.displayHeight);
        int height = Math.min(ZXingLibrary.displayWidth, ZXingLibrary.displayHeight);
        // width is 0 when ZXingLibrary.initDisplayOpinion has not run; then the camera's current
        // size is kept.
        if (sizes == null || sizes.isEmpty() || width == 0) {
            return current;
        }
        Camera.Size best = current;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            // The test is strictly less, so among equal distances the size listed first wins.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * One frame at a time; frames that come while one is decoded are dropped.
     */
    private void decode(final byte[] data) {
        if (decoding || done) {
            return;
        }
        decoding = true;
        final int width = previewWidth;
        final int height = previewHeight;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    // The luminance source reads the first width times height bytes, the NV21 Y
                    // plane, as a grey image of the whole frame, with no cropping or mirroring.
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                } catch (ReaderException e) {
                    // no code in this frame
                } finally {
                    // Reset after every attempt, success or not, so no state from one frame
                    // carries into the next.
                    reader.reset();
                }
                // A frame without a code gives null, which still clears decoding so the next frame
                // is tried.
                final String text = result == null ? null : result.getText();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decoding = false;
                        // done is checked again here, so at most one onAnalyzeSuccess is made.
                        if (text != null && !done) {
                            done = true;
                            // With orientation 0, the bitmap stays in the sensor's landscape
                            // layout and is not turned upright.
                            Bitmap bitmap = BitmapUtil.getBitmap(width, height, data, 0);
                            if (analyzeCallback != null) {
                                analyzeCallback.onAnalyzeSuccess(bitmap, text);
                            }
                        }
                    }
                });
            }
        });
    }

    private void fail() {
        done = true;
        if (analyzeCallback != null) {
            analyzeCallback.onAnalyzeFailed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is removed before stopping, then the camera is freed and
            // openCamera is cleared so torch calls do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            openCamera = null;
        }
        if (decoder != null) {
            // shutdownNow drops a queued decode; one already running still finishes, and its reply
            // may run after this.
            decoder.shutdownNow();
        }
    }
}
