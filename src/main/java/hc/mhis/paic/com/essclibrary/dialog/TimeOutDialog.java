/*
 * Shows a dialog saying that detection timed out or that an illegal attack was found, with exit
 * and retry buttons. The tag chosen at construction picks the message. The tag is also kept in the
 * arguments bundle, so an instance recreated through the empty constructor gets it back in
 * onCreateView. The host sets the two callbacks, and back presses and outside touches cannot close
 * the dialog.
 */
package hc.mhis.paic.com.essclibrary.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import hc.mhis.paic.com.essclibrary.R;

@SuppressLint("ValidFragment")
public class TimeOutDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private View mDialog;
    private TextView tvExit;
    private TextView tvReStart;
    private onExitClickListener onExitClickListener;
    private onReDetectClickListener onReDetectListener;

    /**
     * 0 selects the timeout message and 1 the illegal attack message. Any other value leaves the
     * layout's own tip text.
     */
    private int tag;

    /**
     * Used when the system recreates the dialog; the tag comes back from the arguments.
     */
    public TimeOutDialog() {
    }

    /**
     * Putting the tag in the arguments as well lets it survive recreation, since the system only
     * calls the no-argument constructor.
     */
    public TimeOutDialog(int tag) {
        this.tag = tag;
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated instance gets its tag only from this read.
        if (getArguments() != null) {
            tag = getArguments().getInt("tag");
        }
        // The no-title feature must be requested before content is set, so this runs ahead of
        // inflating the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(this);
        mDialog = inflater.inflate(R.layout.essc_dialog_time_out, container);
        tvExit = mDialog.findViewById(R.id.tv_exit);
        tvReStart = mDialog.findViewById(R.id.tv_re_start);
        TextView tvTip = mDialog.findViewById(R.id.tv_tip);
        if (tag == 1) {
            tvTip.setText("非法攻击");
        } else if (tag == 0) {
            tvTip.setText("操作超时");
        }
        initEvent();
        return mDialog;
    }

    private void initEvent() {
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss is called only inside this check, so with no listener set a click does
                // nothing and the dialog stays open.
                if (onExitClickListener != null) {
                    onExitClickListener.onExitClick();
                    dismiss();
                }
            }
        });

        tvReStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReDetectListener != null) {
                    onReDetectListener.onReDetectClick();
                    dismiss();
                }
            }
        });
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming back, together with setCanceledOnTouchOutside(false), leaves the two buttons
        // as the only way out. Other keys return false and get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * 退出回调接口
     */
    public interface onExitClickListener {
        void onExitClick();
    }

    public void setOnExitClickListener(onExitClickListener listener) {
        this.onExitClickListener = listener;
    }


    /**
     * 重新检测回调接口
     */
    public interface onReDetectClickListener {
        void onReDetectClick();
    }

    public void setOnReDetectClickListener(onReDetectClickListener listener) {
        this.onReDetectListener = listener;
    }

}
