/*
 * Holds one shared OkHttpClient. init builds it once from the static settings, with a disk cache
 * under the app cache directory, and getInstance returns it, or null until init has run. The
 * settings are read only during that first build, so later changes to them do not reach the
 * client.
 */
package com.pingan.ai.request.biap.net;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static OkHttpClient httpInstance;

    /**
     * 缓存设置
     */
    public static int RESPONSE_CACHE_SIZE = 10 * 1024 * 1024;
    public static String RESPONSE_CACHE = "cache_name";
    /**
     * 20 * 1000 ms, or 20 seconds, to connect; the read timeout uses the same value.
     */
    public static int HTTP_CONNECT_TIMEOUT = 20 * 1000;
    public static int HTTP_READ_TIMEOUT = 20 * 1000;
    /**
     * Delegates to the platform default HttpsURLConnection verifier, so host checks match the
     * default behaviour.
     */
    public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * 获取OkhttpClient单例
     *
     * @return OkHttpClient单例
     */
    public static OkHttpClient getInstance(){
        return httpInstance;
    }

    /**
     * 初始化OkHttpClient
     */
    public static void init(Application application) {
        // The outer test skips the lock once the client is built, and the inner test stops a
        // thread that waited on the lock from building a second client.
        if (null == httpInstance) {
            synchronized (OkHttpUtils.class) {
                if (null == httpInstance) {
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    String dir = application.getCacheDir().getAbsolutePath() + "/HttpCache/";
                    // For example, the cache lives in <cacheDir>/HttpCache/cache_name, capped at
                    // 10 * 1024 * 1024 = 10485760 bytes.
                    File cacheDir = new File(dir, RESPONSE_CACHE); //缓存目录
                    builder.cache(new Cache(cacheDir, RESPONSE_CACHE_SIZE)); //缓存大小
                    builder.connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS); //连接时长
                    builder.readTimeout(HTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS); //读取时长
                    builder.retryOnConnectionFailure(true); //重连机制
                    builder.hostnameVerifier(HOSTNAME_VERIFIER);

                    httpInstance = builder.build();
                }
            }
        }
    }

    /**
     * 获取assets目录证书文件列表
     */
    private static List<InputStream> getAllCert(Application application) {
        // Opens every entry in the assets root. If listing fails the list is empty, and any name
        // that fails to open is skipped. The caller owns the returned streams and must close them.
        String[] allFileName;
        try {
            allFileName = application.getAssets().list("");
        } catch (IOException e) {
            allFileName = new String[]{};
        }
        List<InputStream> result = new ArrayList<>(allFileName.length);
        for (int i = 0; i < allFileName.length; i++) {
            try {
                InputStream open = application.getAssets().open(allFileName[i]);
                result.add(open);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }
}
