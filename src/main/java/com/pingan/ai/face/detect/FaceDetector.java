/*
 * Checks for a live face in camera preview frames through one shared instance. onPreviewFrame
 * offers frames to a five-slot queue, and a worker thread takes each one. The worker runs native
 * face detection and quality checks, counts blinks while the face is marked normal, and after
 * three blinks asks the native side for a liveness score. Results reach the listener through a
 * Handler as integer codes in bands of 1000 (quality tips, blink motions and final results), plus
 * code 6 for per-frame face info. initFaceDetector must succeed first. startDetect and stopDetect
 * bracket each session, and both reset blink state and the log buffer.
 */
package com.pingan.ai.face.detect;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pingan.ai.network.http.HttpClient;
import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.entity.PreviewFrame;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;
import com.pingan.ai.face.utils.FaceUtils;
import com.pingan.ai.face.utils.PaFaceLogger;
import com.pingan.ai.log.collector.LogCollector;
import com.pingan.ai.log.util.LogUtils;
import com.pingan.ai.network.manager.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import pingan.ai.paverify.vertify.PFaceDetector;

public class FaceDetector {
    private static final String LOG_TAG = "PaFaceDetector";
    /**
     * Quality tip codes in the 1000 band. 1004 to 1014 come from the distance, blur, light and
     * pose checks in detectFace, 1016 and 1017 from the face count, and 1018 from detectEyes.
     */
    private static final int TIP_1014_TOO_FAR = 1014, TIP_1013_TOO_CLOSE = 1013, TIP_1012_TOO_BLUR = 1012,
            TIP_1011_TOO_BRIGHT = 1011, TIP_1010_TOO_DARK = 1010, TIP_1009_PITCH_DOWN = 1009,
            TIP_1008_PITCH_UP = 1008, TIP_1007_ROLL_RIGHT = 1007, TIP_1006_ROLL_LEFT = 1006,
            TIP_1005_YAW_RIGHT = 1005, TIP_1004_YAW_LEFT = 1004, TIP_1018_FACE_ILLEGAL = 1018,
            TIP_1016_NO_FACE = 1016, TIP_1017_MULTI_FACE = 1017;
    /**
     * Number of blinks that ends the motion step and schedules the liveness check.
     */
    private static final int BLINK_COUNT = 3;
    /**
     * Blink motions sit in the 2000 band and final results in the 3000 band. RESULT_FACE_INFO is
     * 6, outside every band, so DetectHandler matches it on its own.
     */
    private static final int MOTION_FIRST_BLINK = 2001, MOTION_SECOND_BLINK = 2002, MOTION_THIRD_BLINK = 2003,
            RESULT_FACE_INFO = 6, RESULT_ALIVE = 3001, RESULT_NOT_ALIVE = 3002;
    /**
     * CODE is the band width used by sendState and DetectHandler. FACE_CODE_NORMAL is 1000 + 1 =
     * 1001, so the normal-face state is handled inside the tip band.
     */
    private static final int CODE = 1000, FACE = 1;
    private static final int FACE_CODE_NORMAL = CODE + FACE;
    private DetectHandler handler = null;
    private BlockingDeque<PreviewFrame> frameQueue = null;
    private DetectThread detectTask = null;
    private Thread detectThread = null;
    /**
     * Last frame built by detectFace; saveLog sends it and the third blink keeps it as
     * completeFrame.
     */
    private PaFaceDetectFrame detectFrame;
    /**
     * Previous open/closed eye score, used to spot a sudden rise that counts as closing.
     */
    private float lastEyeScore;
    private OnPaFaceDetectorListener listener;
    /**
     * Set true by detectFace when a single face passes every check and false when one fails;
     * processFrame runs detectEyes while it is true.
     */
    private boolean faceNormal;
    /**
     * True from a closed-eye frame until the next open-eye frame; a close followed by an open
     * counts one blink.
     */
    private boolean eyesClosed;
    /**
     * Set by detectEyes on the third blink and consumed by processFrame in the same call.
     */
    private boolean liveCheckPending;
    /**
     * The last two states recorded by sendState in the tip band, used to hold back the normal
     * state; 0 means nothing recorded yet.
     */
    private int lastTip = 0, prevTip = 0;
    private int tipCount;
    /**
     * Previous frame's smoothed face values. They are all zero after resetLastValues, and a
     * lastBrightness of zero turns smoothing off for the next frame.
     */
    private int lastRectX = 0;
    private int lastRectY = 0;
    private int lastRectW = 0;
    private int lastRectH = 0;
    private float lastYaw = 0;
    private float lastRoll = 0;
    private float lastPitch = 0;
    private float lastBlurness = 0;
    private float lastBrightness = 0;
    private float lastEyeDistance = 0;
    /**
     * Frame captured at the third blink; it receives the liveness score and is passed to
     * onDetectComplete.
     */
    private PaFaceDetectFrame completeFrame;
    private float liveScore;
    /**
     * Volatile because stopDetect and DetectHandler clear it on other threads while the worker
     * loop reads it.
     */
    private volatile boolean running = true;
    private LogCollector logCollector;
    private boolean isInitSuccess;
    private String logPrefix;
    private int blinkCount;
    private int cameraId;
    /**
     * Sliding window of the last three quality tips for checkStableTip; cleared only by deInit.
     */
    private List<Integer> recentResults = new ArrayList<>();
    /**
     * Log text for the session; it grows only while a collector is set and is cleared by
     * startDetect and stopDetect.
     */
    private String logBuffer = "";

