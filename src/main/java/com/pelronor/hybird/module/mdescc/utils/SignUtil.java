/*
 * Posts a JSON map of sign parameters to a caller-supplied URL through the shared OkHttp client
 * and reports the outcome asynchronously through CallBackNet. The short sign overload forwards to
 * the full one with null for the optional fields, and the full one builds the map, serializes it
 * with fastjson and enqueues the POST. On a 2xx reply the body is parsed as a JSON object and only
 * its "result" value reaches onSuccess; transport errors and non-2xx replies go to onFail.
 */
package com.pelronor.hybird.module.mdescc.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.request.biap.net.OkHttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignUtil {

    /**
     * Content type for every request body built here, so the JSON text is sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void sign(String aac002,
                            String aac003,
                            String accessKey,
                            String channelNo,
                            String signUrl,
                            CallBackNet callBackNet){
        // Passes null for aab301, signSeq, signNo, aac067 and historyFlag; aab301 is then skipped
        // by the empty check, while the other four keys are still put into the map with null
        // values.
        sign(aac002,aac003,null,null,null,accessKey,channelNo,signUrl,null,null,callBackNet);

    }

    public static void sign(String aac002,
                            String aac003,
                            String aab301,
                            String signSeq,
                            String signNo,
                            String accessKey,
                            String channelNo,
                            String signUrl,
                            String aac067,
                            String historyFlag,
                            CallBackNet callBackNet){
        Map<String,String> dataMap = new HashMap<>();
        dataMap.put("accessKey", accessKey);
        dataMap.put("channelNo", channelNo);
        // aab301 is the only field left out when null or empty; every other key is put even if its
        // value is null.
        if(!TextUtils.isEmpty(aab301)) {
            dataMap.put("aab301", aab301);
        }
        dataMap.put("aac002", aac002);
        dataMap.put("aac003", aac003);
        dataMap.put("signSeq", signSeq);
        dataMap.put("signNo", signNo);
        dataMap.put("aac067", aac067);
        dataMap.put("historyFlag", historyFlag);
        RequestBody body = RequestBody.create(JSON, JSONObject.toJSONString(dataMap));
        Request request = new Request.Builder().url(signUrl).post(body).build();

        // enqueue runs the call on OkHttp's dispatcher threads, so callBackNet is invoked off the
        // calling thread and a UI caller must switch to the main thread itself.
        OkHttpUtils.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(null!=callBackNet){
                    // Only the exception message is forwarded, and it may be null.
                    callBackNet.onFail(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response goes to onFail with the body's text. Reading the body closes
                // it; close() covers a response that no callback reads.
                if(response.isSuccessful()){
                    if (null != callBackNet){
                        // Example: a body of {"result":"abc","code":"0"} calls onSuccess("abc");
                        // other keys are dropped, and a body without "result" calls
                        // onSuccess(null).
                        Map<String, String> map = JSONObject.parseObject(response.body().string(), Map.class);
                        callBackNet.onSuccess(map.get("result"));
                        Log.d("", "onResponse: ");
                    }
                } else if (null != callBackNet) {
                    callBackNet.onFail(response.body().string());
                }
                response.close();
            }
        });
    }

    /**
     * Receives the outcome of sign; the onSuccess argument is the "result" value of the response
     * body.
     */
    public interface CallBackNet{
        void onFail(String errorMsg);
        void onSuccess(String url);
    }
}
