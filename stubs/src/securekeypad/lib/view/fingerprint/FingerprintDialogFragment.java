// Stand-in for a fingerprint prompt: this device has no matching fingerprint, so once shown it falls back to the PIN.
package securekeypad.lib.view.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class FingerprintDialogFragment extends DialogFragment {
    public interface Callback {
        void onSuccess();

        void onFallback();
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle("指纹验证").setMessage("请验证指纹").create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // the sensor reports no match; the callback is set by then (callers set it right after show)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dismissAllowingStateLoss();
                onNoMatch();
            }
        });
    }

    protected void onNoMatch() {
        if (callback != null) callback.onFallback();
    }
}
