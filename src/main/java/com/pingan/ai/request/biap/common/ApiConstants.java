/*
 * Holds the base addresses and path suffixes that the request code joins into full URLs.
 * Biap.setConfig takes a base such as one of the three addresses. The route paths select locations
 * after the "#" of a single portal page. Each photo endpoint pair gives the forward URL that
 * receives the POST and, in the matching HEAD constant, the same service path sent as the SERVICE
 * header.
 */
package com.pingan.ai.request.biap.common;

public class ApiConstants {
    /**
     * 总部版地址
     */
    public static final String URL_TEST = "https://test-portal.example";
    public static final String URL_PRODUCT = "https://portal.example";
    public static final String URL_DEV = "http://203.0.113.10";

    public static final String SIGN = "/portal/token/sign";
    public static final String POST = "POST";

    /**
     * Everything after '#' is a fragment, so these addresses all load the same portal page and
     * differ only in the route the page reads from the fragment.
     */
    public static final String INDEX = "/portal/#/base/info";//首页
    public static final String INDEX_LOGIN = "/portal/#/login";//登录页
    public static final String INDEX_SET_PWD = "/portal/#/step/setpwd";//设置密码
    public static final String INDEX_CHECKCARD = "/portal/#/sign/checkcard";//勾选证件
    public static final String INDEX_LOGOUT_VALIDATE_PWD = "/portal/#/pwd/validate";//原密码验证
    public static final String INDEX_VALIDATE_OPT = "/portal/#/otp/validate";//校验短信密码
    public static final String INDEX_CHANGE_PWD = "/portal/#/changepwd";//修改密码
    public static final String INDEX_RESET_OPT = "/portal/#/reset/otp";//重置数字证书密码
    public static final String INDEX_QR = "/portal/#/qr";//蓝牙刷证
    public static final String INDEX_QR_CODE = "/portal/#/qrcode";//扫码刷证
    public static final String INDEX_FACE_VALIDATE = "/portal/#/face/validate";//人脸认证页面
    public static final String REALPERSON = "/portal/#/auth/face";//实人认证
    public static final String IMPOWERLOGIN = "/portal/#/auth/login";//授权登录
    public static final String OWNCARD = "/portal/#/Independentcard";

    /**
     * Each forward path names its service in the query string without a leading slash, while its
     * HEAD partner carries the same service with one.
     */
    public static final String VALID_PHOTO = "/portal/forward?service=ecard/v1/photo/valid";
    public static final String VALID_PHOTO_HEAD = "/ecard/v1/photo/valid";
    public static final String CHECK_PHOTO = "/portal/forward?service=ecard/v1/sign/check/photo";
    public static final String CHECK_PHOTO_HEAD = "/ecard/v1/sign/check/photo";
    public static final String VERSION_CODE_CHECK = "/portal/token/check";
    public static final String RP_CHECK_PHOTO = "/portal/forward?service=ecard/v1/auth/face";
    public static final String RP_CHECK_PHOTO_HEAD = "/ecard/v1/auth/face";

}
