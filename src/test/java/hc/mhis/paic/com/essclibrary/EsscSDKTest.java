/*
 * Robolectric tests that open ESSCMainActivity through EsscSDK.startSdk with a callback that
 * records results as strings. They cover the page's WebView client, title, error refresh and back
 * handling, the javascript bridge methods, the face call's parameter checks and its hand-off to
 * ESSCFaceDetectActivity. The last test shows the SDK turning every start into a toast when the
 * portal's lowest version is 9.0.0.
 */
package hc.mhis.paic.com.essclibrary;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.bean.CheckPhotoReultBean;

import hc.mhis.paic.com.essclibrary.activity.ESSCFaceDetectActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCScanCodeActivity;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EsscSDKTest {
    /**
     * Callback outputs in order, prefixed "result:" or "scene:" to tell the two methods apart.
     */
    private final List<String> results = new ArrayList<>();
    private Activity caller;

    /**
     * Builds the page from the intent startSdk started on a new caller, as the system would.
     */
    private ESSCMainActivity startPage(String url) throws Exception {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        EsscSDK.getInstance().startSdk(caller, url, new ESSCCallBack() {
            @Override
            public void onResult(String msg) {
                results.add("result:" + msg);
            }

            @Override
            public void onSceneResult(String msg) {
                results.add("scene:" + msg);
            }
        }, "#3F51B5");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ESSCMainActivity.class, intent).setup().get();
    }

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.essc_web_content);
    }

    /** Records the page's remote-debugging switch, which Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static, because the platform method is static; it stays null until a page calls the
         * switch.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void startSdkOpensThePageWithTitleRefreshAndBack() throws Exception {
        initSdk(base());
        String url = base() + "/portal/#/base/info?x=1";
        ESSCMainActivity page = startPage(url);
        WebView web = web(page);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);  // the app is not debuggable
        // A URL under the same base stays in the WebView (false); another host is overridden
        // (true).
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base() + "/portal/#/qr"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/portal/"));
        // "#3F51B5" is parsed as opaque ARGB, hence the FF alpha byte.
        assertEquals(0xFF3F51B5, ((ColorDrawable) page.findViewById(R.id.rl_toolbar).getBackground()).getColor());

        shadowOf(web).getWebViewClient().onPageFinished(web, url); // the shadow's title is the URL
        assertEquals(url, ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        // Error code -2 swaps the WebView for the refresh layout.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals(View.VISIBLE, page.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Loading a blank page first shows that the bottom button loads the original URL again,
        // rather than repeating the last load.
        web.loadUrl("about:blank");
        page.findViewById(R.id.btn_view_bottom).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void bridgeReachesTheCallbackTitleScanAndClose() throws Exception {
        initSdk(base());
        // With camera and storage already granted, the scan and face pages start directly, without
        // a permission activity in between.
        grantCameraAndStorage();
        ESSCMainActivity page = startPage(base());
        page.setNativeTitle("x");
        page.setNativeScan(true);
        // The scan button's visibility changes only after the looper runs, hence the waits.
        await(() -> page.findViewById(R.id.tv_scan).getVisibility() == View.VISIBLE);
        assertEquals("x", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        page.setNativeScan(false);
        await(() -> page.findViewById(R.id.tv_scan).getVisibility() == View.GONE);

        page.jsCallToNativeWithDict("{\"a\":1}");
        page.callSceneTypeToNativeJsonStr("{\"scene\":2}");
        // Both bridge calls reach the callback before returning, in call order.
        assertEquals("[result:{\"a\":1}, scene:{\"scene\":2}]", results.toString());

        // The bridge call and the scan button each start ESSCScanCodeActivity for a result with
        // request code 1; the loop consumes both starts.
        page.callScanCodeSDK();
        page.findViewById(R.id.tv_scan).performClick();
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(ESSCScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(1, scan.requestCode);
        }

        page.h5closeSDK();
        assertTrue(page.isFinishing());
        // A second page checks that the back arrow finishes the page too.
        ESSCMainActivity next = startPage(base());
        next.findViewById(R.id.iv_back).performClick();
        assertTrue(next.isFinishing());
    }

    @Test
    public void callPingAnFaceSdkChecksItsParamsPerFaceType() throws Exception {
        initSdk(base());
        grantCameraAndStorage();
        ESSCMainActivity page = startPage(base());
        // Each invalid call shows a toast and starts nothing; faceType 2 needs more than
        // channelNo, and faceType 1 needs aac003 besides channelNo and aac002.
        page.callPingAnFaceSDK("");
        assertEquals("传参错误", ShadowToast.getTextOfLatestToast());
        page.callPingAnFaceSDK("{\"faceType\":2,\"channelNo\":\"c1\"}");
        assertEquals("渠道号，签发号不能为空！", ShadowToast.getTextOfLatestToast());
        page.callPingAnFaceSDK("{\"faceType\":1,\"channelNo\":\"c1\",\"aac002\":\"110\"}");
        assertEquals("渠道号，姓名，社会保障号码不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // faceType 3 needs only the X-TOKEN entry, which ends up as the bean's token in the "info"
        // extra.
        page.callPingAnFaceSDK("{\"faceType\":3,\"X-TOKEN\":\"t9\"}");
        Intent face = shadowOf(page).getNextStartedActivity();
        assertEquals(ESSCFaceDetectActivity.class.getName(), face.getComponent().getClassName());
        CheckPhotoBean bean = face.getParcelableExtra("info");
        assertEquals(3, bean.getFaceType());
        assertEquals("t9", bean.getToken());

        // Only the two fields set here appear in the JSON the page passes to the javascript
        // handler.
        CheckPhotoReultBean result = new CheckPhotoReultBean();
        result.setCode("001");
        result.setMsgCode("000000");
        page.onResult(result);
        assertEquals("javascript:Hybrid.nativTojsParamWithJson({\"code\":\"001\",\"msgCode\":\"000000\"})",
                shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void anOldVersionTurnsEachStartIntoTheUpgradeToast() throws Exception {
        // This PortalServer reports 9.0.0 as its lowest version, and init against it turns
        // mVersionFlag false.
        PortalServer strict = new PortalServer("9.0.0");
        int port = strict.start(0);
        try {
            EsscSDK sdk = initSdk("http://127.0.0.1:" + port);
            await(() -> !(Boolean) get(sdk, "mVersionFlag"));
            caller = Robolectric.buildActivity(Activity.class).setup().get();
            // Each start call, including the face and scan ones, shows a toast and opens nothing:
            // three toasts.
            sdk.startSdk(caller, base(), null, "#3F51B5");
            assertEquals("请升级SDK", ShadowToast.getTextOfLatestToast());
            sdk.startPaFace(caller, new CheckPhotoBean(), null, "#3F51B5");
            sdk.startScanCode(caller, "#3F51B5");
            assertEquals(3, ShadowToast.shownToastCount());
            // A call from a background thread returns within the join limit, and its toast shows
            // only once the main looper runs.
            Thread background = new Thread(() -> sdk.startSdk(caller, "u", null, "#3F51B5"));
            background.start();
            background.join(5000);
            assertFalse(background.isAlive());
            await(() -> ShadowToast.shownToastCount() == 4);
            assertNull(shadowOf(caller).getNextStartedActivity());
        } finally {
            // Stopped in finally so the extra server's port is released even when an assertion
            // fails.
            strict.stop();
        }
    }
}
