// Stand-in for a PIN keypad dialog: takes a PIN through digit buttons, reports it and shows the caller's verdict.
package keypad.lib.ui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasswordKeypad extends DialogFragment {
    private int length = 6;
    private PasswordKeypadListener listener;
    private final StringBuilder input = new StringBuilder();
    private boolean waiting;
    private String message = "请输入口令";
    private TextView messageView;
    private TextView dotsView;

    public void setLength(int length) {
        this.length = length;
    }

    public void setListener(PasswordKeypadListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(32, 32, 32, 32);
        messageView = new TextView(getActivity());
        messageView.setGravity(Gravity.CENTER);
        dotsView = new TextView(getActivity());
        dotsView.setGravity(Gravity.CENTER);
        dotsView.setTextSize(28);
        root.addView(messageView);
        root.addView(dotsView);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(3);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "取消", "0", "删除"};
        for (final String key : keys) {
            Button b = new Button(getActivity());
            b.setText(key);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key.equals("取消")) {
                        dismiss();
                        if (listener != null) listener.onCancel();
                    } else if (key.equals("删除")) {
                        if (!waiting && input.length() > 0) input.deleteCharAt(input.length() - 1);
                        refresh();
                    } else {
                        type(key);
                    }
                }
            });
            grid.addView(b);
        }
        root.addView(grid);
        refresh();
        return root;
    }

    // enters digits as if pressed on the keypad; the PIN is reported once it is complete
    public void type(CharSequence digits) {
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (waiting || c < '0' || c > '9' || input.length() >= length) continue;
            input.append(c);
            if (input.length() == length) {
                waiting = true;
                message = "正在验证…";
                refresh();
                if (listener != null) listener.onInputCompleted(input.toString());
            }
        }
        refresh();
    }

    // the caller's verdict on the reported PIN: accepted, or cleared for another try
    public void setResult(boolean correct) {
        setResult(correct, null);
    }

    public void setResult(boolean correct, String errorMessage) {
        waiting = false;
        if (correct) {
            message = "口令正确";
            refresh();
            if (listener != null) listener.onPasswordCorrectly();
        } else {
            input.setLength(0);
            message = TextUtils.isEmpty(errorMessage) ? "口令错误，请重新输入" : errorMessage;
            refresh();
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancel();
    }

    private void refresh() {
        if (messageView == null) return;
        messageView.setText(message);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < length; i++) dots.append(i < input.length() ? "● " : "○ ");
        dotsView.setText(dots.toString().trim());
    }
}
