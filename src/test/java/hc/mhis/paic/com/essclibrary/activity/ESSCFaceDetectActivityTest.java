package hc.mhis.paic.com.essclibrary.activity;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.pingan.ai.face.detect.FaceDetector;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ESSCFaceDetectActivityTest {
    private final List<String> codes = new ArrayList<>();
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        set(FaceDetector.getInstance(), "lastTipTime", 0L);
        ((List<?>) get(FaceDetector.getInstance(), "recentResults")).clear();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        initSdk(base());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ESSCFaceDetectActivity open(int faceType) {
        CheckPhotoBean bean = new CheckPhotoBean();
        bean.setFaceType(faceType);
        bean.setToken("t1");
        EsscSDK.getInstance().startPaFace(caller, bean, new PingAnFaceLitener() {
            @Override
            public void onResult(CheckPhotoReultBean result) {
                codes.add(result.getCode());
            }
        }, "#3F51B5");
        return Robolectric.buildActivity(ESSCFaceDetectActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static String tip(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_blink_time)).getText().toString();
    }

    /** Feeds one frame through the page's camera and waits for the tip. */
    private static void show(Activity page, byte[] frame, String tip) throws Exception {
        Camera camera = get(get(page, "cameraSurfaceView"), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> tip == null || tip.equals(tip(page)));
    }

    /** Three blinks: the first two show their count, the third ends the round. */
    private static void blinks(Activity page, int live) throws Exception {
        for (int count = 1; count <= 3; count++) {
            show(page, frame(128, 1, 80, 0, 0, 0, 0, 1, live), null);
            show(page, frame(128, 1, 80, 0, 0, 0, 0, 0, live), count < 3 ? "请继续眨眼(" + count + "/3)" : null);
        }
    }

    @Test
    public void afterTheGuideThreeBlinksSendThePhotoAndGive001() throws Exception {
        grantCameraAndStorage();
        ESSCFaceDetectActivity page = open(3);
        await(() -> ((Fragment) get(page, "tipDialog")).isAdded());
        ((Fragment) get(page, "tipDialog")).getView().findViewById(R.id.tv_close).performClick();
        for (int i = 0; i < 15; i++) {
            show(page, frame(128, 0), "请眨眼三次");  // the first 15 frames never reach the detector
        }
        show(page, frame(128, 0), "未检测到人脸");
        show(page, frame(128, 2, 80), "存在多人脸");
        for (int i = 0; i < 3; i++) {
            shadowOf((Camera) get(get(page, "cameraSurfaceView"), "camera")).invokePreviewCallback(frame(128, 1, 30, 0, 0, 0, 0, 0, 90));
        }
        await(() -> "人脸太靠远".equals(tip(page)));
        blinks(page, 90);
        await(page::isFinishing);
        assertEquals("[001]", codes.toString());

        ESSCFaceDetectActivity again = open(3);  // the guide shows on the first open only
        assertNull(get(again, "tipDialog"));
        again.findViewById(R.id.iv_back).performClick();
        assertEquals("[001, 004]", codes.toString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void notLiveAndTimeOutOpenTheDialogWhoseExitGives004() throws Exception {
        grantCameraAndStorage();
        hc.mhis.paic.com.essclibrary.utils.SpUtil.put(caller, "isGuide", false);
        ESSCFaceDetectActivity page = open(1);
        for (int i = 0; i < 15; i++) {
            show(page, frame(128, 1, 80), "请眨眼三次");
        }
        blinks(page, 80);
        await(() -> "非法攻击".equals(dialogText(page, R.id.tv_tip)));
        dialog(page).getView().findViewById(R.id.tv_re_start).performClick();
        assertEquals("请眨眼三次", tip(page));
        show(page, frame(128, 1, 80, 0, 0, 0, 0, 1, 90), null);
        show(page, frame(128, 1, 80, 0, 0, 0, 0, 0, 90), "请继续眨眼(1/3)");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("操作超时", dialogText(page, R.id.tv_tip));
        dialog(page).getView().findViewById(R.id.tv_exit).performClick();
        assertEquals("[004]", codes.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutPermissionsNoFacePageOpens() throws Exception {
        EsscSDK.getInstance().startPaFace(caller, new CheckPhotoBean(), null, "#3F51B5");
        denyPermissions(caller);
        assertEquals("请先赋予权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    private static TimeOutDialog dialog(Activity page) {
        for (Fragment f : page.getFragmentManager().getFragments()) {
            if (f instanceof TimeOutDialog && f.isAdded()) {
                return (TimeOutDialog) f;
            }
        }
        return null;
    }

    private static String dialogText(Activity page, int id) {
        TimeOutDialog dialog = dialog(page);
        return dialog == null || dialog.getView() == null ? null : ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
