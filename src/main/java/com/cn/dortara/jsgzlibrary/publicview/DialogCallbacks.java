package com.cn.dortara.jsgzlibrary.publicview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

//底部/下拉选择列表弹窗,选中后通过OnItemSelectListener回调
public class DialogCallbacks {

    //选中回调
    public interface OnItemSelectListener {
        void onItemSelected(String item, int position);
    }

    private List<String> items = new ArrayList<>();
    private int animStyle = -1;
    private Drawable background;
    private int width = WindowManager.LayoutParams.MATCH_PARENT;
    private int height = WindowManager.LayoutParams.WRAP_CONTENT;
    private OnItemSelectListener listener;
    private boolean outsideTouchable;
    private boolean focusable;
    private float backgroundAlpha = 1f;
    private Context context;

    public static DialogCallbacks create() {
        return new DialogCallbacks();
    }

    public DialogCallbacks setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public DialogCallbacks setAnimationStyle(int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    public DialogCallbacks setBackgroundDrawable(Drawable background) {
        this.background = background;
        return this;
    }

    public DialogCallbacks setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public DialogCallbacks setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public DialogCallbacks setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public DialogCallbacks setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public DialogCallbacks setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
        return this;
    }

    public DialogCallbacks setContext(Context context) {
        this.context = context;
        return this;
    }

    //在parent所在窗口底部弹出
    public PopupWindow show(View parent) {
        PopupWindow popup = build(parent.getContext());
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        return popup;
    }

    //在anchor下方弹出
    public PopupWindow showAsDropDown(View anchor) {
        PopupWindow popup = build(anchor.getContext());
        popup.showAsDropDown(anchor);
        return popup;
    }

    private PopupWindow build(Context fallback) {
        final Context ctx = context != null ? context : fallback;
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow popup = new PopupWindow(list, width, height, focusable);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final String item = items.get(i);
            TextView row = new TextView(ctx);
            row.setText(item);
            row.setTextSize(16);
            row.setTextColor(Color.parseColor("#333333"));
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, (int) (14 * density), 0, (int) (14 * density));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.onItemSelected(item, position);
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (background != null) {
            popup.setBackgroundDrawable(background);
        }
        if (animStyle != -1) {
            popup.setAnimationStyle(animStyle);
        }
        popup.setOutsideTouchable(outsideTouchable || focusable);
        setWindowAlpha(ctx, backgroundAlpha);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(ctx, 1f);
            }
        });
        return popup;
    }

    //弹窗期间调暗背后的页面
    private static void setWindowAlpha(Context ctx, float alpha) {
        if (ctx instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) ctx).getWindow().getAttributes();
            lp.alpha = alpha;
            ((Activity) ctx).getWindow().setAttributes(lp);
        }
    }
}
