/*
 * Builds web-page addresses and posts photo-comparison requests against one configured base URL
 * held by a lazily created singleton. Callers set the base with setConfig first. They can then ask
 * for page URLs, which append fixed route paths, or call checkPhoto. checkPhoto picks an endpoint
 * and SERVICE header from the bean's faceType, fills the bean with the Base64 image, serializes it
 * with fastjson and sends it through the shared OkHttp client. Network failures come back as null
 * rather than as exceptions.
 */
package com.pingan.ai.request.biap;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.net.LogUtils;
import com.pingan.ai.request.biap.net.OkHttpUtils;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.pingan.ai.request.biap.common.ApiConstants.*;

public class Biap {
    private static Biap instance;
    /**
     * Content type for the JSON body that post sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Base address put in front of every route. It stays null until setConfig runs, and Java
     * string concatenation then yields a URL beginning with "null".
     */
    private String mUrl;

    public static Biap getInstance() {
        if (instance == null) {
            synchronized (Biap.class) {
                if (instance == null) {
                    instance = new Biap();
                }
            }
        }
        return instance;
    }

    /**
     * A later call replaces the base for all following URLs and requests on the shared instance.
     */
    public void setConfig(String url) {
        this.mUrl = url;
    }

    public String getIndexUrl() {
        return mUrl + INDEX;
    }

    public String getLoginUrl() {
        return mUrl + INDEX_LOGIN;
    }

    public String getSetPwd(){
        return mUrl + INDEX_SET_PWD;
    }

    public String getCheckCard(){
        return mUrl + INDEX_CHECKCARD;
    }

    public String getLogoutValidatePwd(){
        return mUrl + INDEX_LOGOUT_VALIDATE_PWD;
    }

    public String getValidateOpt(){
        return mUrl + INDEX_VALIDATE_OPT;
    }

    public String getChangePwd(){
        return mUrl + INDEX_CHANGE_PWD;
    }

    public String getResetOpt(){
        return mUrl + INDEX_RESET_OPT;
    }

    public String getQr(){
        return mUrl + INDEX_QR;
    }

    public String getQrCode(){
        return mUrl + INDEX_QR_CODE;
    }

    public String getFaceValidate(){
        return mUrl + INDEX_FACE_VALIDATE;
    }

    public String getRealPerson(){
        return mUrl + REALPERSON;
    }

    public String getImpowerLogin(){
        return mUrl + IMPOWERLOGIN;
    }

    public String getOwnCard(){
        return mUrl + OWNCARD;
    }

    /**
     * 比对照片，需要在新线程里面
     */
    public String checkPhoto(CheckPhotoBean bean, byte[] picByte) {
        String url;
        String headurl;
        // faceType 1 (the bean's default) selects the sign check endpoint and 3 selects the auth
        // face endpoint. Any other value, such as 0 or 2, falls through to the photo valid
        // endpoint. Each URL is the base plus a forward path, and the header value is the bare
        // service path.
        if (bean.getFaceType() == 1) {
            url = mUrl + CHECK_PHOTO;
            headurl = CHECK_PHOTO_HEAD;
        } else if (bean.getFaceType() == 3){
            url = mUrl + RP_CHECK_PHOTO;
            headurl = RP_CHECK_PHOTO_HEAD;
            LogUtils.e("face","实人活体");
        }else {
            url = mUrl + VALID_PHOTO;
            headurl = VALID_PHOTO_HEAD;
        }
        // initBodyCheck writes into the caller's bean, so bean1 is the same object, now carrying
        // the image and its format.
        CheckPhotoBean bean1 = initBodyCheck(bean, picByte);
        String s;
        try {
            s = post(url, headurl, bean1);
        } catch (Exception e) {
            e.printStackTrace();
            s = "{}";
        }
        // A null from post, meaning the call failed, is returned unchanged to the caller.
        return s;
    }

    /**
     * fastjson serializes the bean through its getters, so token and faceType travel in the body
     * as well as the header. execute blocks until the response arrives. Any exception, including
     * OkHttp rejecting a null token as a header value, is caught and turned into a null result.
     */
    private String post(String requestURL, String headURL, CheckPhotoBean postBody) throws Exception {
        String s;
        try {
            LogUtils.e("url", headURL);
            RequestBody body = RequestBody.create(JSON, JSONObject.toJSONString(postBody));
            Request request = new Request.Builder()
                    .addHeader("X-TOKEN",postBody.getToken())
                    .addHeader("SERVICE",headURL)
                    .url(requestURL)
                    .post(body)
                    .build();

            Response response = OkHttpUtils.getInstance().newCall(request).execute();
            s = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    /**
     * Appends the URL-encoded parameters as a query string and issues a blocking GET, returning
     * the body text or null on any failure.
     */
    private String get(String requestURL, Map<String, String> paramsMap) throws Exception {
        String newRequestURL = BiapHealper.generateAsEncodeRequestUrl(requestURL, paramsMap);
        String s;
        try {
            Request request = new Request.Builder()
                    .url(newRequestURL)
                    .get()
                    .build();

            Response response = OkHttpUtils.getInstance().newCall(request).execute();
            s = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    //初始化请求体
    private CheckPhotoBean initBodyCheck(CheckPhotoBean bean, byte[] picByte) {
        //Base64编码后的图片数据

        String image = Base64.encodeToString(picByte, Base64.DEFAULT);
        // Android's Base64.DEFAULT wraps its output with line breaks every 76 characters, and
        // those breaks stay in the stored string.
        bean.setAac201(image);
        //图片格式
        bean.setAae586("JPEG");
        return bean;
    }
}
