package com.cn.dortara.jsgzlibrary.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.kprogresshud.KProgressHUD;

// Base of every page of the library: sets orientation and status bar, inflates getLayoutId(),
// lets the page name itself through initNavTitle, keeps the page on the ActivityStackManager and
// offers a modal loading spinner.
public abstract class NewBaseActivity extends Activity {
    private KProgressHUD progressDialog;

    protected abstract int getLayoutId();

    // the page writes its title into the given view; the text becomes the Activity's title
    protected abstract void initNavTitle(TextView titleTv);

    // pages that may turn (camera, signing pad) override this with an empty body
    protected void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getInstance().pushActivity(this);
        setPortrait();
        if (isTransparentStatusBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(getLayoutId());
        TextView titleTv = new TextView(this);
        initNavTitle(titleTv);
        setTitle(titleTv.getText());
    }

    // closes the soft keyboard if it is open for this page
    public void hideSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void showProgress() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            ProgressBar spinner = new ProgressBar(this);
            spinner.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_small));
            progressDialog = KProgressHUD.create(this).setCancellable(false).setCustomView(spinner);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        ActivityStackManager.getInstance().popActivity(this);
        super.onDestroy();
    }
}
