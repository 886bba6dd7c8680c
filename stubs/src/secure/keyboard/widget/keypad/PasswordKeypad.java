// Stand-in for a PIN keypad dialog under this package's member names, over the shared keypad.
package secure.keyboard.widget.keypad;

public class PasswordKeypad extends keypad.lib.ui.dialog.PasswordKeypad {
    public void setPasswordLength(int length) {
        setLength(length);
    }

    public void notifyResult(boolean correct) {
        setResult(correct);
    }

    public void notifyResult(boolean correct, String message) {
        setResult(correct, message);
    }
}