    public static FaceDetector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Native setup runs until it succeeds once; after that the cached true is returned without
     * reading the license again. An empty license returns false and leaves isInitSuccess false, so
     * a later call retries and runs nativeClassInit again.
     */
    public boolean initFaceDetector(Context context) {
        logPrefix = LogUtils.getLogPrefix();
        Log.e(LOG_TAG, "sdk version 4.3.2.1");
        PaFaceLogger.error("init");
        if (!isInitSuccess) {
            String licenseData = FaceUtils.getLicense(context);
            PFaceDetector.nativeClassInit();
            if (TextUtils.isEmpty(licenseData)) {
                return false;
            }
            isInitSuccess = PFaceDetector.nativeInitialize(licenseData);
        }

        return isInitSuccess;
    }

    /**
     * Runs only while no collector is set. It builds the shared network client with 10-second
     * connect, read and write timeouts, then initializes the collector that saveLog hands the
     * buffer to.
     */
    public void addLogCollector(Application application, String clientId, String appId, String location) {
        if (logCollector == null) {
            NetworkManager.getInstance().init(application);
            HttpClient.Builder builder = new HttpClient.Builder();
            builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
            builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
            HttpClient httpClient = builder.build();
            NetworkManager.getInstance().setHttpClient(httpClient);
            logCollector = LogCollector.getInstance();
            logCollector.init(application, clientId, appId, location);
        }
    }

    /**
     * Stops the collector but keeps the field set, so appendLog and saveLog still see a collector
     * afterwards.
     */
    public void removeLogCollector() {
        if (logCollector != null) {
            logCollector.stop();
        }
    }

    /**
     * Clears the tip stability window and drops the listener, so later messages reach no one. The
     * worker thread and handler are left to stopDetect.
     */
    public void deInit() {
        if (recentResults != null) {
            recentResults.clear();
        }
        if (listener != null) {
            listener = null;
        }
        PaFaceLogger.error("deInit");
    }

    /**
     * Nothing is kept without a collector. With one, text builds up until startDetect or
     * stopDetect clears it, so saveLog must come before stopDetect to keep a session's log.
     */
    public void appendLog(String s) {
        if (logCollector != null) {
            logBuffer += s;
        }
    }

    /**
     * Passes the buffer along with the last frame detectFace built, which is an empty frame if
     * that frame had no face or several.
     */
    public void saveLog() {
        if (logCollector != null) {
            logCollector.collect(logBuffer, detectFrame);
        }
    }

    /**
     * Clears blink progress, tip history and the smoothing base; recentResults and lastTipTime are
     * kept.
     */
    public void resetBlinkState() {
        blinkCount = 0;
        faceNormal = false;
        eyesClosed = false;
        liveCheckPending = false;
        tipCount = 0;
        lastEyeScore = 0;
        lastTip = 0;
        prevTip = 0;
        resetLastValues();
    }

