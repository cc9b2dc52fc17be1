/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A module of the web layer: callbacks go to the page as MDBridge.callback(id, data, error).
 */
public class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        this.mContext = context;
        this.mWebview = webview;
    }

    public void clean() {
    }

    public void excuteCallback(CallbackInfo info) {
        mWebview.loadUrl("javascript:MDBridge.callback(" + JSON.toJSONString(info.callbackId) + ","
                + JSON.toJSONString(info.data) + "," + JSON.toJSONString(info.error) + ")");
    }

    public void excuteCallbackOnMainThread(final CallbackInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                excuteCallback(info);
            }
        });
    }
}
