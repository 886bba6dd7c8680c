package com.cn.dortara.jsgzlibrary.utils;

import android.widget.Button;

// CountDownHelper on a resend button; when done the button gets back the text it had when built.
public class ButtonCountDownTimer extends CountDownHelper {
    public ButtonCountDownTimer(Button button, long millisInFuture, long countDownInterval) {
        super(button.getContext(), button, millisInFuture, countDownInterval, button.getText().toString());
    }
}