    private void resetLastValues() {
        lastRectX = 0;
        lastRectY = 0;
        lastRectW = 0;
        lastRectH = 0;
        lastYaw = 0;
        lastRoll = 0;
        lastPitch = 0;
        lastBlurness = 0;
        lastBrightness = 0;
        lastEyeDistance = 0;
    }

    public void startDetect() {
        logBuffer = "";
        PaFaceLogger.error("startDetect");
        resetBlinkState();
        if (detectTask == null) {
            detectTask = new DetectThread();
        }
        // A Thread can be started only once. stopDetect nulls detectThread so the next start gets
        // a fresh one; a worker still kept from an earlier start is stopped and replaced.
        if (detectThread != null && detectThread.getState() != Thread.State.NEW) {
            detectThread.interrupt();
            detectThread = null;
        }
        if (detectThread == null) {
            detectThread = new Thread(detectTask);
        }
        // Capacity five. onPreviewFrame uses offer, so frames that arrive while five are waiting
        // are dropped instead of blocking the caller.
        if (frameQueue == null) {
            frameQueue = new LinkedBlockingDeque<>(5);
        }
        // The no-argument Handler binds to the calling thread's Looper, so startDetect must run on
        // a thread with a Looper, and listener callbacks arrive on that thread.
        if (handler == null) {
            handler = new DetectHandler();
        }
        // Set before the start, or the new thread may see stopDetect's false and end at once.
        running = true;
        detectThread.start();
        // Both lines are kept only when a collector is set.
        appendLog(logPrefix + " initState:" + isInitSuccess + "\r\n");
        appendLog(LogUtils.getLogPrefix() + " startFaceDetect" + "\r\n");
    }

