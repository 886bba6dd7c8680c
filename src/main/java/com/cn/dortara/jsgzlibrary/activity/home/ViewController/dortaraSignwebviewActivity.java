/*
 * Hosts a web page in a JS-bridge WebView and does the native side of a scan-to-sign flow. The
 * page calls the "getCode" handler with scanned text. For type-2 codes the embedded encrypted hash
 * is decrypted with the user's stored server private key, and only when it equals the plain hash
 * is a JSON payload built with an added random hash. That payload is signed locally with the
 * user's key pair, unlocked either by fingerprint (using a stored encrypted PIN) or by a six-digit
 * keypad password, and the signature and data are posted to the getCode endpoint. On success the
 * random code is shown in a top alert, which the page can close through "closeTopAlert";
 * "gobackNative" reports success to a registered listener and finishes all activities.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import lib.auth.widget.fingerprint.FingerprintDialog;
import lib.auth.widget.keypad.PasswordKeypad;
import lib.auth.widget.keypad.PasswordKeypadListener;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.publicview.Snacktopview.TopSnackbar;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.PinEncryptor;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraKey;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.RsaUtils;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.jetbrains.annotations.NotNull;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class dortaraSignwebviewActivity extends NewBaseActivity {
    BridgeWebView webView;
    ProgressBar progressBar;
    /**
     * Holds the alert from the last successful code request so closeTopAlert can dismiss it; it
     * stays null until a request succeeds.
     */
    TopSnackbar topAlert = null;

    @Override
    protected int getLayoutId() {
        return R.layout.dortara_signwebview;
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    protected void initNavTitle(TextView centerTextView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressbar);
        // chromeClient is a field initializer, so it already exists when onCreate runs.
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置支持javascript脚本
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
        // Appends a marker to the existing agent; for example, "Mozilla/5.0 …" becomes
        // "Mozilla/5.0 … jsgz".
        webView.getSettings().setUserAgentString(ua + " " + "jsgz");

        Map<String, String> extraHeaders = new HashMap<>();
        // The token header is added only when a user is stored; otherwise the page loads with an
        // empty header map. These headers go with this first load only.
        if (UserStore.getInstance(this).getUser() != null) {
            extraHeaders.put("token", UserStore.getInstance(this).getUser().getToken());
        }
        Intent intent = this.getIntent();
        // The page address comes from the "appurl" intent extra.
        String url = intent.getStringExtra("appurl");
        webView.loadUrl(url, extraHeaders);
        webView.registerHandler("getCode", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                //begin sign
                //QR code is: KZB:msgtype:biz_no:userid:hash:encryptedhash
                if(data.startsWith("KZB")){
                    String []  datalist = data.split(":");
                    //信息类型
                    int mtype = datalist.length > 1 && datalist[1].matches("\\d{1,9}") ? Integer.parseInt(datalist[1]) : -1;
                    String fileHash=null;
                    String biz_no=null;
                    String openid=null;
                    String encryptedhash=null;
                    String decryptedhash=null;
                    // Type 2 needs six fields; "KZB:2:B1:U1:H:E" splits into exactly six. Any
                    // other type falls through both branches with no action and no reply.
                    if(mtype == 2 && datalist.length < 6){
                        ToastUtils.showToast(dortaraSignwebviewActivity.this, "二维码格式有误");
                    } else if(mtype == 2){
                        UserData us = UserStore.getInstance(dortaraSignwebviewActivity.this).getUser();
                        biz_no = datalist[2];
                        openid = datalist[3];
                        fileHash = datalist[4];
                        encryptedhash = datalist[5];
                        // Signing goes ahead only when this decryption equals the plain hash
                        // field; otherwise the key-mismatch toast is shown and the page is not
                        // answered.
                        decryptedhash = RsaUtils.decryptWithPrivateKey(encryptedhash, us.getServerprikey());
                        if(fileHash.equals(decryptedhash)){
                            //平台私钥加解密成功才去签名提交
                            HashMap<String, String> params = new HashMap<>();
                            params.put("bizNo", biz_no);
                            params.put("openId",openid);
                            params.put("fileHash",fileHash);
                            params.put("fileHashEncrypted",encryptedhash);
                            // The bridge callback is passed along so the page is answered only
                            // after the code request succeeds.
                            signAndSubmit(params, function);
                        } else {
                            ToastUtils.showToast(dortaraSignwebviewActivity.this, "密钥不匹配");
                        }
                    }
                } else {
                    ToastUtils.showToast(dortaraSignwebviewActivity.this, "二维码格式有误");
                }
            }
        });
        webView.registerHandler("gobackNative", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The listener is told of success only for the exact data "success", but all
                // activities are finished whatever the data is.
                if (data != null && data.equals("success") && DortaraNotaryApi.getInstance().notaryCallbackListener!=null) {
                    DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                }
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
        //关闭头部提示
        webView.registerHandler("closeTopAlert", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if(null != topAlert){
                    topAlert.dismiss();
                }
            }
        });
    }

    //随机生成Hash的key值信息用于生成msgdata
    private static int randomCode() {
        // nextInt(900000) yields 0..899999, and adding 100000 gives 100000..999999, so the code
        // always has six digits.
        Random r = new SecureRandom();
        return r.nextInt(900000) + 100000;
    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Confirms at once, right after showing the dialog, so the page's alert call returns
            // without waiting; the dialog's button only closes it.
            result.confirm();
            return true;
        }

        //获取网页标题
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.i("webtrace", "网页标题:" + title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar stays visible while progress is below 100 and is hidden once loading reaches
            // 100.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Signs the bytes of postData with the ID "idcard-APP_CODE", the hex-decoded public and
     * private keys and the password bytes. It makes at most two attempts (i = 0 and 1), stops at
     * the first non-empty result, and returns its hex form, or "" if both fail; callers treat ""
     * as failure. Both callers run it on a worker thread.
     */
    private String computeSignature(String postData, String passwordMD5) {
        UserData u = UserStore.getInstance(this).getUser();
        //签名失败时重试一次
        byte[] sign = null;
        for (int i = 0; i <= 1; i++) {
            DortaraKey dortaraKey = new DortaraKey();
            sign = dortaraKey.GM_S_Sign(postData.getBytes()
                    , u.getIdcard() + "-" + DortaraConfig.APP_CODE
                    , CommonUtils.hexToBytes(u.getPubkey())
                    , CommonUtils.hexToBytes(u.getPrikey())
                    , passwordMD5.getBytes());
            if (sign != null && sign.length > 0) {
                break;
            }
        }
        if (sign != null && sign.length > 0) {
            return CommonUtils.bytesToHex(sign);
        } else {
            return "";
        }
    }
    final void showPasswordKeypad(final String postData, final String msgdata, final CallBackFunction function) {
        final PasswordKeypad passwordKeypad = new PasswordKeypad();
        // The keypad collects six characters before onInputCompleted fires.
        passwordKeypad.setPasswordCount(6);
        passwordKeypad.setCallback(new PasswordKeypadListener() {
            @Override
            public void onInputCompleted(final CharSequence text) {
                // Waits one second on the main looper, then signs on a new thread so the signing
                // call does not block the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The typed password is passed as its uppercase MD5 hex; the
                                // fingerprint path passes the decrypted stored PIN in this
                                // position instead.
                                String password = CommonUtils.md5Hex(text.toString()).toUpperCase();
                                final String signvalue = computeSignature(postData, password);

                                if (signvalue.length() > 0) {
                                    dortaraSignwebviewActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            passwordKeypad.setPasswordState(true);
                                            // Runs on the UI thread because requestSignCode starts
                                            // a request that is tied to this activity.
                                            requestSignCode(signvalue, postData, msgdata, function);
                                        }
                                    });
                                } else {
                                    dortaraSignwebviewActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On a failed signature the keypad is reset with an
                                            // empty message and no request is sent.
                                            passwordKeypad.setPasswordStateWithMessage(false, "");
                                        }
                                    });
                                }

                            }
                        }).start();
                    }
                }, 1000);

            }

            @Override
            public void onPasswordCorrectly() {
                passwordKeypad.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        passwordKeypad.show(getFragmentManager(), "PasswordKeypad");
    }

    /**
     * Posts the hex signature with the exact payload that was signed. On success the six-digit
     * code (msgdata) is shown in a top alert kept in topAlert, and the page callback receives an
     * empty string. On failure only a toast appears and the page callback is not called.
     */
    final void requestSignCode(final String signvalue, String postData, final String msgdata, final CallBackFunction function) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sign", signvalue);

        params.put("data", postData);
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/getCode"
                , params, this
                , new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(@NotNull String body) {
                        super.handleSuccess(body);
                        topAlert = ToastUtils.showTopAlert(dortaraSignwebviewActivity.this, msgdata);
                        function.onCallBack("");
                    }

                    @Override
                    public void handleFailure(@NotNull String response, @org.jetbrains.annotations.Nullable String toast, @org.jetbrains.annotations.Nullable Integer code) {
                        super.handleFailure(response, toast, code);
                        ToastUtils.showToast(dortaraSignwebviewActivity.this, toast);
                    }
                });
    }

    public void signAndSubmit(HashMap<String, String> params, final CallBackFunction function) {
        // The plain six-digit code is what the user later sees in the top alert, while only its
        // uppercase MD5 goes into the payload as "hash".
        String randomStr = randomCode() + "";
        params.put("hash", CommonUtils.md5Hex(randomStr).toUpperCase());
        // The payload string is fixed here; this same string is both signed and sent as "data" in
        // requestSignCode.
        final String postData = new JSONObject(params).toString();

        final UserData u = UserStore.getInstance(this).getUser();
        // When getOpenpin is true, fingerprint is tried first and the dialog can fall back to the
        // password keypad; otherwise the keypad is shown directly.
        if (u.getOpenpin()) {
            FingerprintDialog dialog = new FingerprintDialog();
            dialog.show(getFragmentManager(), "fingerFragment");
            dialog.setCallback(new FingerprintDialog.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread cannot touch views, so the progress indicator is
                            // shown through runOnUiThread.
                            dortaraSignwebviewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress();
                                }
                            });

                            // The stored PIN is decrypted with the ID-card value and used as the
                            // signing password in place of a typed one.
                            String pinkey = PinEncryptor.decrypt(u.getIdcard(), u.getPinpassword());
                            final String signvalue = computeSignature(postData, pinkey);
                            if (signvalue.length() > 0) {
                                dortaraSignwebviewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        requestSignCode(signvalue, postData, randomStr, function);
                                    }
                                });
                            } else {
                                dortaraSignwebviewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        // If the stored PIN produces no signature, this path
                                        // reports the key as expired and does not fall back to the
                                        // keypad.
                                        ToastUtils.showToast(dortaraSignwebviewActivity.this, "当前密钥已失效");
                                    }
                                });
                            }
                        }
                    }).start();

                }

                @Override
                public void onUsePassword() {
                    showPasswordKeypad(postData, randomStr, function);
                }
            });
        } else {
            showPasswordKeypad(postData, randomStr, function);
        }
    }

    //点击返回上一页面而不是退出浏览器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("webtrace", "是否有上一个页面:" + webView.canGoBack());
        // Back first walks the page history; with no history it finishes the activity and also
        // passes the event to the base handler.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //销毁Webview
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the base teardown, and the field is cleared so the
        // destroyed view is not kept.
        webView.destroy();
        webView = null;
    }
}
