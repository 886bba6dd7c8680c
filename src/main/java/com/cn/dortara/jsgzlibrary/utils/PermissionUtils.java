package com.cn.dortara.jsgzlibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

// Runtime permission checks of the library's pages.
public class PermissionUtils {
    public static final int REQUEST_CODE = 1001;

    // checks without asking or prompting; when some are missing, reason goes to the library's log
    public static boolean checkPermissionsOnly(Context context, String[] permissions, String reason) {
        List<String> missing = missing(context, permissions);
        if (!missing.isEmpty()) {
            LogWriter.writeLog(context, reason + " " + missing);
        }
        return missing.isEmpty();
    }

    // asks the user for those of permissions not yet granted
    public static void requestPermissions(Activity activity, String[] permissions) {
        List<String> missing = missing(activity, permissions);
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    // true when all are granted; otherwise tells the user to grant them in the settings
    public static boolean checkPermissionsOrPrompt(Activity activity, String[] permissions) {
        if (missing(activity, permissions).isEmpty()) {
            return true;
        }
        ToastUtils.showToast(activity, "请在设置中打开所需权限");
        return false;
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return missing;
        }
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        return missing;
    }
}
