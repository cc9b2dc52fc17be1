/*
 * Bridges page calls to EsscSDK. openSDK and openSceneSDK parse JSON params into a CardMsg and
 * call initENV to set the SDK host and SIGNURL. They then choose the page in PAGEURL and either
 * append a caller-supplied sign to the page URL or request one through SignUtil before starting
 * the SDK. Channel number and access key come from the third-party config through init(), which
 * only the signing paths call. SDK results and signing failures go back to the page as a JSON
 * string with status, code and msg through handleCallbackOnUi, and each call can depend on static
 * values that an earlier call left.
 */
package com.pelronor.hybird.module.mdescc;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.pingan.ai.request.biap.Biap;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.mdescc.utils.SignUtil;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class MDescc extends MDModule {
    /**
     * These are static, so config and URLs are shared by all instances and kept between calls.
     * PAGEURL is the page the user-info flows open.
     */
    private static String CHANNELNO = "";
    private static String ACCESSKEY = "";
    private static String SIGNURL = "";
    private static String PAGEURL = "";

    public MDescc(Context context, MDWebview webView) {
        super(context, webView);
    }

    /**
     * Parses the config only while either value is still empty, and once both are set, later
     * config changes are not read. getString throws on a missing key, so if channelNo parses but
     * accessKey is missing, CHANNELNO keeps its new value and ACCESSKEY stays empty, which the
     * check below logs.
     */
    public void init() {
        // 从第三方配置中读取channelNo和accessKey
        String thirdConfig = MDModlueUtil.getThirdConfigInfo("mdescc",mContext);
        if((MDTextUtil.isEmpty(CHANNELNO) || MDTextUtil.isEmpty(ACCESSKEY))){
            if(!TextUtils.isEmpty(thirdConfig)){
                try {
                    JSONObject obj = new JSONObject(thirdConfig);
                    CHANNELNO = obj.getString("channelNo");
                    ACCESSKEY = obj.getString("accessKey");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(MDTextUtil.isEmpty(CHANNELNO) || MDTextUtil.isEmpty(ACCESSKEY))MDModlueUtil.log("channelNo或者accessKey不能为空！");
    }

    public void openSDK(String params,String callback){
        logIfEmpty(params);
        CardMsg cardMsg = MDGsonUtil.getInstance().fromJson(params,CardMsg.class);
        boolean isBackSupport = cardMsg.isBackSupport();
        int sdkType=cardMsg.getSdkType();
        int envType = cardMsg.getEnvType();
        String sign = cardMsg.getSign();
        // Runs before either branch so that the SDK is set up and SIGNURL is chosen before any
        // signing request reads it.
        initENV(envType);
        // An sdkType other than 0 or 1 starts nothing and sends no callback to the page.
        switch (sdkType){
            case 0:
                if(isBackSupport){
                    // Here sign goes straight into the URL, and the page is always the index page.
                    startSDKNoUserInfoBackSupport(sign,callback);
                }else{
                    // init() is called only on paths that request a signature, since those pass
                    // CHANNELNO and ACCESSKEY to SignUtil.
                    init();
                    startSDKNoUserInfo(callback);
                }
                break;
            // Sets the shared PAGEURL, which startSDKUserInfo and startSDKUserInfoBackSupport
            // read.
            case 1: PAGEURL = Biap.getInstance().getIndexUrl();
                    if(isBackSupport){
                        if(MDTextUtil.isEmpty(sign)){
                            MDModlueUtil.log("sign不能为空！");
                            handleCallbackOnUi(getJsonObj(false,-1,"sign不能为空！"),callback);
                        } else {
                            startSDKUserInfoBackSupport(sign, callback);
                        }
                    }else{
                        init();
                        // Card number and name must both be non-empty; otherwise the page gets
                        // status false, code -1 and the message, and no signing request is sent.
                        if(!TextUtils.isEmpty(cardMsg.getCardNum()) && !TextUtils.isEmpty(cardMsg.getCardName())){
                            startSDKUserInfo(cardMsg,callback);
                        }else{
                            MDModlueUtil.log("社会保障号和姓名不能为空！");
                            handleCallbackOnUi(getJsonObj(false,-1,"社会保障号和姓名不能为空！"),callback);
                        }
                    }
                break;
        }
    }

    /**
     * Follows the same flow as sdkType 1 of openSDK, but sceneType chooses the page; for example,
     * sceneType 7 sets PAGEURL to getQr() before the sign or signed data is appended.
     */
    public void openSceneSDK(String params,String callback){
        logIfEmpty(params);
        CardMsg cardMsg = MDGsonUtil.getInstance().fromJson(params,CardMsg.class);
        int envType = cardMsg.getEnvType();
        boolean isBackSupport = cardMsg.isBackSupport();
        String sign = cardMsg.getSign();
        initENV(envType);
        int sceneType = cardMsg.getSceneType();
        // An unlisted sceneType leaves PAGEURL as the previous call set it.
        switch (sceneType){
            case 0: PAGEURL = Biap.getInstance().getLoginUrl(); break;  //登录
            case 1: PAGEURL = Biap.getInstance().getSetPwd();  break;  //设置
            case 2: PAGEURL = Biap.getInstance().getCheckCard();  break;  //校验
            case 3: PAGEURL = Biap.getInstance().getLogoutValidatePwd();  break;  //注销
            case 4: PAGEURL = Biap.getInstance().getValidateOpt();  break;  //账号服务
            case 5: PAGEURL = Biap.getInstance().getChangePwd();  break;  //账号服务
            case 6: PAGEURL = Biap.getInstance().getResetOpt();  break;  //账号服务
            case 7: PAGEURL = Biap.getInstance().getQr();  break;  //二维码查询
            case 8: PAGEURL = Biap.getInstance().getQrCode();  break;  //二维码生成
            case 9: PAGEURL = Biap.getInstance().getFaceValidate();  break;
            case 10: PAGEURL = Biap.getInstance().getRealPerson();  break;
            case 11: PAGEURL = Biap.getInstance().getImpowerLogin();  break;
            case 12: PAGEURL = Biap.getInstance().getOwnCard();  break;
        }
        if(isBackSupport) {
            if (MDTextUtil.isEmpty(sign)) {
                MDModlueUtil.log("sign不能为空！");
                handleCallbackOnUi(getJsonObj(false,-1,"sign不能为空！"),callback);
            } else {
                startSDKUserInfoBackSupport(sign, callback);
            }
        }else{
            init();
            startSDKUserInfo(cardMsg, callback);
        }
    }

    /**
     * Closes the SDK; params and callback are ignored, so the page gets no reply.
     */
    public void closeSdk(String params,String callback){
        EsscSDK.getInstance().closeSDK();
    }

    /**
     * Cases 1 to 3 each point the SDK at a host and set SIGNURL to that host plus
     * /portal/token/sign, and case 1 is the test host. Any other value only logs, which leaves the
     * SDK and SIGNURL as an earlier call set them, or SIGNURL empty if none did.
     */
    private void initENV(int envtype){
        switch (envtype){
            case 1: EsscSDK.init((Application) mContext.getApplicationContext(), "https://test-ssc.mohrss.gov.cn");
                    EsscSDK.getInstance().setTitleColor("#666F78");
                    SIGNURL = "https://test-ssc.mohrss.gov.cn/portal/token/sign";
                break;
            case 2: EsscSDK.init((Application) mContext.getApplicationContext(), "https://ssc.mohrss.gov.cn");
                    EsscSDK.getInstance().setTitleColor("#666F78");
                    SIGNURL = "https://ssc.mohrss.gov.cn/portal/token/sign";
                break;
            case 3: EsscSDK.init((Application) mContext.getApplicationContext(), "http://203.0.113.10");
                    EsscSDK.getInstance().setTitleColor("#666F78");
                    SIGNURL = "http://203.0.113.10/portal/token/sign";
                break;
            default:MDModlueUtil.log("envtype不能为空");
        }
    }

    /**
     * Builds the URL as PAGEURL, then "?", then data, so PAGEURL P with data a=1 opens P?a=1. Both
     * onResult and onSceneResult reply with status true, code 0 and the SDK message.
     */
    public void startSDKUserInfoBackSupport(String data,String callback){
        EsscSDK.getInstance().startSdk(mContext, PAGEURL + "?" + data, new ESSCCallBack() {
            @Override
            public void onResult(String msg) {
                handleCallbackOnUi(getJsonObj(true,0,msg),callback);
            }

            @Override
            public void onSceneResult(String msg) {
                handleCallbackOnUi(getJsonObj(true,0,msg),callback);
            }
        },EsscSDK.getInstance().getColor());
    }

    public void startSDKNoUserInfoBackSupport(String sign, String callback) {
        // Always opens the index page, whatever PAGEURL holds.
        EsscSDK.getInstance().startSdk(mContext,Biap.getInstance().getIndexUrl() + "?" + sign, new ESSCCallBack() {
            @Override
            public void onResult(String msg) {
                handleCallbackOnUi(getJsonObj(true,0,msg),callback);
            }

            @Override
            public void onSceneResult(String s) {
                handleCallbackOnUi(getJsonObj(true,0,s),callback);
            }
        },EsscSDK.getInstance().getColor());
    }

    public void startSDKUserInfo(CardMsg cardMsg, final String callback){
        // The SDK opens only after signing succeeds, on the page chosen at this call. A failure
        // replies with status false, code -1 and the failure data.
        final String pageUrl = PAGEURL;
        SignUtil.sign(cardMsg.getCardNum(), cardMsg.getCardName(), cardMsg.getCardArea(), cardMsg.getSignSeq(),cardMsg.getSignNo(), ACCESSKEY, CHANNELNO, SIGNURL, cardMsg.getPhoneNum(),cardMsg.getHistoryFlag(), new SignUtil.CallBackNet() {
            @Override
            public void onSuccess(String data) {
                EsscSDK.getInstance().startSdk(mContext, pageUrl + "?" + data, new ESSCCallBack() {
                    @Override
                    public void onResult(String msg) {
                        handleCallbackOnUi(getJsonObj(true,0,msg),callback);
                    }

                    @Override
                    public void onSceneResult(String msg) {
                        handleCallbackOnUi(getJsonObj(true,0,msg),callback);
                    }
                },EsscSDK.getInstance().getColor());
            }

            @Override
            public void onFail(String data) {
                handleCallbackOnUi(getJsonObj(false,-1,data),callback);
            }
        });
    }

    public void startSDKNoUserInfo(final String callback){
        // Signs with two empty strings as the first arguments and no card data, then opens the
        // index page, not PAGEURL, with the returned data as the query.
        SignUtil.sign("", "", ACCESSKEY, CHANNELNO, SIGNURL, new SignUtil.CallBackNet() {
            @Override
            public void onSuccess(String data) {
                EsscSDK.getInstance().startSdk(mContext, Biap.getInstance().getIndexUrl() + "?" + data, new ESSCCallBack() {
                    @Override
                    public void onResult(String msg) {
                        handleCallbackOnUi(getJsonObj(true,0,msg),callback);
                    }

                    @Override
                    public void onSceneResult(String msg) {
                        handleCallbackOnUi(getJsonObj(true,0,msg),callback);
                    }
                },EsscSDK.getInstance().getColor());
            }

            @Override
            public void onFail(String data) {
                handleCallbackOnUi(getJsonObj(false,-1,data),callback);

            }
        });
    }

    @Override
    public void clean() {
        super.clean();
    }

    private void logIfEmpty(String params){
        if(MDTextUtil.isEmpty(params)) MDModlueUtil.log("参数不能为空！");
    }

    /**
     * Builds the reply body; for example, (false, -1, "x") gives
     * {"status":false,"code":-1,"msg":"x"}. A null msg makes org.json drop the msg key rather than
     * store null.
     */
    private String getJsonObj(boolean status,int code,String msg){
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("status",status);
            resultObj.put("code",code);
            resultObj.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }

    /**
     * Sends the same reply as handleCallbackOnUi, but through excuteCallback instead of the
     * main-thread variant. The error field is always null, so failures travel inside data with
     * status false.
     */
    public void handleCallback(String data, String callback){
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        callbackInfo.data=data;
        callbackInfo.error = null;
        excuteCallback(callbackInfo);
    }

    /**
     * Every reply sent by this class goes through this method, so page callbacks run through
     * excuteCallbackOnMainThread.
     */
    public void handleCallbackOnUi(String data, String callback){
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        callbackInfo.data=data;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }
}
