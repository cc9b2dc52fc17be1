/*
 * Turns a camera frame into a bitmap and a bitmap into JPEG bytes. getBitmap first converts every
 * pixel to ARGB, then, for a non-zero turn, copies each pixel to its place in a turned array.
 */
package hc.mhis.paic.com.essclibrary.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * The NV21 preview frame as an ARGB bitmap, turned clockwise by orientation (0, 90, 180 or
     * 270) so that it stands upright. The colours are converted here, pixel by pixel.
     */
    public static Bitmap getBitmap(int width, int height, byte[] frame, int orientation) {
        // The frame must hold at least width times height luma bytes; chroma that lies past its
        // end is read as 0.
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // NV21 keeps one interleaved V,U row after the luma for every two pixel rows, and each
            // pair of pixels shares one V,U pair.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (frame[y * width + x] & 0xff) - 16);
                int uvIndex = uvRow + (x & ~1);
                int v = uvIndex + 1 < frame.length ? (frame[uvIndex] & 0xff) - 128 : 0;
                int u = uvIndex + 1 < frame.length ? (frame[uvIndex + 1] & 0xff) - 128 : 0;
                // The products are fixed point with ten fraction bits, and clamp shifts them back
                // to 0-255.
                int y1192 = 1192 * luma;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // Example: -90 becomes 270, and 450 becomes 90.
        int turn = ((orientation % 360) + 360) % 360;
        if (turn == 0) {
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
        boolean sideways = turn == 90 || turn == 270;
        int outWidth = sideways ? height : width;
        int outHeight = sideways ? width : height;
        int[] turned = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx, ty;
                if (turn == 90) {
                    // Example: with width 4, height 2 and turn 90, pixel (0, 0) goes to (1, 0),
                    // the top right of the 2-wide result.
                    tx = height - 1 - y;
                    ty = x;
                } else if (turn == 180) {
                    tx = width - 1 - x;
                    ty = height - 1 - y;
                } else {
                    tx = y;
                    ty = width - 1 - x;
                }
                turned[ty * outWidth + tx] = argb[y * width + x];
            }
        }
        return Bitmap.createBitmap(turned, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // Caps at 262143, the largest value whose shift by 10 is 255, so 300000 gives 255 and -5
        // gives 0.
        return Math.min(262143, Math.max(0, value)) >> 10 & 0xff;
    }

    /**
     * The bitmap as JPEG bytes.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality is 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
