// Stand-in for this keypad's listener: same calls as the shared keypad's listener.
package lib.auth.widget.keypad;

public interface PasswordKeypadListener extends keypad.lib.ui.dialog.PasswordKeypadListener {
}
