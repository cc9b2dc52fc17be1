/*
 * Hosts a web portal in a WebView and connects its pages to native features. start puts the
 * caller's callback in a static field and passes the URL and an optional toolbar color as extras;
 * baseInit reads them, and initView sets up the WebView, the "Native" JavaScript bridge, error and
 * retry handling, and the toolbar buttons. onStart loads the URL once. Page scripts call the
 * @JavascriptInterface methods to start face verification or code scanning, change the title or
 * scan button, close the SDK or send results to the callback. Native results go back to the page
 * as javascript: URLs that call Hybrid functions.
 */
package hc.mhis.paic.com.essclibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.bean.CheckPhotoReultBean;
import com.pingan.ai.request.biap.net.LogUtils;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;
import hc.mhis.paic.com.essclibrary.utils.StateViewUtil;

import java.util.Map;

public class ESSCMainActivity extends ESSCBaseActivity implements PingAnFaceLitener {
    private WebView webView;
    private TextView mtvTitle, mtvScan;
    private ProgressBar progressBar;
    private View refreshLayout;
    private LinearLayout indentityCode;
    private View refreshBtn;
    private String url;
    private String color;
    /**
     * Static so that start can set it before any instance exists. All instances share the callback
     * passed most recently, and the bridge methods skip it when it is null.
     */
    private static ESSCCallBack esscCallBackL;
    /**
     * Set when a load fails and cleared by the retry button. While it is set, progress updates
     * keep the WebView hidden and leave the refresh panel showing.
     */
    private boolean ifError = false;
    /**
     * Makes onStart load the URL only on the first start, not each time the activity comes back to
     * the foreground.
     */
    private boolean isFirst = true;
    private RelativeLayout title;

