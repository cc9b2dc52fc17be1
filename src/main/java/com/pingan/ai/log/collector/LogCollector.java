/*
 * Builds a JSON log record and posts it asynchronously with the client that NetworkManager holds.
 * init must come first: until it sets running and the ids, collect sends nothing, and stop clears
 * running again.
 */
package com.pingan.ai.log.collector;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.utils.PaFaceLogger;
import com.pingan.ai.network.manager.NetworkManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a detection run's log, with the ids and the last frame's face figures, to the log server
 * at location, through NetworkManager's client and off the calling thread. Nothing is sent
 * between stop and the next init.
 */
public class LogCollector {
    private static final LogCollector INSTANCE = new LogCollector();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String clientId;
    private String appId;
    private String location;
    /**
     * Volatile so that a stop on one thread is seen by collect on another.
     */
    private volatile boolean running;

    public static LogCollector getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String clientId, String appId, String location) {
        this.clientId = clientId;
        this.appId = appId;
        this.location = location;
        running = true;
    }

    public void collect(String log, PaFaceDetectFrame frame) {
        // A missing HTTP client also means nothing is sent, and no error is logged.
        if (!running || NetworkManager.getInstance().getHttpClient() == null) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("clientId", clientId);
        body.put("appId", appId);
        body.put("log", log);
        // With a null frame, only clientId, appId and log are sent.
        if (frame != null) {
            body.put("faceNum", frame.faceNum);
            // The face box goes as one array, in the order x, y, width, height.
            body.put("rect", new int[]{frame.rectX, frame.rectY, frame.rectW, frame.rectH});
            body.put("yaw", frame.yaw);
            body.put("roll", frame.roll);
            body.put("pitch", frame.pitch);
            body.put("blurness", frame.blurness);
            body.put("brightness", frame.brightness);
            body.put("eyeDistance", frame.eyeDistance);
            body.put("liveScore", frame.liveScore);
        }
        // location must be a full http or https URL, or OkHttp's url throws here on the caller's
        // thread.
        Request request = new Request.Builder().url(location)
                .post(RequestBody.create(JSON, body.toJSONString())).build();
        // enqueue returns at once, and the callbacks run on OkHttp's threads.
        NetworkManager.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed upload is only logged; the record is not kept or retried.
                PaFaceLogger.error("log upload failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is not read; closing the response releases its connection.
                response.close();
            }
        });
    }

    public void stop() {
        running = false;
    }
}
