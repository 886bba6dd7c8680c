// Stand-in for this keypad's callback: same calls as the shared keypad's listener.
package securekeypad.lib.view.password;

public interface PasswordKeypadCallback extends keypad.lib.ui.dialog.PasswordKeypadListener {
}
