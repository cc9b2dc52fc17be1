/*
 * Drives the scan-code activity under Robolectric, from EsscSDK.startScanCode through camera
 * preview and QR decoding to the result the caller receives. setUp registers one back camera so
 * CaptureFragment can open it. open() follows the start intent to the scanner and simulates the
 * surface the window would create, which starts the preview. qrFrame builds synthetic preview
 * frames, and decode pushes one through the shadow camera's preview callback, then waits for the
 * fragment's decoding flag to clear. The tests cover the first code winning, the JavaScript call
 * the web page receives, an empty result without a camera, the light-sensor torch control and
 * refused permissions.
 */
package hc.mhis.paic.com.essclibrary.activity;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.scancode.activity.CaptureFragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ESSCScanCodeActivityTest {
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        // Camera id 0 faces back with orientation 90, and open() later expects the preview display
        // orientation to equal this 90.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        initSdk(base());
        // A bare Activity serves as the starting point where no web page is needed.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the scanner through EsscSDK; its surface is created, as the window would, unless it has no camera. */
    private ESSCScanCodeActivity open(Activity from) throws Exception {
        grantCameraAndStorage();
        EsscSDK.getInstance().startScanCode(from, "#3F51B5");
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The SDK starts the scanner for a result with request code 1; the page test later feeds
        // results back under the scanner's intent.
        assertEquals(1, started.requestCode);
        ESSCScanCodeActivity scan = Robolectric.buildActivity(ESSCScanCodeActivity.class, started.intent).setup().get();
        // Without a camera, as in withNoCameraTheResultIsEmpty, no preview can start, so the
        // surface step is skipped.
        if (camera() != null) {
            // The preview must not begin before a surface exists; surfaceCreated hands the holder
            // to the scanner as the window would, after which the preview runs on that exact
            // holder.
            assertFalse(shadowOf(camera()).isPreviewing());
            SurfaceHolder holder = surfaceCreated(scan.findViewById(R.id.preview_view));
            assertTrue(shadowOf(camera()).isPreviewing());
            assertSame(holder, shadowOf(camera()).getPreviewDisplay());
            assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        }
        return scan;
    }

    private static Camera camera() throws Exception {
        return get(CaptureFragment.class, "openCamera");
    }

    /** A preview frame of the camera's size: white, with a QR code of text when text is given. */
    private static byte[] qrFrame(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // This is the size of an NV21 frame: width*height luma bytes plus half as many again for
        // chroma, so 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes every luma byte white, which gives a blank frame when text is
        // null.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    // Only luma bytes are written, placing the 200x200 code 20 pixels in from the
                    // top-left, so the preview must be at least 220 pixels in each direction; dark
                    // modules become 0.
                    frame[(y + 20) * size.width + x + 20] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    private static void decode(ESSCScanCodeActivity scan, byte[] frame) throws Exception {
        Object fragment = get(scan, "captureFragment");
        shadowOf(camera()).invokePreviewCallback(frame);
        // The pause gives the decode time to begin, so the flag read next is less likely to be its
        // state from before this frame was delivered.
        Thread.sleep(50);
        // Decoding is done once the fragment's decoding flag is false again.
        await(() -> !(Boolean) get(fragment, "decoding"));
    }

    @Test
    public void theFirstCodeReadGoesBackToThePageOnce() throws Exception {
        ESSCMainActivity page = Robolectric.buildActivity(ESSCMainActivity.class,
                new Intent().putExtra("url", base()).putExtra("color", "#3F51B5")).setup().get();
        ESSCScanCodeActivity scan = open(page);
        // #3F51B5 is parsed as an opaque colour, so alpha 0xFF is added.
        assertEquals(0xFF3F51B5, ((ColorDrawable) scan.findViewById(R.id.sc_toolbar).getBackground()).getColor());
        // A blank frame holds no code, so the scanner stays open.
        decode(scan, qrFrame(null));
        assertFalse(scan.isFinishing());
        decode(scan, qrFrame("{\"code\":\"first\"}"));
        // The second code arrives after the first was accepted, yet the result asserted below
        // still carries the first text.
        decode(scan, qrFrame("second"));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("{\"code\":\"first\"}", result.getStringExtra("scanresult"));

        // the page gets each text as a string literal, as WebView decodes the javascript: URL
        WebView web = page.findViewById(R.id.essc_web_content);
        // Delivering the scanner's result to the page makes it load a javascript: URL. Uri.decode
        // undoes its percent-encoding, leaving the text quoted with its inner quotes escaped.
        shadowOf(page).receiveResult(scan.getIntent(), Activity.RESULT_OK, result);
        assertEquals("javascript:Hybrid.nativTojsScanWithJson(\"{\\\"code\\\":\\\"first\\\"}\")", Uri.decode(shadowOf(web).getLastLoadedUrl()));
        // The %20 survives Uri.decode, so the page encoded the % sign itself before loading the
        // URL.
        shadowOf(page).receiveResult(scan.getIntent(), Activity.RESULT_OK, new Intent().putExtra("scanresult", "https://ssc.example/q?n=a%20b"));
        assertEquals("javascript:Hybrid.nativTojsScanWithJson(\"https://ssc.example/q?n=a%20b\")", Uri.decode(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void withNoCameraTheResultIsEmpty() throws Exception {
        // This removes the camera registered in setUp, so none can be opened.
        ShadowCamera.clearCameraInfo();
        ESSCScanCodeActivity scan = open(caller);
        // The scanner finishes on its own, and await waits until it does.
        await(scan::isFinishing);
        assertEquals("", shadowOf(scan).getResultIntent().getStringExtra("scanresult"));
    }

    @Test
    public void theTorchControlShowsInTheDarkAndToggles() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        ESSCScanCodeActivity scan = open(caller);
        View torch = scan.findViewById(R.id.tv_light);
        // A light reading of 89 shows the torch control and 90 hides it, so the threshold lies
        // between the two.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{89}).build());
        assertEquals(View.VISIBLE, torch.getVisibility());
        // Each click flips the flash mode between torch and off.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{90}).build());
        assertEquals(View.GONE, torch.getVisibility());

        // The back control closes the scanner.
        scan.findViewById(R.id.sc_iv_back).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void withoutPermissionsNoScannerOpens() throws Exception {
        EsscSDK.getInstance().startScanCode(caller, "#3F51B5");
        // Refusing the permissions that startScanCode asks for shows a toast and starts no
        // activity.
        denyPermissions(caller);
        assertEquals("请先赋予权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }
}
