/*
 * Shows a camera view for scanning codes and returns the decoded text to the activity that started
 * it. toScanActivity starts it for a result with request code 1 and a toolbar color. baseInit
 * colors the toolbar, puts a CaptureFragment wired to analyzeCallback into the container, and
 * registers a light sensor listener that shows the flashlight toggle only in dim light. Success
 * and failure both finish with RESULT_OK and a "scanresult" extra, which is empty on failure.
 * onDestroy turns the light off and unregisters the sensor.
 */
package hc.mhis.paic.com.essclibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pingan.ai.request.biap.net.LogUtils;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.R;
import hc.mhis.paic.com.essclibrary.scancode.activity.CaptureFragment;
import hc.mhis.paic.com.essclibrary.scancode.activity.CodeUtils;
import hc.mhis.paic.com.essclibrary.utils.StateViewUtil;

public class ESSCScanCodeActivity extends ESSCBaseActivity implements View.OnClickListener {


    private ImageView mScIvBack;
    private RelativeLayout mScToolbar;
    private CaptureFragment captureFragment;
    /**
     * Holds the flashlight state the toggle last asked for. It starts false, matching the light
     * being off.
     */
    private boolean isOpen = false;
    private String color;
    private TextView mTvLight;
    private SensorManager mSensorManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_esscscan_code;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        initView();
        initScanCode();

        // mTvLight must be found before initSensorManager registers the listener, because each
        // sensor event sets its visibility.
        mTvLight = findViewById(R.id.tv_light);
        mTvLight.setOnClickListener(this);
        EsscSDK.addDestoryActivity(this, "scan");
        initSensorManager();
    }

    private void initView() {
        color = getIntent().getStringExtra("color");
        mScIvBack = findViewById(R.id.sc_iv_back);
        mScIvBack.setOnClickListener(this);
        mScToolbar = findViewById(R.id.sc_toolbar);
        if (color != null) {
            mScToolbar.setBackgroundColor(Color.parseColor(color));
            StateViewUtil.setSVColor(this, Color.parseColor(color));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sc_iv_back) {
            finish();
        } else if (id == R.id.tv_light) {
            if (!isOpen) {
                CodeUtils.isLightEnable(true);
                isOpen = true;
            } else {
                CodeUtils.isLightEnable(false);
                isOpen = false;
            }
        }

    }

    /**
     * The caller must be an Activity because the result comes back through startActivityForResult.
     * ESSCMainActivity.onActivityResult checks for request code 1.
     */
    public static void toScanActivity(Activity context, String color) {
        Intent intent = new Intent(context, ESSCScanCodeActivity.class);
        intent.putExtra("color", color);
        context.startActivityForResult(intent, 1);
    }

    private void initScanCode() {
        captureFragment = new CaptureFragment();
        //		设置扫描二维码的layout
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // replace puts the capture fragment in fl_my_container and removes whatever fragment was
        // there before.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }


    /**
     * 二维码扫描识别结果的回调
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            LogUtils.e("scan", "成功" + result);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("scanresult", result);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("scanresult", "");
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
            LogUtils.e("scan", "失败");
        }
    };

    private SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is the ambient light level in lux. Below 90 the light toggle shows and at
            // 90 or more it hides, so 40 shows it and 150 hides it.
            float value = event.values[0];

            if (value < 90) {
                mTvLight.setVisibility(View.VISIBLE);
            } else {
                mTvLight.setVisibility(View.GONE);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private void initSensorManager() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The listener gets updates at the normal sensor rate until onDestroy unregisters it.
        mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        // Turns the light off so it does not stay on after the screen closes, and unregisters the
        // listener so it stops updating the toggle.
        super.onDestroy();
        CodeUtils.isLightEnable(false);
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(listener);
        }
    }
}
