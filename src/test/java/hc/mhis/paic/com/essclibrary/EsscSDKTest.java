package hc.mhis.paic.com.essclibrary;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsscSDKTest {
    private final List<String> results = new ArrayList<>();

    private ESSCMainActivity startPage(String url) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        initSdk(base()).startSdk(caller, url, new ESSCCallBack() {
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

    @Test
    public void startSdkOpensThePageInItsColour() throws Exception {
        ESSCMainActivity page = startPage(base() + "/portal/#/base/info?x=1");
        assertEquals(base() + "/portal/#/base/info?x=1", shadowOf((android.webkit.WebView) page.findViewById(R.id.essc_web_content)).getLastLoadedUrl());
        assertEquals(0xFF3F51B5, ((ColorDrawable) page.findViewById(R.id.rl_toolbar).getBackground()).getColor());
    }
}
