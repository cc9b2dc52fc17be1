package com.pingan.ai.face.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaceUtils {
    /**
     * The asset that holds the app's licence for the native detector.
     */
    private static final String LICENSE_ASSET = "pa_face_license.lic";

    /**
     * The licence text the app ships in its assets, "" when it ships none.
     */
    public static String getLicense(Context context) {
        try (InputStream in = context.getAssets().open(LICENSE_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The clockwise turn, in degrees, that makes a frame upright. The sensor's orientation is
     * that turn for either facing while the device is held upright; the front camera's frame
     * stays mirrored (mode 1: front, otherwise back).
     */
    public static int getOrientation(int cameraMode, int cameraOri) {
        return ((cameraOri % 360) + 360) % 360;
    }
}
