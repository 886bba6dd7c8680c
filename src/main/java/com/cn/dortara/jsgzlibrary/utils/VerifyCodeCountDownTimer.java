package com.cn.dortara.jsgzlibrary.utils;

import android.content.Context;
import android.widget.TextView;

// The code countdown of CountDownHelper under this page's name.
public class VerifyCodeCountDownTimer extends CountDownHelper {
    public VerifyCodeCountDownTimer(Context context, TextView view, long millisInFuture, long countDownInterval, String finishText) {
        super(context, view, millisInFuture, countDownInterval, finishText);
    }
}
