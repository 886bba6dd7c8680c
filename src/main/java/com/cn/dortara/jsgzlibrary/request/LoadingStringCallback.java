/*
 * Turns OkGo's string callback into two hooks, handleSuccess and handleFailure, chosen by the
 * integer "code" field of the JSON reply. An optional non-cancellable spinner can run around the
 * request. It is built in the constructor only when showProgress is true, shown in onStart and
 * dismissed in onSuccess, onError and onFinish. The isShowing checks make those repeated dismiss
 * calls harmless.
 */
package com.cn.dortara.jsgzlibrary.request;

import android.content.Context;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.cn.dortara.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

//带有加载等待动画的请求回调类
public abstract class LoadingStringCallback extends StringCallback implements CallbackMarker {
    private KProgressHUD progressDialog;
    private boolean showProgress;

    public LoadingStringCallback(boolean showProgress,Context context) {
        this.showProgress = showProgress;
        if(showProgress && progressDialog == null){
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_small));
            // setCancellable(false) stops the user from dismissing the spinner while the request
            // runs.
            progressDialog = KProgressHUD.create(context).setCancellable(false).setCustomView(spinner);
        }
    }

    @Override
    public void onStart(Request<String, ? extends Request> request) {
        super.onStart(request);
        // Failures while showing the spinner are ignored, so the request itself still goes ahead.
        try {
            if (showProgress) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }catch (Exception e){}
    }

    @Override
    public void onSuccess(Response<String> response) {
        try {
            if (showProgress) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }catch (Exception e){}
        String body = response.body();
        JSONObject jsonObject = JSONObject.parseObject(body);
        // Code 0 is the only success. Every other code, including 2006 and 2401, reaches
        // handleFailure with the reply's msg and code, since all three failure branches make the
        // same call.
        if (jsonObject.getInteger("code") == 0) {
            handleSuccess(body);
        } else if (jsonObject.getInteger("code") == 2006) {
            handleFailure(body, jsonObject.getString("msg"), jsonObject.getInteger("code"));
        }else if(jsonObject.getInteger("code") == 2401){
            handleFailure(body, jsonObject.getString("msg"), jsonObject.getInteger("code"));
        }else {
            handleFailure(body, jsonObject.getString("msg"), jsonObject.getInteger("code"));
        }
    }

    @Override
    public void onError(Response<String> response) {
        super.onError(response);
        if (showProgress){
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        // Transport errors never reach handleFailure; they show a timeout toast on the top
        // activity. Subclasses that need cleanup override onError, as ForgetSetPINActivity does.
        ToastUtils.showToast(ActivityStackManager.getInstance().peekActivity(),"网络连接超时");
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (showProgress){
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only what it needs, and the
     * subclasses here call super first.
     */
    public void handleSuccess(String body) {

    }

    public void handleFailure(String body, String errorMsg, Integer errorCode) {
    }
}
