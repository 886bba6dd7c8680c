package com.cn.dortara.jsgzlibrary.publicview.Snacktopview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

//页面顶部的提示条:加在页面内容之上,到时自动移除或由dismiss关闭
public class TopSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final TextView view;
    private final int duration;
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TopSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        float density = parent.getResources().getDisplayMetrics().density;
        view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(14);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#32a5fe"));
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        view.setPadding(pad, pad, pad, pad);
    }

    public static TopSnackbar make(Activity activity, CharSequence text, int duration) {
        return new TopSnackbar((ViewGroup) activity.findViewById(android.R.id.content), text, duration);
    }

    public static TopSnackbar make(View anyView, CharSequence text, int duration) {
        return new TopSnackbar((ViewGroup) anyView.getRootView().findViewById(android.R.id.content), text, duration);
    }

    public TextView getView() {
        return view;
    }

    public TopSnackbar show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        view.removeCallbacks(dismissRunnable);
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(dismissRunnable, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
        return this;
    }

    public boolean isShown() {
        return view.getParent() != null;
    }

    public void dismiss() {
        view.removeCallbacks(dismissRunnable);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
