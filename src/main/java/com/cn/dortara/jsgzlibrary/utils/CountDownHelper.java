package com.cn.dortara.jsgzlibrary.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

// Countdown on a "get code" view: while it runs the view is disabled and shows the seconds left
// ("59s"); when it ends, or onFinish is called early, the countdown stops and the view shows
// finishText and is enabled again. ButtonCountDownTimer sets it up from a button.
public class CountDownHelper extends CountDownTimer {
    private final TextView view;
    private final String finishText;

    public CountDownHelper(Context context, TextView view, long millisInFuture, long countDownInterval, String finishText) {
        super(millisInFuture, countDownInterval);
        this.view = view;
        this.finishText = finishText;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        view.setEnabled(false);
        view.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        cancel();
        view.setText(finishText);
        view.setEnabled(true);
    }
}