    /**
     * Setting running to false and interrupting the thread makes the worker's take throw, which
     * ends its loop. Pending handler messages are dropped and later sendState calls find no
     * handler. The finally block nulls the thread and task even if a step throws, so startDetect
     * builds fresh ones.
     */
    public void stopDetect() {
        logBuffer = "";
        PaFaceLogger.error("stopDetect");
        try {
            resetBlinkState();
            running = false;
            if (detectThread != null) {
                detectThread.interrupt();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (frameQueue != null) {
                frameQueue.clear();
                frameQueue = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            detectThread = null;
            detectTask = null;
        }
    }

    /**
     * cameraId is stored for every frame, whether or not detection is running, and is read when
     * face info is handled. Without a queue, before startDetect or after stopDetect, the frame is
     * dropped.
     */
    public void onPreviewFrame(int cameraId, byte[] data, int width, int height, int mode, int orientation) {
        this.cameraId = cameraId;
        if (frameQueue != null) {
            PreviewFrame previewFrame = new PreviewFrame(data, width, height, mode, orientation);
            frameQueue.offer(previewFrame);
        }
    }

    /**
     * One worker step. detectEyes runs while the face is marked normal. liveCheckPending, set by
     * detectEyes on the third blink in this same call, makes detectLive run on that same frame.
     */
    private void processFrame(PreviewFrame previewFrame) {
        detectFace(previewFrame);
        if (faceNormal) {
            detectEyes();
        }
        if (liveCheckPending) {
            liveCheckPending = false;
            detectLive();
        }
    }

    private void detectFace(PreviewFrame previewFrame) {
        // Twenty result slots with 216-float landmark buffers are allocated per frame, but only
        // slot 0 is read, including the face count.
        PFaceDetector.AceFaceInfo[] aceFaceInfoArray = new PFaceDetector.AceFaceInfo[20];
        for (int i = 0; i < 20; i++) {
            aceFaceInfoArray[i] = new PFaceDetector.AceFaceInfo();
            aceFaceInfoArray[i].landmarkposition = new float[216];
        }
        int orientation = FaceUtils.getOrientation(previewFrame.getCameraMode(), previewFrame.getCameraOri());
        long startTime = System.currentTimeMillis();
        PFaceDetector.nativeDetectFaces(previewFrame.getData(), orientation, previewFrame.getWidth(),
                previewFrame.getHeight(), aceFaceInfoArray);
        long endTime = System.currentTimeMillis();
        appendLog(LogUtils.getLogPrefix() + ":nativeDetectFaceTime:" + (endTime - startTime) + "\r\n");

        detectFrame = new PaFaceDetectFrame();
        detectFrame.frmaeWidth = previewFrame.getWidth();
        detectFrame.frameHeight = previewFrame.getHeight();
        detectFrame.frmaeOri = orientation;
        detectFrame.faceNum = aceFaceInfoArray[0].faceNum;
        detectFrame.rectX = aceFaceInfoArray[0].left;
        detectFrame.rectY = aceFaceInfoArray[0].top;
        detectFrame.rectW = aceFaceInfoArray[0].right - aceFaceInfoArray[0].left;
        detectFrame.rectH = aceFaceInfoArray[0].bottom - aceFaceInfoArray[0].top;
        // Pose, blur, light and eye distance are rounded to whole numbers before smoothing.
        detectFrame.yaw = Math.round(aceFaceInfoArray[0].yaw);
        detectFrame.roll = Math.round(aceFaceInfoArray[0].roll);
        detectFrame.pitch = Math.round(aceFaceInfoArray[0].pitch);
        detectFrame.blurness = Math.round(aceFaceInfoArray[0].blurness);
        detectFrame.brightness = Math.round(aceFaceInfoArray[0].darkness);
        detectFrame.eyeDistance = Math.round(aceFaceInfoArray[0].eye_dist);
        detectFrame.frame = previewFrame.getData();
        // Smooth each value halfway towards the previous frame's value
        if (lastBrightness != 0) {
            // The gate is lastBrightness, so the first frame after resetLastValues is kept raw.
            // Each value moves to the midpoint: rectX 100 after 80 gives 100 - 20 / 2 = 90, and
            // rectX 70 after 80 gives 70 + 10 / 2 = 75. Halves are integer, so 101 after 80 gives
            // 101 - 10 = 91.
            if (detectFrame.rectX > lastRectX) {
                detectFrame.rectX = detectFrame.rectX - (Math.abs(detectFrame.rectX - lastRectX) / 2);
            } else {
                detectFrame.rectX = detectFrame.rectX + (Math.abs(detectFrame.rectX - lastRectX) / 2);
            }
            if (detectFrame.rectY > lastRectY) {
                detectFrame.rectY = detectFrame.rectY - (Math.abs(detectFrame.rectY - lastRectY) / 2);
            } else {
                detectFrame.rectY = detectFrame.rectY + (Math.abs(detectFrame.rectY - lastRectY) / 2);
            }
            if (detectFrame.rectW > lastRectW) {
                detectFrame.rectW = detectFrame.rectW - (Math.abs(detectFrame.rectW - lastRectW) / 2);
            } else {
                detectFrame.rectW = detectFrame.rectW + (Math.abs(detectFrame.rectW - lastRectW) / 2);
            }
            if (detectFrame.rectH > lastRectH) {
                detectFrame.rectH = detectFrame.rectH - (Math.abs(detectFrame.rectH - lastRectH) / 2);
            } else {
                detectFrame.rectH = detectFrame.rectH + (Math.abs(detectFrame.rectH - lastRectH) / 2);
            }
            if (detectFrame.yaw > lastYaw) {
                detectFrame.yaw -= Math.abs(detectFrame.yaw - lastYaw) / 2;
            } else {
                detectFrame.yaw += Math.abs(detectFrame.yaw - lastYaw) / 2;
            }
            if (detectFrame.roll > lastRoll) {
                detectFrame.roll -= Math.abs(detectFrame.roll - lastRoll) / 2;
            } else {
                detectFrame.roll += Math.abs(detectFrame.roll - lastRoll) / 2;
            }
            if (detectFrame.pitch > lastPitch) {
                detectFrame.pitch -= Math.abs(detectFrame.pitch - lastPitch) / 2;
            } else {

                detectFrame.pitch += Math.abs(detectFrame.pitch - lastPitch) / 2;
            }
            if (detectFrame.blurness > lastBlurness) {
                detectFrame.blurness -= Math.abs(detectFrame.blurness - lastBlurness) / 2;
            } else {
                detectFrame.blurness += Math.abs(detectFrame.blurness - lastBlurness) / 2;
            }
            if (detectFrame.brightness > lastBrightness) {
                detectFrame.brightness -= Math.abs(detectFrame.brightness - lastBrightness) / 2;
            } else {
                detectFrame.brightness += Math.abs(detectFrame.brightness - lastBrightness) / 2;
            }
            if (detectFrame.eyeDistance > lastEyeDistance) {
                detectFrame.eyeDistance -= Math.abs(detectFrame.eyeDistance - lastEyeDistance) / 2;
            } else {
                detectFrame.eyeDistance += Math.abs(detectFrame.eyeDistance - lastEyeDistance) / 2;
            }
        }

        // Stored before the face count check, so no-face and multi-face frames also become the
        // base for the next frame's smoothing.
        lastRectX = detectFrame.rectX;
        lastRectY = detectFrame.rectY;
        lastRectW = detectFrame.rectW;
        lastRectH = detectFrame.rectH;
        lastYaw = detectFrame.yaw;
        lastRoll = detectFrame.roll;
        lastPitch = detectFrame.pitch;
        lastBlurness = detectFrame.blurness;
        lastBrightness = detectFrame.brightness;
        lastEyeDistance = detectFrame.eyeDistance;

        // Face count errors go straight to sendState, skipping the three-in-a-row check and the
        // 750 ms gap. detectFrame is then replaced by an empty frame.
        if (detectFrame.faceNum < 1) {
            sendState(TIP_1016_NO_FACE);
            detectFrame = new PaFaceDetectFrame();
            appendLog(LogUtils.getLogPrefix() + " errorFace:noFace" + "\r\n");
            PaFaceLogger.error("NO_FACE,faceNum=" + detectFrame.faceNum);
        } else if (detectFrame.faceNum > 1) {
            sendState(TIP_1017_MULTI_FACE);
            detectFrame = new PaFaceDetectFrame();
            appendLog(LogUtils.getLogPrefix() + " errorFace:multiFace,faceNum:" + detectFrame.faceNum + "\r\n");
            PaFaceLogger.error("MULTI_FACE,faceNum=" + detectFrame.faceNum);
        } else {
            appendLog(LogUtils.getLogPrefix() + " faceInfo:frameWidth:" + detectFrame.frmaeWidth + ",frameHeight:" + detectFrame.frameHeight +
                    ",rectx:" + detectFrame.rectX + ",rectY:" + detectFrame.rectY + ",rectW:" + detectFrame.rectW +
                    ",rectH:" + detectFrame.rectH + ",yaw:" + detectFrame.yaw + ",roll:" + detectFrame.roll +
                    ",pitch:" + detectFrame.pitch + ",blurness:" + detectFrame.blurness + ",brightness:" + detectFrame.brightness + "\r\n");
            if (handler != null) {
                // Face info is posted for every single-face frame, before the quality checks and
                // whatever their outcome, carrying the smoothed values.
                handler.obtainMessage(RESULT_FACE_INFO, detectFrame).sendToTarget();
            }
            // Checks run in priority order and only the first failure is reported: eye_dist 40
            // with brightness 30 yields TOO_FAR only. Distance uses the raw native eye_dist, while
            // the later checks use the smoothed values.
            faceNormal = false;
            if (aceFaceInfoArray[0].eye_dist < 45.f) {
                int stableTip = checkStableTip(TIP_1014_TOO_FAR);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:tooFar,eyeDistance=" + detectFrame.eyeDistance + "\r\n");
                PaFaceLogger.error("TOO_FAR,eyeDistance=" + aceFaceInfoArray[0].eye_dist);
            } else if (aceFaceInfoArray[0].eye_dist > 150.f) {
                int stableTip = checkStableTip(TIP_1013_TOO_CLOSE);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:tooClose,eyeDistance=" + detectFrame.eyeDistance + "\r\n");
                PaFaceLogger.error("TOO_CLOSE,eyeDistance=" + aceFaceInfoArray[0].eye_dist);
            } else if (detectFrame.blurness > 15) {
                int stableTip = checkStableTip(TIP_1012_TOO_BLUR);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:tooFuzzy,blurness=" + detectFrame.blurness + "\r\n");
                PaFaceLogger.error("TOO_FUZZY,blurness=" + detectFrame.blurness);
            } else if (detectFrame.brightness < 45) {
                int stableTip = checkStableTip(TIP_1010_TOO_DARK);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:tooDark,brightness=" + detectFrame.brightness + "\r\n");
                PaFaceLogger.error("TOO_DARK,brightness=" + detectFrame.brightness);
            } else if (detectFrame.brightness > 220) {
                int stableTip = checkStableTip(TIP_1011_TOO_BRIGHT);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:tooBright,brightness=" + detectFrame.brightness + "\r\n");
                PaFaceLogger.error("TOO_BRIGHT,brightness=" + detectFrame.brightness);
            } else if (detectFrame.yaw < -10) {
                int stableTip = checkStableTip(TIP_1005_YAW_RIGHT);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:yawRight,yaw=" + detectFrame.yaw + "\r\n");
                PaFaceLogger.error("FACE_YAW_RIGHT,yaw=" + detectFrame.yaw);
            } else if (detectFrame.yaw > 10) {
                int stableTip = checkStableTip(TIP_1004_YAW_LEFT);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:yawLeft,yaw=" + detectFrame.yaw + "\r\n");
                PaFaceLogger.error("FACE_YAW_LEFT,yaw=" + detectFrame.yaw);
            } else if (detectFrame.roll < -10) {
                int stableTip = checkStableTip(TIP_1007_ROLL_RIGHT);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:rollLeft,roll=" + detectFrame.roll + "\r\n");
                PaFaceLogger.error("FACE_ROLL_RIGHT,roll=" + detectFrame.roll);
            } else if (detectFrame.roll > 10) {
                int stableTip = checkStableTip(TIP_1006_ROLL_LEFT);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:rollRight,roll=" + detectFrame.roll + "\r\n");
                PaFaceLogger.error("FACE_ROLL_LEFT,roll=" + detectFrame.roll);
            } else if (detectFrame.pitch < -10) {
                int stableTip = checkStableTip(TIP_1008_PITCH_UP);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:pitchUp,pitch=" + detectFrame.pitch + "\r\n");
                PaFaceLogger.error("FACE_PITCH_UP,pitch=" + detectFrame.pitch);
            } else if (detectFrame.pitch > 10) {
                int stableTip = checkStableTip(TIP_1009_PITCH_DOWN);
                sendTip(stableTip);
                appendLog(LogUtils.getLogPrefix() + " errorFace:pitchDown,pitch=" + detectFrame.pitch + "\r\n");
                PaFaceLogger.error("FACE_PITCH_DOWN,pitch=" + detectFrame.pitch);
            } else {
                faceNormal = true;
            }
        }
    }

    /**
     * Returns a tip only when it is the third identical one in a row among quality tips. Passing
     * frames and face count errors add nothing, so they do not break a run. Worked: DARK, DARK,
     * FAR gives -1. Another FAR makes the window DARK, FAR, FAR and gives -1. One more FAR makes
     * FAR, FAR, FAR and returns FAR.
     */
    private int checkStableTip(int currentTip) {
        // 记录最近3次检测结果，若连续相同，返回该值，否则返回-1
        if (recentResults.size() == 3) {
            recentResults.remove(0);
        }
        recentResults.add(currentTip);
        if (recentResults.size() == 3
                && recentResults.get(0).equals(recentResults.get(1))
                && recentResults.get(1).equals(recentResults.get(2))) {
            return recentResults.get(2);
        }
        return -1;
    }

    /**
     * Called by processFrame while faceNormal is set and takes no frame of its own. It reads three
     * native scores and either rejects the face or tracks eye state to count blinks toward
     * BLINK_COUNT.
     */
    private void detectEyes() {
        long startTime = System.currentTimeMillis();
        float[] scores = PFaceDetector.nativeActionEyes();
        long endTime = System.currentTimeMillis();
        // Index 0 is the open/closed score used for blinks, index 1 the face score and index 2 the
        // eye score, both used for rejection.
        float closeOrOpenScore = scores[0];
        float faceScore = scores[1];
        float eyeScore = scores[2];
        Log.e(LOG_TAG, "detectEyes: closeOrOpenScore=" + closeOrOpenScore);
        // Rejection is checked first; on a rejected frame neither the eye state nor lastEyeScore
        // changes.
        if (eyeScore <= -1000.0f) {
            sendState(TIP_1018_FACE_ILLEGAL);
            appendLog(LogUtils.getLogPrefix() + " errorFace:faceIllegal,eyeScore=" + eyeScore + "\r\n");
            PaFaceLogger.error("FACE_ILLEGAL_eyeScore=" + eyeScore);
        } else if (faceScore > 1.f) {
            sendState(TIP_1018_FACE_ILLEGAL);
            appendLog(LogUtils.getLogPrefix() + " errorFace:faceIllegal,faceScore=" + faceScore + "\r\n");
            PaFaceLogger.error("FACE_ILLEGAL_faceScore=" + faceScore);
        } else {
            // The normal state passes through sendState's history, so the listener sees it only
            // after two normals in a row have been recorded.
            sendState(FACE_CODE_NORMAL);
            appendLog(LogUtils.getLogPrefix() + " normalFace" + "\r\n");
            PaFaceLogger.error("NORMAL");
            appendLog(LogUtils.getLogPrefix() + " nativeDetectEyesTime:" + (endTime - startTime) + "\r\n");

            appendLog(LogUtils.getLogPrefix() + " eyesInfo:eyeScore:" + eyeScore + ",faceScore:" + faceScore + ",closeOrOpenScore:" + closeOrOpenScore + "\r\n");
            // Closed when the score is above 1, or above 0 and more than 3 higher than the last
            // one: last -2.5 then 0.8 gives -2.5 - 0.8 = -3.3, so closed. Scores from -3 to 1
            // without such a jump leave eyesClosed as it is.
            if (closeOrOpenScore > 1.f || (lastEyeScore - closeOrOpenScore < -3.f
                    && closeOrOpenScore > 0.f)) {
                appendLog(LogUtils.getLogPrefix() + " eyesState:closeEyes" + "\r\n");
                eyesClosed = true;
            } else if (closeOrOpenScore < -3.f) {
                PaFaceLogger.error("openEyes");
                appendLog(LogUtils.getLogPrefix() + " eyesState:openEyes" + "\r\n");
                // Opening without a prior close counts nothing.
                if (eyesClosed) {
                    blinkCount += 1;
                    Log.e(LOG_TAG, "detectEyes: blinkTime=" + blinkCount);
                    appendLog(LogUtils.getLogPrefix() + " blinkTime:" + blinkCount + "\r\n");
                    PaFaceLogger.error("blinkTime=" + blinkCount);

                    // Each blink posts its own motion code, 2001 to 2003.
                    if (blinkCount == 1) {
                        sendState(MOTION_FIRST_BLINK);
                    } else if (blinkCount == 2) {
                        sendState(MOTION_SECOND_BLINK);
                    } else if (blinkCount == 3) {
                        sendState(MOTION_THIRD_BLINK);
                    }

                    if (blinkCount == BLINK_COUNT) {
                        // 眨眼完成，暂存一帧完整图像，延迟检测活体
                        completeFrame = detectFrame;
                        liveCheckPending = true;
                    }
                }
                eyesClosed = false;
            }
            lastEyeScore = closeOrOpenScore;
        }
    }

    /**
     * Scores the frame kept at the third blink and posts 3001 above 0.8, or 3002 otherwise (0.8
     * itself fails). It then resets blink state so counting would start over. The score is kept in
     * liveScore even when no frame was captured.
     */
    private void detectLive() {
        long startTime = System.currentTimeMillis();
        liveScore = PFaceDetector.nativeLive();
        long endTime = System.currentTimeMillis();
        if (completeFrame != null) {
            completeFrame.liveScore = liveScore;
        }
        appendLog(LogUtils.getLogPrefix() + " nativeDetectLiveTime:" + (endTime - startTime) + "\r\n");
        appendLog(LogUtils.getLogPrefix() + " liveScore:" + liveScore + "\r\n");
        if (liveScore > 0.8f) {
            sendState(RESULT_ALIVE);
            PaFaceLogger.error("ALIVE,liveScore=" + liveScore);
        } else {
            sendState(RESULT_NOT_ALIVE);
            PaFaceLogger.error("UNALIVE,liveScore=" + liveScore);
        }
        resetBlinkState();
    }

    /**
     * Time of the last tip actually sent. It is not reset by start or stop, so the gap carries
     * across sessions.
     */
    private long lastTipTime = 0;

    /**
     * Drops -1 from checkStableTip and allows a tip only when more than 750 ms have passed since
     * the last one sent: after a tip at 1000 ms, one at 1600 is dropped and one at 1800 goes out.
     */
    private void sendTip(int stableTip) {
        if (stableTip != -1) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTipTime > 750) {
                sendState(stableTip);
                lastTipTime = currentTime;
            }
        }
    }