    /**
     * Must be called before the activity starts, because baseInit reads only the extras and the
     * callback comes from the static field. color must be a string that Color.parseColor accepts,
     * such as "#1E90FF", or null to keep the layout's toolbar color.
     */
    public static void start(Context context, String url, ESSCCallBack esscCallBack, String color) {
        esscCallBackL = esscCallBack;
        Intent intent = new Intent(context, ESSCMainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("color", color);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.essc_activity_main;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        EsscSDK.addDestoryActivity(this, "ess");
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        color = intent.getStringExtra("color");
        initView();
    }

    private void initView() {
        webView = findViewById(R.id.essc_web_content);
        title = findViewById(R.id.rl_toolbar);
        mtvScan = findViewById(R.id.tv_scan);
        mtvTitle = findViewById(R.id.tv_title);
        // setTitleColor uses title, so the toolbar has to be looked up before this call.
        if (color != null) {
            setTitleColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the page is turned on only when the host app is built
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // Every load comes from the network; the HTTP cache is not used.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Fixes text scaling at 100% so the system font size does not change the page layout.
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == 0) {

                }
                return false;
            }
        });
        // Makes this activity's @JavascriptInterface methods callable from page scripts as
        // window.Native.
        webView.addJavascriptInterface(this, "Native");
        webView.setWebViewClient(new WebViewClient() {

            // Returning true for a URL on another host means the WebView does not load it, so such
            // a link is dropped rather than opened.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the portal's own host loads here, where pages get the Native bridge.
                return !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ESSCMainActivity.this.url).getHost());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.e(url);
                // The page's title replaces the toolbar text only when it is non-empty, so a page
                // without a title keeps the previous text.
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    mtvTitle.setText(title);
                }

            }

            // Swaps the WebView for the refresh panel and rebinds the retry button. Here url
            // resolves to the activity's start URL, not failingUrl, so a retry reloads the portal.
            // ifError is cleared before the new load reports any progress.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("SS", description);
                ifError = true;
                webView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        webView.loadUrl(url);
                        ifError = false;
                    }
                });
            }

            //对https拦截处理
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Any SSL error aborts the load instead of continuing.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Each update hides the refresh panel unless the load failed. Above 90 the bar hides
            // and the page is shown, so a progress of 95 reveals the page before 100 arrives.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (!ifError) {
                    refreshLayout.setVisibility(View.GONE);
                }
                progressBar.setProgress(newProgress);
                if (newProgress > 90) {
                    progressBar.setVisibility(View.GONE);
                    if (!ifError) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // These views are found after the clients are set. This works only because the callbacks
        // that use them run after initView returns.
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshBtn = refreshLayout.findViewById(R.id.btn_view_bottom);
        // First retry handler. onReceivedError replaces it with one that also shows the progress
        // bar and clears ifError.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(url);
            }
        });
        progressBar = findViewById(R.id.progress);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow destroys the WebView and closes the SDK. The hardware
                // back key only finishes this activity; see onKeyDown.
                webView.destroy();
                EsscSDK.getInstance().closeSDK();
            }
        });
        mtvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EsscSDK.getInstance().startScanCode(ESSCMainActivity.this, color);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFirst) {
            isFirst = false;
            webView.loadUrl(url);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one ESSCScanCodeActivity.toScanActivity uses. A failed scan also
        // returns an empty scanresult, and that empty text still reaches the page. For a scan of
        // abc, toJSONString gives "abc" with quotes, and Uri.encode turns the quotes into %22.
        if (requestCode == 1) {
            if (data != null) {
                String scanresult = data.getStringExtra("scanresult");
                LogUtils.e("scan", scanresult);
                // The text goes in as a string literal, encoded again since the javascript: URL is decoded.
                webView.loadUrl("javascript:Hybrid.nativTojsScanWithJson(" + Uri.encode(JSONObject.toJSONString(scanresult)) + ")");
            }
        }
    }

    @JavascriptInterface
    public void callPingAnFaceSDK(String param) {
        if (TextUtils.isEmpty(param)) {
            Toast.makeText(ESSCMainActivity.this, "传参错误", Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> tempData = JSONObject.parseObject(param, Map.class);
        CheckPhotoBean bean = JSONObject.parseObject(param, CheckPhotoBean.class);
        if (bean.getFaceType() == 2) { //以签收号的身份验证方式
            if (TextUtils.isEmpty(bean.getChannelNo()) || TextUtils.isEmpty(bean.getSignNo())) {
                Toast.makeText(ESSCMainActivity.this, "渠道号，签发号不能为空！", Toast.LENGTH_LONG).show();
                return;
            }
        } else if (bean.getFaceType() == 3) {
            LogUtils.e("face", "实人认证");
        } else {
            if (TextUtils.isEmpty(bean.getChannelNo()) || TextUtils.isEmpty(bean.getAac002()) || TextUtils.isEmpty(bean.getAac003())) {
                Toast.makeText(ESSCMainActivity.this, "渠道号，姓名，社会保障号码不能为空！", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The bean and this activity, as listener, go to EsscSDK. The verification result comes
        // back through onResult.
        bean.setToken(tempData.get("X-TOKEN"));
        EsscSDK.getInstance().startPaFace(ESSCMainActivity.this, bean, this, color);
    }

    @JavascriptInterface
    public void callScanCodeSDK() {
        EsscSDK.getInstance().startScanCode(this, color);
    }

    @JavascriptInterface
    public void h5closeSDK() {
        EsscSDK.getInstance().closeSDK();

    }

    @JavascriptInterface
    public void jsCallToNativeWithDict(String param) {

        if (esscCallBackL != null) {
            esscCallBackL.onResult(param);
        }
    }

    @JavascriptInterface
    public void setNativeTitle(final String title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(title)) {
                    mtvTitle.setText(title);
                }
            }
        });
    }

    @JavascriptInterface
    public void setNativeScan(final boolean flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    mtvScan.setVisibility(View.VISIBLE);
                } else {
                    mtvScan.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Forwards the page's string unchanged to the caller's onSceneResult.
     */
    @JavascriptInterface
    public void callSceneTypeToNativeJsonStr(String param) {
        LogUtils.e(param);
        if (esscCallBackL != null) {
            esscCallBackL.onSceneResult(param);
        }
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so posted
     * runnables run on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            canBack();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void canBack() {
        finish();
    }

    @Override
    public void onResult(CheckPhotoReultBean result) {
        webView.loadUrl("javascript:Hybrid.nativTojsParamWithJson(" + JSONObject.toJSONString(result) + ")");
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it does not recognize, so a
     * bad color extra stops initView. The same color is applied to the status bar through
     * StateViewUtil.
     */
    public void setTitleColor(String color) {
        title.setBackgroundColor(Color.parseColor(color));
        StateViewUtil.setSVColor(this, Color.parseColor(color));
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            webView.destroy();
        }
        super.onDestroy();
    }
}
