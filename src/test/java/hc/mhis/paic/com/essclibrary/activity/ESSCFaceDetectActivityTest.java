/*
 * Tests ESSCFaceDetectActivity as opened by EsscSDK.startPaFace for faceType 3, with a front
 * camera registered in ShadowCamera. Frames go in through the page's camera preview callback and
 * show up as the text of tv_blink_time. Separate tests cover the guide dialog on the first open,
 * the 21 s timeout dialog with its restart and exit buttons, a non-live result dialog surviving
 * recreation, and a denied permission. Results reach the listener as codes in the codes list.
 */
package hc.mhis.paic.com.essclibrary.activity;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.bean.CheckPhotoReultBean;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.dialog.TimeOutDialog;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ESSCFaceDetectActivityTest {
    private final List<String> codes = new ArrayList<>();
    private Activity caller;
    private ActivityController<ESSCFaceDetectActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Registers camera 0 as front-facing at 270 degrees, which sets the 90-degree display
        // orientation asserted later.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        initSdk(base());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the face page through EsscSDK, its surface not yet created. */
    private ESSCFaceDetectActivity open() {
        CheckPhotoBean bean = new CheckPhotoBean();
        bean.setFaceType(3);
        bean.setToken("t1");
        // Records each result code the page reports.
        EsscSDK.getInstance().startPaFace(caller, bean, new PingAnFaceLitener() {
            @Override
            public void onResult(CheckPhotoReultBean result) {
                codes.add(result.getCode());
            }
        }, "#3F51B5");
        // The controller is kept so a test can recreate the page.
        controller = Robolectric.buildActivity(ESSCFaceDetectActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static String tip(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_blink_time)).getText().toString();
    }

    /** Feeds frames through the page's camera and waits for the tip. */
    private static void show(Activity page, int frames, String tip) throws Exception {
        for (int i = 0; i < frames; i++) {
            // Reads the page's cameraSurfaceView, then that view's camera, and runs its preview
            // callback with a mid-grey frame.
            shadowOf((Camera) get(get(page, "cameraSurfaceView"), "camera")).invokePreviewCallback(frame());
        }
        await(() -> tip.equals(tip(page)));
    }

    @Test
    public void afterTheGuideAndTheSurfaceFramesPastTheFifteenthShowNoFace() throws Exception {
        grantCameraAndStorage();
        ESSCFaceDetectActivity page = open();
        SurfaceView view = get(page, "cameraSurfaceView");
        Camera camera = get(view, "camera");
        // The preview starts only once the surface exists.
        assertFalse(shadowOf(camera).isPreviewing());
        SurfaceHolder holder = surfaceCreated(view);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());  // front camera at 270, mirrored

        // The guide is added asynchronously; closing it lets frames drive the tip.
        await(() -> ((Fragment) get(page, "tipDialog")).isAdded());
        ((Fragment) get(page, "tipDialog")).getView().findViewById(R.id.tv_close).performClick();
        // 15 frames only need the tip to equal the starting text, so the wait returns at once.
        show(page, 15, "请眨眼三次");
        // Gives any late callbacks from those frames time to arrive before the tip is checked
        // again.
        Thread.sleep(100);
        await(() -> true);
        assertEquals("请眨眼三次", tip(page));  // the first 15 frames never reach the detector
        // The 16th frame reaches the detector, whose failed init reports no face.
        show(page, 1, "未检测到人脸");
        assertEquals(R.mipmap.bg_no_face, shadowOf(page.findViewById(R.id.iv_bg_face).getBackground()).getCreatedFromResId());

        ESSCFaceDetectActivity again = open();  // the guide shows on the first open only
        // After the first open the page leaves the guide field null.
        assertNull(get(again, "tipDialog"));
        // The back arrow reports code 004 to this page's listener; the first page never reported
        // anything.
        again.findViewById(R.id.iv_back).performClick();
        assertEquals("[004]", codes.toString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theTimeOutOpensTheDialogWhoseRestartDetectsAgainAndWhoseExitGives004() throws Exception {
        grantCameraAndStorage();
        // Presets isGuide, written as a boolean, before the first open, unlike the first test,
        // which reaches the tip only after closing the guide.
        hc.mhis.paic.com.essclibrary.utils.SpUtil.put(caller, "isGuide", false);
        ESSCFaceDetectActivity page = open();
        surfaceCreated(get(page, "cameraSurfaceView"));
        // 21 s of main-looper time brings up the timeout dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("操作超时", dialogText(page, R.id.tv_tip));
        // Restart puts the tip back and starts the frame count again, so 16 frames are needed once
        // more for the no-face tip.
        dialog(page).getView().findViewById(R.id.tv_re_start).performClick();
        assertEquals("请眨眼三次", tip(page));
        show(page, 16, "未检测到人脸");

        // A second timeout; exit reports 004 and finishes the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("操作超时", dialogText(page, R.id.tv_tip));
        dialog(page).getView().findViewById(R.id.tv_exit).performClick();
        assertEquals("[004]", codes.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theNotLiveDialogKeepsItsTipWhenThePageIsRecreated() throws Exception {
        grantCameraAndStorage();
        hc.mhis.paic.com.essclibrary.utils.SpUtil.put(caller, "isGuide", false);
        ESSCFaceDetectActivity page = open();
        page.onPaFaceDetectorListener.onDetectComplete(3002, null);  // as FaceDetector reports a non-live face
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("非法攻击", dialogText(page, R.id.tv_tip));
        // The recreated page shows the dialog with the same tip.
        controller.recreate();
        assertEquals("非法攻击", dialogText(controller.get(), R.id.tv_tip));
    }

    @Test
    public void withoutPermissionsNoFacePageOpens() throws Exception {
        // No permissions were granted in this test, so startPaFace goes through the permission
        // activity, which denyPermissions then answers.
        EsscSDK.getInstance().startPaFace(caller, new CheckPhotoBean(), null, "#3F51B5");
        denyPermissions(caller);
        assertEquals("请先赋予权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    /**
     * The first added TimeOutDialog, or null when none is showing.
     */
    private static TimeOutDialog dialog(Activity page) {
        for (Fragment f : page.getFragmentManager().getFragments()) {
            if (f instanceof TimeOutDialog && f.isAdded()) {
                return (TimeOutDialog) f;
            }
        }
        return null;
    }

    /**
     * Null both when no dialog is added and when its view is not created yet.
     */
    private static String dialogText(Activity page, int id) {
        TimeOutDialog dialog = dialog(page);
        return dialog == null || dialog.getView() == null ? null : ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
