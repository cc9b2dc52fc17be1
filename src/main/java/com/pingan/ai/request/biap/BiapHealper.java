/*
 * Builds and takes apart query-string parameters for gateway-style requests. newParamsMap copies
 * the caller's parameters and adds the API name, version and current timestamp. When an access key
 * is given, it also adds a signature from SignUtil over the other entries. parseUrlParamsMap and
 * mergeParams combine a URL's query and an extra map into one map, optionally URL-decoding values
 * through decodeValue. generateAsEncodeRequestUrl does the reverse, encoding a map back onto a
 * base URL.
 */
package com.pingan.ai.request.biap;

import com.alibaba.csb.sdk.security.SignUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BiapHealper {

    // Api Gateway request parameters
    public final static String API_NAME_KEY = "_api_name";
    /**
     * Keys reserved for gateway parameters. newParamsMap writes these and keeps the signature and
     * secret entries out of the map it signs.
     */
    public final static String VERSION_KEY = "_api_version";
    public final static String TIMESTAMP_KEY = "_api_timestamp";
    public final static String ACCESS_KEY = "_api_access_key";
    public final static String SIGNATURE_KEY = "_api_signature";
    public final static String SECRET_KEY = "_api_secret_key";

    /**
     * 生成新的参数map对象
     * 增加apiName/version/timestamp/accessKey/signature参数
     */
    public static Map newParamsMap(Map<String, String> paramsMap,
                                   String apiName,
                                   String version,
                                   String accessKey,
                                   String securityKey) {
        //调用者有可能传入不可修改的map对象，因此新建一个map对象
        Map<String, String> newParamsMap = new HashMap<>();

        // A null paramsMap is treated as empty.
        if (null != paramsMap) {
            newParamsMap.putAll(paramsMap);
        }

        //put common parameters
        if (null != apiName) {
            newParamsMap.put(API_NAME_KEY, apiName);
        }
        if (null != version) {
            newParamsMap.put(VERSION_KEY, version);
        }

        //设置timestamp参数
        newParamsMap.put(TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));

        //设置access key并计算签名
        if (null != accessKey) {
            // Without an access key no signature is added, and any caller-supplied signature or
            // secret entries stay in the result. Example: {a=1}, apiName "x", version null and
            // accessKey "k" yield a, _api_name, _api_timestamp, _api_access_key and then
            // _api_signature.
            newParamsMap.put(ACCESS_KEY, accessKey);

            //签名计算前移除签名和密钥参数
            newParamsMap.remove(SIGNATURE_KEY);
            newParamsMap.remove(SECRET_KEY);

            //执行签名方法
            String signKey = SignUtil.sign(newParamsMap, securityKey);
            newParamsMap.put(SIGNATURE_KEY, signKey);
        }

        return newParamsMap;
    }

    /**
     * parse request from url
     */
    public static Map<String, String> parseUrlParamsMap(String requestURL, boolean decodeFlag) throws Exception {
        //check if request has params string
        boolean hasParamFlag = requestURL.contains("?");
        Map<String, String> urlParamsMap = new HashMap<String, String>();
        if (hasParamFlag) {
            // Only the text after the first '?' is parsed, split on '&'. Each piece splits at its
            // first '=', so "a=b=c" gives key a and value "b=c", and a repeated key keeps its last
            // value.
            int pos = requestURL.indexOf("?");
            String paramstr = requestURL.substring(pos + 1);
            String[] arrays = paramstr.split("&");
            for (String single : arrays) {
                pos = single.indexOf("=");
                // A piece with no '=', or one that starts with '=', throws. A URL ending in a bare
                // '?' throws because splitting an empty string yields one empty piece. "a=1&&b=2"
                // throws for the empty piece between the ampersands, while a single trailing '&'
                // is dropped by split and passes.
                if (pos <= 0) {
                    throw new Exception("bad request URL, url params error:" + requestURL);
                }
                // Keys are decoded with an empty label, since decodeValue uses the label only in
                // its null message.
                String key = decodeValue("", single.substring(0, pos), decodeFlag);
                String value = single.substring(pos + 1);
                value = decodeValue(key, value, decodeFlag);
                urlParamsMap.put(key, value);
            }
        }
        return urlParamsMap;
    }

    /**
     * 检查参数是否需要进行url解码
     */
    private static String decodeValue(String key, String value, boolean decodeFlag) throws Exception {
        // The one-argument URLDecoder.decode uses the platform default charset. The null check
        // matters only for mergeParams, whose map values can be null.
        if (decodeFlag) {
            if (null == value) {
                throw new Exception("bad params, the value for key {" + key + "} is null!");
            }
            value = URLDecoder.decode(value);
        }
        return value;
    }

    /**
     * 根据url和map类型的请求参数生成新的url
     */
    public static String generateAsEncodeRequestUrl(String requestURL, Map<String, String> urlParamsMap) {
        // Entries with null values are skipped, and the rest are joined in the map's iteration
        // order. URLEncoder turns spaces into '+', so " base/p " with {q="a b"} becomes
        // "base/p?q=a+b". With no usable entries the trimmed URL comes back without '?'.
        String newRequestURL = requestURL.trim();
        //calculate params
        StringBuffer params = new StringBuffer();
        for (Map.Entry<String, String> kv : urlParamsMap.entrySet()) {
            if (null != kv.getValue()) {
                if (params.length() > 0) {
                    params.append("&");
                }
                params.append(URLEncoder.encode(kv.getKey())).append("=").append(URLEncoder.encode(kv.getValue()));
            }
        }

        //将URL和请求参数拼接在一起
        if (params.length() > 0) {
            newRequestURL = newRequestURL + "?" + params.toString();
        }

        return newRequestURL;
    }

    /**
     * Merge the requst params
     */
    public static void mergeParams(Map<String, String> urlParamsMap, Map<String, String> paramsMap, boolean decodeFlag) throws Exception {
        // Values from paramsMap overwrite URL entries with the same key, and a null paramsMap
        // leaves urlParamsMap unchanged. A null value throws only when decodeFlag is set;
        // otherwise it is stored as null.
        if (null != paramsMap) {
            for (Map.Entry<String, String> kv : paramsMap.entrySet()) {
                String value = decodeValue(kv.getKey(), kv.getValue(), decodeFlag);

                //put into the constant params map
                urlParamsMap.put(kv.getKey(), value);
            }
        }
    }
}
