// Stand-in for a PIN keypad dialog under this package's member names, over the shared keypad.
package securekeypad.lib.view.password;

public class PasswordKeypad extends keypad.lib.ui.dialog.PasswordKeypad {
    public void setPasswordLength(int length) {
        setLength(length);
    }

    public void setVerifyResult(boolean correct) {
        setResult(correct);
    }

    public void setVerifyResult(boolean correct, String message) {
        setResult(correct, message);
    }
}
