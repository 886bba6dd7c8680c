package com.cn.dortara.autolayout.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

//按屏幕与设计稿(360x640dp)的比例缩放视图的固定宽高
public class AutoUtils {
    private static final float DESIGN_WIDTH_DP = 360f;
    private static final float DESIGN_HEIGHT_DP = 640f;

    //只缩放写死的尺寸,MATCH_PARENT/WRAP_CONTENT保持不变
    public static void autoSize(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        if (lp.width > 0) {
            lp.width = (int) (lp.width * dm.widthPixels / dm.density / DESIGN_WIDTH_DP);
        }
        if (lp.height > 0) {
            lp.height = (int) (lp.height * dm.heightPixels / dm.density / DESIGN_HEIGHT_DP);
        }
        view.setLayoutParams(lp);
    }
}
