package com.cn.dortara.jsgzlibrary.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cn.dortara.jsgzlibrary.publicview.Snacktopview.TopSnackbar;

// Short messages and small dialogs of the library's pages.
public class ToastUtils {

    // a null context (no page open) falls back to the application; empty messages are skipped
    public static void showToast(Context context, final String msg) {
        if (context == null) {
            context = DortaraNotaryApi.getInstance().application;
        }
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        final Context ctx = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // a shown dialog holding view, widthDp wide, that only its own buttons close
    public static AlertDialog showDialog(Activity activity, View view, int widthDp) {
        return showDialog(activity, view, widthDp, false);
    }

    // like showDialog, but back and outside taps close it too
    public static AlertDialog showCustomDialog(Activity activity, View view, int widthDp) {
        return showDialog(activity, view, widthDp, true);
    }

    private static AlertDialog showDialog(Activity activity, View view, int widthDp, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (widthDp * activity.getResources().getDisplayMetrics().density + 0.5f);
            dialog.getWindow().setAttributes(lp);
        }
        return dialog;
    }

    // a bar at the top of the page that stays until dismissed
    public static TopSnackbar showTopAlert(Activity activity, String msg) {
        TopSnackbar bar = TopSnackbar.make(activity, msg);
        bar.show();
        return bar;
    }
}
