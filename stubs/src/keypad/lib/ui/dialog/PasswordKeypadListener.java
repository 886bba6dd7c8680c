// Stand-in for the PIN keypad's listener: the typed PIN, the accepted PIN, and cancel.
package keypad.lib.ui.dialog;

public interface PasswordKeypadListener {
    void onInputCompleted(CharSequence password);

    void onPasswordCorrectly();

    void onCancel();
}
