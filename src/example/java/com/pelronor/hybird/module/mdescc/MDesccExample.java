package com.pelronor.hybird.module.mdescc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import portal.PortalServer;

/**
 * The MD host's part, under Robolectric: starts the portal stand-in, points envType 3's host at it,
 * keeps the module's config, and calls MDescc with -Dexample.args="method json[; method json...]"
 * (openSDK, openSceneSDK, closeSdk); each call's callback id is callback-N, N its position there.
 * It prints each page that opened and each callback that reached the page. With
 * -Dexample.reply=json, each page that opens sends that through its bridge's
 * jsCallToNativeWithDict, as the page would. It prints; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class MDesccExample {

    @Test
    public void run() throws Exception {
        PortalServer portal = new PortalServer("1.0.0");
        int port = portal.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getSharedPreferences(MDModlueUtil.CONFIG_FILE, Context.MODE_PRIVATE).edit()
                .putString("mdescc", "{\"channelNo\":\"channel-1\",\"accessKey\":\"access-key-1\"}").commit();
        MDWebview webView = new MDWebview(host);
        MDescc module = new MDescc(host, webView);
        List<ESSCMainActivity> pages = new ArrayList<>();
        String reply = System.getProperty("example.reply", "");
        String seen = null;
        String[] calls = System.getProperty("example.args", "openSDK {\"sdkType\":0,\"envType\":3}").split(";");
        for (int i = 0; i < calls.length; i++) {
            String[] parts = calls[i].trim().split(" ", 2);
            String params = parts.length > 1 ? parts[1] : "{}";
            System.out.println("call: " + parts[0] + " " + params);
            MDescc.class.getMethod(parts[0], String.class, String.class).invoke(module, params, "callback-" + (i + 1));
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(host).getNextStartedActivity();
                if (started != null) {
                    System.out.println("page opened: " + started.getStringExtra("url"));
                    ESSCMainActivity page = Robolectric.buildActivity(ESSCMainActivity.class, started).setup().get();
                    pages.add(page);
                    if (!reply.isEmpty()) {
                        page.jsCallToNativeWithDict(reply);
                    }
                }
                String loaded = shadowOf(webView).getLastLoadedUrl();
                if (loaded != null && !loaded.equals(seen)) {
                    System.out.println("callback to the page: " + loaded);
                    seen = loaded;
                }
            }
        }
        for (ESSCMainActivity page : pages) {
            System.out.println("page " + (page.isFinishing() ? "closed" : "open") + ": " + page.getIntent().getStringExtra("url"));
        }
        portal.stop();
    }
}
