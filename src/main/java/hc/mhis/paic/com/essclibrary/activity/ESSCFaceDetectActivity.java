/*
 * Runs a blink-based liveness check on the camera preview, then uploads the captured face frame
 * for a photo check and reports the outcome to a listener supplied by the caller. A static
 * launcher stores the listener and starts the screen. On resume the camera opens and, after an
 * optional one-time guide dialog, detection and a 20-second countdown start together. Preview
 * frames feed the detector, whose callbacks update the blink prompt. On success the frame becomes
 * a bitmap that a worker thread sends through the request client, and the parsed result returns to
 * the main thread through a weakly-referenced handler; timeouts, failures, back and exit also end
 * by calling the same static listener.
 */
package hc.mhis.paic.com.essclibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.cameraview.impl.PreviewCallback;
import com.pingan.ai.cameraview.surfaceview.CameraSurfaceView;
import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.manager.PaFaceDetectorManager;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;
import com.pingan.ai.request.biap.Biap;
import com.pingan.ai.request.biap.bean.CheckPhotoBean;
import com.pingan.ai.request.biap.bean.CheckPhotoReultBean;
import com.pingan.ai.request.biap.net.LogUtils;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.common.Tips;
import hc.mhis.paic.com.essclibrary.dialog.TimeOutDialog;
import hc.mhis.paic.com.essclibrary.dialog.TipDialog;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;
import hc.mhis.paic.com.essclibrary.utils.BitmapUtil;
import hc.mhis.paic.com.essclibrary.utils.SpUtil;
import hc.mhis.paic.com.essclibrary.utils.StateViewUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ESSCFaceDetectActivity extends ESSCBaseActivity implements View.OnClickListener, PreviewCallback {

    /**
     * Static so the launcher and the nested static handler can reach it without an instance; set
     * by toNextActivity and read by every result path, and replaced by each later launch.
     */
    private static PingAnFaceLitener pingAnFaceLitenerS;

    private TextView tvTime;
    private TextView tvBlinkTime;
    private CameraSurfaceView cameraSurfaceView;
    private PaFaceDetectorManager detector;
    /**
     * Counts every preview frame since this instance was created and is never reset, so the
     * warm-up skip in onPreviewFrame happens once per instance; it is also passed to the detector
     * as the frame index.
     */
    private int previewCount = 0;
    /**
     * Blinks counted so far as reported by the detector; set back to 0 when setBlinkTime gets a
     * negative status code or the user retries.
     */
    private int blinkTime;
    private TextView sdkVersion;
    private ImageView ivFaceBg;
    private CheckPhotoBean bean;
    private TipDialog tipDialog;
    private String color;
    private ProgressBar progressBar;
    private RelativeLayout rlTitle;
    /**
     * Created with the activity on the main thread, so messages posted by MsgThread are handled
     * there.
     */
    private MsgHandler mMsgHandler = new MsgHandler(this);

    /**
     * Stores the listener statically before launching, so this must be the entry point; the color
     * extra must be a string Color.parseColor accepts, or initPreviewView throws.
     */
    public static void toNextActivity(Activity context, CheckPhotoBean checkPhotoBean, PingAnFaceLitener pingAnFaceLitener, String color) {
        pingAnFaceLitenerS = pingAnFaceLitener;
        Intent intent = new Intent(context, ESSCFaceDetectActivity.class);
        intent.putExtra("info", checkPhotoBean);
        intent.putExtra("color", color);
        context.startActivityForResult(intent, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.essc_activity_face_detect;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        Intent intent = getIntent();
        bean = intent.getParcelableExtra("info");
        //设置颜色变量获取
        color = intent.getStringExtra("color");
        initView();

        EsscSDK.addDestoryActivity(this,"face");
    }

    private void initView() {
        ImageView ivBack = findViewById(R.id.iv_back);
        tvTime = findViewById(R.id.tv_time);
        tvBlinkTime = findViewById(R.id.tv_blink_time);
        progressBar = findViewById(R.id.pb_face_detect);
        ivFaceBg = findViewById(R.id.iv_bg_face);
        rlTitle = findViewById(R.id.rl_toolbar);
        FrameLayout frameLayout = findViewById(R.id.fl_preview);
        sdkVersion = findViewById(R.id.sdk_version);
        ivBack.setOnClickListener(this);
        initPreviewView(frameLayout);
        initDetector();
    }

    private void initPreviewView(FrameLayout frameLayout) {
        // A null color keeps the layout's default toolbar and status bar colors.
        if (color != null) {
            rlTitle.setBackgroundColor(Color.parseColor(color));
            StateViewUtil.setSVColor(this, Color.parseColor(color));
        }

        cameraSurfaceView = new CameraSurfaceView(this);
        cameraSurfaceView.initPreview(frameLayout, 1);
        cameraSurfaceView.setPreviewCallback(this);
    }

    private void initDetector() {
        detector = PaFaceDetectorManager.getInstance();
        detector.initFaceDetector(this);
        detector.setOnFaceDetectorListener(onPaFaceDetectorListener);
    }

    /**
     * Detector callbacks: tips drive the on-screen prompt, motion events carry the blink count,
     * and completion ends the countdown and either starts the upload or shows the failure dialog.
     */
    OnPaFaceDetectorListener onPaFaceDetectorListener = new OnPaFaceDetectorListener() {

        @Override
        public void onDetectTips(int tip) {
            // Three tip codes map to the negative sentinels handled by setBlinkTime, which also
            // reset the blink state; tip 1001 redraws the current count and restores the normal
            // face frame, and any other code is shown through Tips.getDescription.
            if (tip == 1001) {
                setBlinkTime(blinkTime);
                ivFaceBg.setBackgroundResource(R.mipmap.bg_face);
            } else if (tip == 1016) {
                setBlinkTime(-1);//未检测到人脸
            } else if (tip == 1018) {
                setBlinkTime(-2);//存在换脸
            } else if (tip == 1017) {
                setBlinkTime(-3);//存在多人脸
            }else{
                tvBlinkTime.setText(Tips.getDescription(tip));
            }
        }

        @Override
        public void onDetectMotionType(int i) {
            // Motion events arrive offset by 2000, so 2002 gives blinkTime 2 and the prompt
            // "请继续眨眼(2/3)".
            blinkTime = i - 2000;
            setBlinkTime(blinkTime);

        }

        @Override
        public void onDetectFaceInfo(int i, PaFaceDetectFrame paFaceDetectFrame) {
        }

        @Override
        public void onDetectComplete(int state, PaFaceDetectFrame detectFrame) {
            // Cancelled first so onFinish cannot open the timeout dialog after a result has
            // arrived.
            timer.cancel();
            // Only state 3001 is treated as success; the frame is stored in EsscSDK, where
            // compressBitmap reads it back.
            if (state == 3001) {
                //检测成功
                EsscSDK.setAceFaceInfo(detectFrame);
                try {
                    compressBitmap(bean);
                } catch (IOException e) {
                    // An IOException here only prints a trace; no dialog or listener call follows.
                    e.printStackTrace();
                }
            } else {
                //检测失败
                showErrorDialog(1);
            }
        }
    };

    /**
     * Ticks once a second for 20 seconds; the label shows whole seconds by integer division, e.g.
     * 19999 ms shows 19, and reaching zero opens the timeout dialog with tag 0.
     */
    private CountDownTimer timer = new CountDownTimer(20 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            tvTime.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            showErrorDialog(0);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the preview and detection, so both are restarted on every resume.
        cameraSurfaceView.openCamera();
        cameraSurfaceView.startPreview();
        // The guide is shown only when none was created yet and the stored "isGuide" flag is true,
        // its default. While it is open the timer stays cancelled and detection is not started;
        // closing it starts both and clears the flag so later visits skip it. onPause dismisses
        // the dialog but keeps the object, so the next resume takes the else branch.
        if (tipDialog == null && (boolean) SpUtil.get(this, "isGuide", true)) {
            tipDialog = new TipDialog();
            if (!tipDialog.isVisible()) {
                tipDialog.show(getFragmentManager(), null);
                timer.cancel();
            }
            tipDialog.setOnCloseClickListener(new TipDialog.OnCloseClickListener() {
                @Override
                public void onCloseClick() {
                    detector.stopFaceDetect();
                    detector.startFaceDetect();
                    timer.start();
                    SpUtil.put(ESSCFaceDetectActivity.this, "isGuide", false);
                }
            });
        } else {
            // Stopping before starting restarts detection from a stopped state whether or not it
            // was already running.
            detector.stopFaceDetect();
            detector.startFaceDetect();
            timer.start();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        previewCount++;
        // The first 15 frames are skipped, so frame 16 is the first passed to the detector,
        // together with the camera mode, orientation and size.
        if (previewCount > 15) {
            detector.detectPreviewFrame(
                    previewCount,
                    data,
                    cameraSurfaceView.getCameraMode(),
                    cameraSurfaceView.getCameraOri(),
                    cameraSurfaceView.getCameraWidth(),
                    cameraSurfaceView.getCameraHeight()
            );
        }
    }

    /**
     * next procedure after face detected
     */
    private void compressBitmap(CheckPhotoBean bean) throws IOException {
        // Rebuilds a bitmap from the raw frame saved on success using its width, height and
        // orientation, stops the preview so no more frames reach the detector, then hands off to
        // the upload.
        PaFaceDetectFrame faceInfo = EsscSDK.getAceFaceInfo();
        Bitmap bitmap = BitmapUtil.getBitmap(faceInfo.frmaeWidth, faceInfo.frameHeight, faceInfo.frame, faceInfo.frmaeOri);
        Log.d("图片的大小是", bitmap.getByteCount() + "");
        cameraSurfaceView.stopPreview();
        toResultActivity(bean, bitmap);
    }

    private void toResultActivity(CheckPhotoBean bean, Bitmap bmp) {
        // The progress bar stays visible until MsgHandler hides it and finishes the activity.
        progressBar.setVisibility(View.VISIBLE);
        new MsgThread(this, bmp, bean).start();
    }

    /**
     * Runs the blocking photo check off the main thread, holding the activity weakly; what 0
     * carries the parsed result, and what 1 means the activity, bitmap or bean was missing.
     */
    private static class MsgThread extends Thread {
        WeakReference<ESSCFaceDetectActivity> mThreadActivityRef;
        Bitmap bitmap;
        CheckPhotoBean bean;

        public MsgThread(ESSCFaceDetectActivity activity, Bitmap mbitmap, CheckPhotoBean mbean) {
            mThreadActivityRef = new WeakReference<>(activity);
            bitmap = mbitmap;
            bean = mbean;
        }

        @Override
        public void run() {
            super.run();
            Message message = new Message();
            if (mThreadActivityRef.get() != null && bitmap != null && bean != null) {
                // The bitmap is encoded to bytes and sent with the bean through Biap.checkPhoto;
                // the returned JSON is parsed into CheckPhotoReultBean and the elapsed
                // milliseconds are logged.
                byte[] bytes = BitmapUtil.bitmap2Bytes(bitmap);
                long start = System.currentTimeMillis();
                Biap biap = Biap.getInstance();
                String response = biap.checkPhoto(bean, bytes);
                CheckPhotoReultBean checkPhotoReultBean = JSONObject.parseObject(response, CheckPhotoReultBean.class);
                LogUtils.e(String.valueOf(System.currentTimeMillis() - start));
                message.obj = checkPhotoReultBean;
                message.what = 0;
            } else {
                message.what = 1;
            }
            // Read once more: the activity may have been collected while the check ran.
            ESSCFaceDetectActivity activity = mThreadActivityRef.get();
            // If the activity is gone no message is sent, so the listener is not called from this
            // path.
            if (activity != null) {
                activity.mMsgHandler.sendMessage(message);
            }
        }
    }

    /**
     * Turns the worker's message into a listener call on the main thread and then finishes the
     * activity.
     */
    private static class MsgHandler extends Handler {
        WeakReference<ESSCFaceDetectActivity> actReference;

        public MsgHandler(ESSCFaceDetectActivity activity) {
            actReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (actReference.get() != null) {
                    CheckPhotoReultBean checkPhotoReultBean = (CheckPhotoReultBean) msg.obj;
                    try {
                        if (pingAnFaceLitenerS != null) {
                            actReference.get().progressBar.setVisibility(View.VISIBLE);
                            // A msgCode of "000000", compared ignoring case, sets code "001", and
                            // any other msgCode sets "002"; if the parsed bean is null this access
                            // throws and the catch reports an empty bean instead.
                            if ("000000".equalsIgnoreCase(checkPhotoReultBean.getMsgCode())) {
                                //成功
                                checkPhotoReultBean.setCode("001");
                            } else {
                                checkPhotoReultBean.setCode("002");
                            }
                            pingAnFaceLitenerS.onResult(checkPhotoReultBean);
                        }
                        actReference.get().progressBar.setVisibility(View.GONE);
                        actReference.get().finish();
                    } catch (Exception e) {
                        //失败
                        if (pingAnFaceLitenerS != null) {
                            // The catch path reports a new, empty CheckPhotoReultBean with no code
                            // set.
                            actReference.get().progressBar.setVisibility(View.GONE);
                            CheckPhotoReultBean resultBean = new CheckPhotoReultBean();
                            pingAnFaceLitenerS.onResult(resultBean);
                        }
                        actReference.get().finish();
                    }
                }
            } else if (msg.what == 1) {
                // what 1 likewise reports an empty result bean before finishing.
                if (pingAnFaceLitenerS != null) {
                    actReference.get().progressBar.setVisibility(View.GONE);
                    CheckPhotoReultBean resultBean = new CheckPhotoReultBean();
                    pingAnFaceLitenerS.onResult(resultBean);
                }
                actReference.get().finish();
            }
        }
    }

    /**
     * The parameter shadows the field: negative values are sentinels from onDetectTips that reset
     * the count and the detector's blink state and show the no-face frame, 0 asks for three
     * blinks, and a positive count such as 1 shows "请继续眨眼(1/3)".
     */
    private void setBlinkTime(int blinkTime) {
        if (blinkTime == -3) {
            this.blinkTime = 0;
            detector.resetBlinkState();
            tvBlinkTime.setText("存在多人脸");
            ivFaceBg.setBackgroundResource(R.mipmap.bg_no_face);
        } else if (blinkTime == -2) {
            this.blinkTime = 0;
            detector.resetBlinkState();
            tvBlinkTime.setText("存在换脸攻击");
            ivFaceBg.setBackgroundResource(R.mipmap.bg_no_face);
        } else if (blinkTime == -1) {
            this.blinkTime = 0;
            detector.resetBlinkState();
            tvBlinkTime.setText("未检测到人脸");
            ivFaceBg.setBackgroundResource(R.mipmap.bg_no_face);
        } else if (blinkTime == 0) {
            tvBlinkTime.setText("请眨眼三次");
        } else {
            tvBlinkTime.setText("请继续眨眼(" + blinkTime + "/3)");
        }
    }

    private void showErrorDialog(int tag) {
        // Detection and the timer stop and the labels clear before the dialog opens; tag is 0 from
        // the timeout and 1 from a failed detection.
        detector.stopFaceDetect();
        tvBlinkTime.setText("");
        tvTime.setText("0");
        timer.cancel();
        TimeOutDialog dialog = new TimeOutDialog(tag);
        dialog.show(getFragmentManager(), null);
        dialog.setOnExitClickListener(new TimeOutDialog.onExitClickListener() {
            @Override
            public void onExitClick() {
                // Exiting reports code "004", the same code the back button sends.
                if (pingAnFaceLitenerS != null) {
                    CheckPhotoReultBean resultBean = new CheckPhotoReultBean();
                    resultBean.setCode("004");
                    pingAnFaceLitenerS.onResult(resultBean);
                }
                finish();
            }
        });
        dialog.setOnReDetectClickListener(new TimeOutDialog.onReDetectClickListener() {
            @Override
            public void onReDetectClick() {
                // Retrying clears the count, restarts the 20-second timer and detection, and
                // redraws the prompt as "请眨眼三次".
                blinkTime = 0;
                timer.start();
                detector.startFaceDetect();
                setBlinkTime(blinkTime);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            if (pingAnFaceLitenerS != null) {
                CheckPhotoReultBean resultBean = new CheckPhotoReultBean();
                resultBean.setCode("004");
                pingAnFaceLitenerS.onResult(resultBean);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detection, preview and countdown all stop while hidden; onResume restarts them.
        detector.stopFaceDetect();
        cameraSurfaceView.stopPreview();
        timer.cancel();
        if(tipDialog != null) {
            tipDialog.dismiss();
        }

    }
    @Override
    protected void onDestroy() {
        //清空所有消息
        mMsgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // The shared detector and the camera view are released only here; onPause merely stops
        // them so a resume can restart them.
        detector.relase();
        cameraSurfaceView.relase();
    }

}
