/*
 * Shows a document in a WebView. A "title" extra sets the nav bar text, and a "path" extra is
 * loaded as a URL with JavaScript on, caching off, and zoom and wide-viewport settings that fit
 * page-wide content to the screen. A custom chrome client turns JavaScript alerts into native
 * dialogs and logs each page title.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;

public class PDFPreviewActivity extends NewBaseActivity {
    WebView webView;

    @Override
    protected void initNavTitle(TextView titleText) {
        // Both extras are read with getSerializableExtra and cast to String, so callers must
        // supply them as strings; a missing extra gives null.
        String title = (String) this.getIntent().getSerializableExtra("title");
        titleText.setText(title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdfpreview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = this.findViewById(R.id.webview);
        // chromeClient is a field initializer, so it already exists when onCreate runs.
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the page load from the network rather than from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        // With a wide viewport and overview mode, the page opens zoomed out to fit the screen
        // width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        String path = (String) this.getIntent().getSerializableExtra("path");
        webView.loadUrl(path);
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            //配置对话框
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
            localBuilder.setMessage(message).setPositiveButton("确定", null);
            localBuilder.setCancelable(false);
            localBuilder.create().show();

            // confirm is called at once rather than when the dialog button is tapped, so the
            // page's script resumes while the dialog is still showing; returning true tells
            // WebView the alert has been handled.
            result.confirm();
            return true;

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("PDFPreviewActivity", "网页标题:" + title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };
}