    /**
     * deInit clears this, so it must be set again after deInit.
     */
    public void setListener(OnPaFaceDetectorListener listener) {
        this.listener = listener;
    }

    /**
     * Dropped when there is no handler: before startDetect, after stopDetect, or after a result.
     * Motion and result codes (2000 to 3999) go straight out without touching the history; all
     * other codes are recorded in lastTip and prevTip.
     */
    private void sendState(int state) {
        if (handler != null) {
            if (state >= 2 * CODE && state < 4 * CODE) {
                handler.sendEmptyMessage(state);
            } else {
                // A normal state is held back while either of the last two recorded states was a
                // tip, and that tip is sent again instead. After tip 1010, the next three normals
                // send 1010, 1010, then 1001. At session start the first two normals send 0, which
                // DetectHandler ignores.
                if (state == FACE_CODE_NORMAL && lastTip != FACE_CODE_NORMAL) {
                    handler.sendEmptyMessage(lastTip);
                } else if (state == FACE_CODE_NORMAL && prevTip != FACE_CODE_NORMAL) {
                    handler.sendEmptyMessage(prevTip);
                } else {
                    handler.sendEmptyMessage(state);
                }
                tipCount = tipCount + 1;
                // On the first recorded state prevTip stays 0; from the second on, it takes the
                // previous lastTip.
                if (tipCount > 1) {
                    prevTip = lastTip;
                }
                lastTip = state;
            }
        }
    }

