// Stand-in for a PIN keypad dialog under this package's member names, over the shared keypad.
package lib.auth.widget.keypad;

public class PasswordKeypad extends keypad.lib.ui.dialog.PasswordKeypad {
    public void setPasswordCount(int count) {
        setLength(count);
    }

    public void setCallback(PasswordKeypadListener listener) {
        setListener(listener);
    }

    public void setPasswordState(boolean correct) {
        setResult(correct);
    }

    public void setPasswordStateWithMessage(boolean correct, String message) {
        setResult(correct, message);
    }
}
