package hc.mhis.paic.com.essclibrary.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets the content view from getLayoutId, then hands on to baseInit.
 */
public abstract class ESSCBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        baseInit(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract void baseInit(Bundle savedInstanceState);
}