    /**
     * Used only as the Runnable of the Thread built in startDetect and never started itself; run
     * is synchronized on this task object.
     */
    private final class DetectThread extends Thread {
        @Override
        public synchronized void run() {
            try {
                while (running) {
                    // take blocks until a frame arrives. stopDetect's interrupt makes it throw,
                    // and the catch ends the loop.
                    PreviewFrame frame = frameQueue.take();
                    processFrame(frame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Looper of the thread that called startDetect and turns codes into listener
     * calls; with no listener, every message is dropped.
     */
    private class DetectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Face info carries its own frame. completeFrame is read when the message is handled.
            int what = msg.what;
            if (listener != null) {
                if (what >= CODE && what < 2 * CODE) {
                    listener.onDetectTips(what);
                } else if (what >= 2 * CODE && what < 3 * CODE) {
                    listener.onDetectMotionType(what);
                } else if (what >= 3 * CODE && what < 4 * CODE) {
                    // Clearing running ends the worker loop after the frame it is processing or
                    // takes next. Dropping the handler stops further codes until the next
                    // startDetect.
                    running = false;
                    listener.onDetectComplete(what, completeFrame);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                } else if (what == RESULT_FACE_INFO) {
                    listener.onDetectFaceInfo(cameraId, (PaFaceDetectFrame) msg.obj);
                }
            }
        }
    }

    /**
     * The instance is built once, on the first getInstance call, through class initialization.
     */
    private static class InstanceHolder {
        private static final FaceDetector INSTANCE = new FaceDetector();
    }
}
