package hc.mhis.paic.com.essclibrary.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import hc.mhis.paic.com.essclibrary.R;

/**
 * First-run guide asking for three blinks; closing it calls the listener and dismisses.
 */
public class TipDialog extends DialogFragment {

    private OnCloseClickListener onCloseClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removing the title must happen before the dialog's content is set, which DialogFragment
        // does after onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.essc_dialog_tip, container);
        view.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional and runs before dismiss.
                if (onCloseClickListener != null) {
                    onCloseClickListener.onCloseClick();
                }
                dismiss();
            }
        });
        return view;
    }

    public interface OnCloseClickListener {
        void onCloseClick();
    }

    /**
     * Read when the close button is clicked, so it may be set after the dialog is shown. It is not
     * saved, so a recreated fragment has none.
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.onCloseClickListener = listener;
    }
}
