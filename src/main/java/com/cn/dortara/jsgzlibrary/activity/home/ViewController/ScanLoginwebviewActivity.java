/*
 * Hosts a scan-to-login web page in a JsBridge WebView. The page URL comes from the "appurl"
 * Intent extra, with the user's token appended as a query parameter. The page can call the
 * "Popview" bridge handler to finish every activity on the stack. JavaScript alerts appear as
 * native dialogs, and a progress bar tracks page loading. The back key steps through web history
 * first and finishes the screen only when no earlier page remains.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.publicview.Snacktopview.TopSnackbar;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

public class ScanLoginwebviewActivity extends NewBaseActivity{
    BridgeWebView webView;
    ProgressBar progressBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scanlogin;
    }

    @Override
    protected void initNavTitle(TextView tv_title) {
        tv_title.setText("扫码登录");
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressbar);
        // chromeClient is a field initializer, so it already exists here and catches progress and
        // alerts from the first load.
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //设置 缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        String ua = webView.getSettings().getUserAgentString();
        // Pages see the default user agent followed by " jsgz".
        webView.getSettings().setUserAgentString(ua + " jsgz");
        String appurl = getIntent().getStringExtra("appurl");
        // Joining with "&" requires the extra to already contain a "?" query string.
        appurl += "&token=" + UserStore.getInstance(this).getUser().getToken();
        webView.loadUrl(appurl);
        webView.registerHandler("Popview", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Closes every activity in the stack kept by ActivityStackManager, not just this
                // screen; the data and callback are ignored.
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("ansen", "是否有上一个页面:" + webView.canGoBack());
        // Back steps through the WebView's history while an earlier page exists.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {//点击返回按钮的时候判断有没有上一页
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();//结束当前页面
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown and the field is cleared.
        webView.destroy();
        webView = null;
    }

    TopSnackbar topSnackbar = null;

    //为我们的WebView添加一个WebChromeClient
    private WebChromeClient chromeClient = new WebChromeClient() {
        // Shows the alert message in a non-cancelable native dialog but confirms the JsResult at
        // once, so the page continues without waiting for the tap. Returning true suppresses the
        // WebView's default alert.
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setMessage(message).setPositiveButton("确定", null);
            b.setCancelable(false);
            b.create().show();
            result.confirm();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("ansen", "网页标题:" + title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is visible and updated while loading is below 100, and hidden once it
            // reaches 100.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

}
