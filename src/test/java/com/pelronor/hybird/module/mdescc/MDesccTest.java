/*
 * Robolectric tests that drive MDescc through openSDK, openSceneSDK and closeSdk, each taking a
 * JSON argument and a callback id. Each test checks either the page URL in the intent MDescc
 * starts from the host activity, or the javascript callback it loads into the MDWebview. setUp
 * clears the EsscSDK singleton, points http.proxyPort at the port of base(), and writes the
 * module's channelNo and accessKey config before building a fresh webview and module. Pages are
 * consumed in the order they were started.
 */
package com.pelronor.hybird.module.mdescc;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pingan.ai.request.biap.net.OkHttpUtils;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDesccTest {
    /**
     * Expected prefix of every opened page for envType 3; each expected URL is this plus a page
     * path and a query.
     */
    private static final String HOST = "http://203.0.113.10/portal/#/";
    private Activity host;
    private MDWebview webView;
    private MDescc module;

    @Before
    public void setUp() throws Exception {
        set(EsscSDK.class, "instance", null);
        // The text after the last ':' of base() is its port, so base() ending in ":5000" sets the
        // property to "5000". The failure test sets 9 instead and gets a "Failed to connect"
        // callback.
        System.setProperty("http.proxyPort", String.valueOf(base().substring(base().lastIndexOf(':') + 1)));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the config is in place before the module is built; ch1
        // is the channelNo the URL assertions expect.
        host.getSharedPreferences(MDModlueUtil.CONFIG_FILE, Context.MODE_PRIVATE).edit()
                .putString("mdescc", "{\"channelNo\":\"ch1\",\"accessKey\":\"ak1\"}").commit();
        webView = new MDWebview(host);
        module = new MDescc(host, webView);
    }

    @After
    public void tearDown() {
        // Puts back 9, the same port the failure test uses to make connections fail.
        System.setProperty("http.proxyPort", "9");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next page
     * started. The url extra is decoded so that non-ASCII names and the signature compare as plain
     * text.
     */
    private String openedUrl() throws Exception {
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        return URLDecoder.decode(shadowOf(host).getNextStartedActivity().getStringExtra("url"), "UTF-8");
    }

    @Test
    public void openSdkSignsTheCardDataAndCallsBackWithThePagesResult() throws Exception {
        module.openSDK("{\"sdkType\":1,\"envType\":3,\"cardNum\":\"110\",\"cardName\":\"张三\",\"cardArea\":\"4403\"}", "cb1");
        // The intent is only peeked here so it can still build the page below; openedUrl then
        // consumes the same start.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).peekNextStartedActivity();
        String url = openedUrl();
        // Query order is channelNo, then aab301 from cardArea, aac002 from cardNum and aac003 from
        // cardName; the signature value itself is not checked.
        assertTrue(url, url.startsWith(HOST + "base/info?channelNo=ch1&aab301=4403&aac002=110&aac003=张三&signature="));

        // Building the page from the module's own intent carries the callback id, so the page's
        // result comes back as cb1.
        ESSCMainActivity page = Robolectric.buildActivity(ESSCMainActivity.class, intent).setup().get();
        page.jsCallToNativeWithDict("{\"a\":1}");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // status true and code 0, with the page's JSON as msg, escaped once for the inner JSON
        // string and again for the javascript string literal.
        assertEquals("javascript:MDBridge.callback(\"cb1\",\"{\\\"status\\\":true,\\\"code\\\":0,\\\"msg\\\":\\\"{\\\\\\\"a\\\\\\\":1}\\\"}\",null)",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sdkTypeZeroBackSupportAndAMissingName() throws Exception {
        // sdkType 1 without cardName opens no page: the next page asserted comes from the second
        // call, and nothing is left after the wait below.
        module.openSDK("{\"sdkType\":1,\"envType\":3,\"cardNum\":\"110\"}", "cb");
        // With isBackSupport and a sign, the sign is appended after "?" as it stands, with no
        // channelNo or signature added.
        module.openSDK("{\"sdkType\":0,\"envType\":3,\"isBackSupport\":true,\"sign\":\"s=1\"}", "cb");
        assertEquals(HOST + "base/info?s=1", openedUrl());
        module.openSDK("{\"sdkType\":0,\"envType\":3}", "cb");
        assertTrue(openedUrl().startsWith(HOST + "base/info?channelNo=ch1&aac002=&aac003=&signature="));
        // Leaves time for a late page from the first call to start; none does.
        Thread.sleep(300);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void openSceneSdkOpensEachScenesPage() throws Exception {
        // Index in this array is the sceneType, 0 to 12.
        String[] pages = {"login", "step/setpwd", "sign/checkcard", "pwd/validate", "otp/validate", "changepwd",
                "reset/otp", "qr", "qrcode", "face/validate", "auth/face", "auth/login", "Independentcard"};
        for (int scene = 0; scene < pages.length; scene++) {
            module.openSceneSDK("{\"sceneType\":" + scene + ",\"envType\":3,\"isBackSupport\":true,\"sign\":\"s\"}", "cb");
            assertEquals(HOST + pages[scene] + "?s", openedUrl());
        }
        // Without isBackSupport the scene page gets the signed query with channelNo and aac002, as
        // openSDK does.
        module.openSceneSDK("{\"sceneType\":8,\"envType\":3,\"cardNum\":\"110\"}", "cb");
        assertTrue(openedUrl().startsWith(HOST + "qrcode?channelNo=ch1&aac002=110&signature="));
    }

    @Test
    public void anUnreachableOrRefusingPortalCallsBackWithTheFailure() throws Exception {
        System.setProperty("http.proxyPort", "9");
        OkHttpUtils.init(host.getApplication());  // the shared client, when no earlier test made it
        // Dropping pooled connections forces a new connection through port 9, so an idle
        // connection to the portal cannot be reused and the request really fails.
        OkHttpUtils.getInstance().connectionPool().evictAll();
        module.openSDK("{\"sdkType\":0,\"envType\":3}", "cb2");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String callback = shadowOf(webView).getLastLoadedUrl();
        // On a failure the callback has status false, code -1, and msg beginning with the
        // exception text.
        assertTrue(callback, callback.startsWith("javascript:MDBridge.callback(\"cb2\",\"{\\\"status\\\":false,\\\"code\\\":-1,\\\"msg\\\":\\\"Failed to connect"));

        setUp();  // the portal answers 400 to a request without accessKey
        set(MDescc.class, "ACCESSKEY", "");
        host.getSharedPreferences(MDModlueUtil.CONFIG_FILE, Context.MODE_PRIVATE).edit().putString("mdescc", "{}").commit();
        module.openSDK("{\"sdkType\":0,\"envType\":3}", "cb3");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        callback = shadowOf(webView).getLastLoadedUrl();
        // Here msg is the portal's JSON body, not exception text; no page is opened for it.
        assertTrue(callback, callback.startsWith("javascript:MDBridge.callback(\"cb3\",\"{\\\"status\\\":false,\\\"code\\\":-1,\\\"msg\\\":\\\"{"));
        assertTrue(callback, callback.contains("900001"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void closeSdkFinishesEveryOpenPage() throws Exception {
        module.openSDK("{\"sdkType\":0,\"envType\":3,\"isBackSupport\":true,\"sign\":\"s=1\"}", "cb");
        // The page is built from the intent the module started, so closeSdk reaches it as an open
        // page.
        ESSCMainActivity page = Robolectric.buildActivity(ESSCMainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        module.closeSdk("{}", "cb");
        assertTrue(page.isFinishing());
    }
}
