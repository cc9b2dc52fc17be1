package hc.mhis.paic.com.essclibrary.scancode.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Keeps the display's size, which the scanner uses to pick its camera preview size.
 */
public class ZXingLibrary {
    static int displayWidth;
    static int displayHeight;

    public static void initDisplayOpinion(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
    }
}
