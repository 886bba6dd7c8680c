// Stand-in for a fingerprint prompt under this package's names: reports no match, so the caller uses the PIN.
package lib.auth.widget.fingerprint;

import securekeypad.lib.view.fingerprint.FingerprintDialogFragment;

public class FingerprintDialog extends FingerprintDialogFragment {
    public interface FingerprintCallback {
        void onSuccess();

        void onUsePassword();
    }

    private FingerprintCallback callback;

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onNoMatch() {
        if (callback != null) callback.onUsePassword();
    }
}
