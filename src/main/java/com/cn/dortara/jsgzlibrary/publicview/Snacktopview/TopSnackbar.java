package com.cn.dortara.jsgzlibrary.publicview.Snacktopview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

//页面顶部的提示条:加在页面内容之上,直到dismiss关闭
public class TopSnackbar {
    private final ViewGroup parent;
    private final TextView view;

    private TopSnackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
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

    public static TopSnackbar make(Activity activity, CharSequence text) {
        return new TopSnackbar(activity.findViewById(android.R.id.content), text);
    }

    public TopSnackbar show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return this;
    }

    public void dismiss() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
