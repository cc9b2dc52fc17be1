/*
 * Process-wide entry point of the SDK. init builds one instance that sets up the HTTP client, the
 * Biap base URL and the scan-code display, then posts the SDK version to the server. The reply
 * sets mVersionFlag, which gates the three public start methods: when it is false they only show
 * an upgrade toast. Face detection and scan code first request camera and storage permissions on
 * Android 6.0 and later, then open their activities. Activities passed to addDestoryActivity are
 * kept in a static map so closeSDK can finish them together, and getInstance returns null until
 * init has run.
 */
package hc.mhis.paic.com.essclibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.request.biap.Biap;
import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.net.LogUtils;
import com.pingan.ai.request.biap.net.OkHttpUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import hc.mhis.paic.com.essclibrary.activity.ESSCFaceDetectActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCScanCodeActivity;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;
import hc.mhis.paic.com.essclibrary.scancode.activity.ZXingLibrary;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EsscSDK {
    /**
     * Last face frame handed over through setAceFaceInfo; being static, it is shared by all
     * callers until replaced.
     */
    private static PaFaceDetectFrame faceInfo;

    /**
     * Field initializers run before this body, so mVersionCode is already "1.0.2" here.
     * checkVersionCode returns before the server replies, so until then mVersionFlag keeps its
     * default true and the start methods work.
     */
    private EsscSDK(Application application, String baseUrl) {
        this.application = application;
        OkHttpUtils.init(application);
        Biap.getInstance().setConfig(baseUrl);
        ZXingLibrary.initDisplayOpinion(application);
        checkVersionCode(baseUrl,mVersionCode);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Application application;

    /**
     * Keyed by the caller's tag; a second activity registered under the same tag replaces the
     * first, which destoryActivity then never finishes.
     */
    private static Map<String,Activity> destoryMap = new HashMap<String, Activity>();

    private static EsscSDK instance;

    /**
     * Default title bar color, also changed through setTitleColor; startSdk takes its own color
     * argument instead of reading this field.
     */
    public String color = "#666F78";//SDK 界面ui 导航条 颜色

    public static EsscSDK getInstance() {
        return instance;
    }

    /**
     * Starts true so the SDK works before any server reply, and it is written only by the
     * version-check callback.
     */
    private boolean mVersionFlag = true;
    /**
     * Version sent to the server as _sdk_version.
     */
    private String mVersionCode = "1.0.2";

    /**
     * Only the first call builds the instance. Later calls, even with another baseUrl, are ignored.
     */
    public static synchronized void init(Application application, String baseUrl) {
        if (null == instance) {
            synchronized (EsscSDK.class) {
                if (null == instance) {
                    instance = new EsscSDK(application, baseUrl);
                }
            }
        }

    }


    public static void setAceFaceInfo(PaFaceDetectFrame paFaceDetectFrame) {
        faceInfo = paFaceDetectFrame;
    }

    public static PaFaceDetectFrame getAceFaceInfo() {
        return faceInfo;
    }

    /**
     * 开启esscsdk总入口
     * @param context 上下文类
     * @param token sdk 通用token接口返回
     * @param esscCallBack 扫脸服务出错返回参数
     * @param color 标题栏颜色
     */
    public void startSdk( Context context,String token,ESSCCallBack esscCallBack,String color) {
        // When the version check has disabled the SDK, only a toast is shown; a background thread
        // hands it to the main thread.
        if(mVersionFlag){
            // token, callback and color are passed through unchanged to the main activity.
            ESSCMainActivity.start(context,token,esscCallBack,color);
        }else{
            if(isMainThread()){
                showShortToast("请升级SDK");
            }else{
                showShortToastOnMainThread("请升级SDK");
            }

        }
    }

    /**
     * 单独开启平安活体
     * @param context 因为需要申请权限
     * @param checkPhotoBean 平安活体所需的人员信息,收集完毕之后传入
     * @param pingAnFaceLitener 回调返回结果信息
     * @param color 标题栏颜色
     */
    public void startPaFace(Activity context, CheckPhotoBean checkPhotoBean,PingAnFaceLitener pingAnFaceLitener, String color) {
        if(mVersionFlag){
            // Camera and storage groups are requested together, and the face activity opens only
            // after all of them are granted.
            requestPer(context,checkPhotoBean,pingAnFaceLitener,color, Permission.Group.CAMERA,Permission.Group.STORAGE);
        }else{
            if(isMainThread()){
                showShortToast("请升级SDK");
            }else{
                showShortToastOnMainThread("请升级SDK");
            }
        }

    }

    /**
     * 单独开启扫码
     * @param context 因为需要申请权限
     * @param color 标题栏颜色
     */
    public void startScanCode(Activity context,String color){
        if(mVersionFlag){
            requestScanPer(context,color, Permission.Group.CAMERA,Permission.Group.STORAGE);
        }else{
            if(isMainThread()){
                showShortToast("请升级SDK");
            }else{
                showShortToastOnMainThread("请升级SDK");
            }
        }
    }

    private void requestPer(final Activity context, final CheckPhotoBean checkPhotoBean, final PingAnFaceLitener pingAnFaceLitener, final String color, String[]... permissions) {
        // Below API 23, permissions are granted at install time, so the activity opens without a
        // runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ESSCFaceDetectActivity.toNextActivity(context, checkPhotoBean, pingAnFaceLitener,color);
        } else {
            AndPermission.with(context).permission(permissions).onGranted(new Action() {
                @Override
                public void onAction(List<String> permissions) {
                    ESSCFaceDetectActivity.toNextActivity(context, checkPhotoBean, pingAnFaceLitener,color);
                }
            }).onDenied(new Action() {
                @Override
                public void onAction(@NonNull List<String> permissions) {
                    // A denial only shows a toast; pingAnFaceLitener is not called, so the caller
                    // receives no result.
                    showShortToast("请先赋予权限");
                }
            }).start();
        }
    }

    /**
     * Same permission flow as requestPer, ending in the scan-code activity instead of face
     * detection.
     */
    private void requestScanPer(final Activity context, final String color, String[]... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ESSCScanCodeActivity.toScanActivity(context,color);
        } else {
            AndPermission.with(context).permission(permissions).onGranted(new Action() {
                @Override
                public void onAction(List<String> permissions) {
                    ESSCScanCodeActivity.toScanActivity(context,color);
                }
            }).onDenied(new Action() {
                @Override
                public void onAction(@NonNull List<String> permissions) {
                    showShortToast("请先赋予权限");
                }
            }).start();
        }
    }

    /**
     * Toast封装
     */
    public void showShortToast(String msg) {
        // Uses the application context, so the toast does not depend on any activity being alive.
        // It needs a thread with a Looper, which is why off-main callers go through
        // showShortToastOnMainThread.
        Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
    }

    private void showShortToastOnMainThread(final String msg) {
        // A new Handler on the main looper is created for each call, and the toast appears when
        // the main thread processes the posted Runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showShortToast(msg);
            }
        });
    }

    /**
     * 修改标题栏颜色
     */
    public void setTitleColor(String color){
        // Only the stored default changes; this code does not update screens that are already
        // open.
        this.color = color;
    }

    /**
     * 获取标题栏颜色
     */
    public String getColor() {
        return color;
    }

    /**
     * 关闭SDK
     */
    public void closeSDK(){
        destoryActivity();
    }


    /**
     * EsscSDK代码内部使用
     * @param activity Activity
     * @param activityName Activity tag
     */
    public static void addDestoryActivity(AppCompatActivity activity,String activityName){
        // Static, so it works even before init; the tag decides replacement, as described on
        // destoryMap.
        destoryMap.put(activityName,activity);
    }

    /**
     * EsscSDK代码内部使用
     */
    public static void destoryActivity(){
        // Finishes every activity registered so far, then lets them go.
        Set<String> keySet = destoryMap.keySet();
        if(keySet.size()>0){
            for(String str:keySet){
                destoryMap.get(str).finish();
            }
        }
        // Clearing drops the references, so finished activities are not held by this static map.
        destoryMap.clear();
    }

    private void checkVersionCode(String url,String versionCode ){
        Map<String, String> dataMap = new HashMap<>();
        // With the default version the request body is {"_sdk_version":"1.0.2"}.
        dataMap.put("_sdk_version", versionCode);
        RequestBody body = RequestBody.create(JSON, JSONObject.toJSONString(dataMap));
        // The path is appended directly to baseUrl. A baseUrl ending in "/" would produce
        // "//portal/token/check".
        Request request = new Request.Builder().url(url+"/portal/token/check").post(body).build();
        OkHttpUtils.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves mVersionFlag unchanged, so the SDK stays enabled.
                LogUtils.e("versionCode","错误信息："+e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A parse error, a null map or a missing msgCode throws inside this block and is
                // caught below, which leaves the SDK enabled.
                try {
                    Map<String, String> map = JSONObject.parseObject(response.body().string(), Map.class);
                    String msgCode = map.get("msgCode");
                    LogUtils.e("versionCode","响应："+map.get("msg")+":"+msgCode);
                    // Only msgCode "000000" keeps the SDK enabled. Any other code, for example
                    // "100001", disables all three start methods for the life of this instance.
                    if(msgCode.equals("000000")){
                        mVersionFlag=true;
                    }else{
                        mVersionFlag = false;
                    }
                }catch (Exception e){
                    //解析失败SDK正常使用
                    mVersionFlag = true;
                }

            }
        });
    }
    public boolean isMainThread(){
        // Compares threads by identity, so this is true only on the main looper's thread.
        return Looper.getMainLooper().getThread()==Thread.currentThread();
    }


}
