/*
 * Sets a new PIN once the phone check has passed and binds it to a freshly generated key pair that
 * the server must accept. The user enters the same six-character PIN twice, and tapping next posts
 * a preset request. A background thread then generates a key pair and signs the user's ID number
 * with it, and the UI thread posts the result to /app/signature/check. Only when that check
 * succeeds are the hex-encoded keys saved on the stored user, the notary listener told of success
 * and every activity closed. The callbacks pass false for their own spinner, so the progress
 * opened in onClick is the one the handlers dismiss.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraKey;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class ForgetSetPINActivity extends NewBaseActivity implements View.OnClickListener{
    EditText pinEdit;
    EditText pinAgainEdit;
    Button nextButton;

    /**
     * One watcher is shared by both fields, so an edit in either one re-checks the button against
     * both.
     */
    private void addPinWatchers(){
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        };
        pinEdit.addTextChangedListener(textWatcher);
        pinAgainEdit.addTextChangedListener(textWatcher);
    }

    private void updateNextButton(){
        // Requires a trimmed length of exactly 6 in both fields; whether they match is checked
        // only on click. For example, "12345" and "123456" leave the button disabled.
        if(pinEdit.getEditableText().toString().trim().length() == 6
                && pinAgainEdit.getEditableText().toString().trim().length()==6){
            nextButton.setEnabled(true);
        }else{
            nextButton.setEnabled(false);
        }
    }

    private void startKeyGeneration(){
        // User and PIN are read here on the UI thread, before the worker starts, and captured as
        // finals for it.
        final UserData user = UserStore.getInstance(this).getUser();
        final String pin = pinEdit.getEditableText().toString().trim();
        Thread gen = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<byte[]> keyPairBytes = new ArrayList<>();
                // Makes at most two attempts (i = 0 and 1) and stops at the first non-empty
                // result. The PIN is passed as the uppercase hex MD5 of its text, and the label is
                // the ID number, a hyphen and APP_CODE. Signing uses the same label and PIN form
                // again.
                for (int i = 0; i <= 1; i++) {
                    DortaraKey key = new DortaraKey();
                    keyPairBytes = key.GM_S_GenKeyPair(user.getIdcard().getBytes(), user.getIdcard() + "-" + DortaraConfig.APP_CODE, CommonUtils.md5Hex(pin).toUpperCase().getBytes());
                    if (keyPairBytes.size() > 0) {
                        break;
                    }
                }

                if (keyPairBytes.size() > 0) {

                    // Index 0 is taken as the public key and index 1 as the private key, and
                    // checkSignature stores them in the same roles.
                    byte[] pubKeyBytes = keyPairBytes.get(0);
                    byte[] priKeyBytes = keyPairBytes.get(1);

                    // The signed payload is the JSON {"idnumber": ID number}, and this exact
                    // string is sent as data so the server checks the same bytes.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idnumber", user.getIdcard());
                    final String data = jsonObject.toJSONString();
                    byte[] signature = null;
                    // Also makes up to two attempts, and a null or zero-length signature counts as
                    // failure.
                    for (int i = 0; i <= 1; i++) {
                        DortaraKey key = new DortaraKey();
                        signature = key.GM_S_Sign(data.getBytes(), user.getIdcard() + "-" + DortaraConfig.APP_CODE, pubKeyBytes, priKeyBytes, CommonUtils.md5Hex(pin).toUpperCase().getBytes());
                        if (signature != null && signature.length > 0) {
                            break;
                        }
                    }

                    if (signature != null && signature.length > 0) {
                       final byte[] finalSignature = signature;
                       // The network call and all UI work go back to the main thread; the worker
                       // only computes.
                       ForgetSetPINActivity.this.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              HashMap<String, String> params = new HashMap<>();
                              params.put("data", data);
                              params.put("publicKey", CommonUtils.bytesToHex(pubKeyBytes));
                              params.put("signature", CommonUtils.bytesToHex(finalSignature));
                              // Key and signature travel as hex from CommonUtils.bytesToHex, the
                              // same encoding used when the keys are stored.
                              params.put("scene", "CHECK");

                              checkSignature(params, pubKeyBytes, priKeyBytes);
                          }
                      });
                    }else{
                        ForgetSetPINActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                ToastUtils.showToast(ForgetSetPINActivity.this, "签名失败");
                            }
                        });
                    }
                }else{
                    ForgetSetPINActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            ToastUtils.showToast(ForgetSetPINActivity.this, "密钥生成失败，请返回重试");
                        }
                    });
                }
            }
        });

        gen.start();
    }

    /**
     * Server acceptance of the signature is what commits the new keys, because they are written to
     * the stored user only in handleSuccess. On failure the keys are dropped, and tapping next
     * again restarts from the preset request.
     */
    final void checkSignature(HashMap<String, String> params, final byte[] pubKeyBytes, final byte[] priKeyBytes){
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/signature/check", params, ForgetSetPINActivity.this, new LoadingStringCallback(false, ForgetSetPINActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                dismissProgress();
                UserData user = UserStore.getInstance(ForgetSetPINActivity.this).getUser();
                user.setPrikey(CommonUtils.bytesToHex(priKeyBytes));
                user.setPubkey(CommonUtils.bytesToHex(pubKeyBytes));
                // Both branches save the user, report success and close all activities. The only
                // difference is that a user whose openpin is true first has it set to false and
                // pinpassword cleared.
                if(user.getOpenpin()){
                    user.setOpenpin(false);
                    user.setPinpassword("");
                    UserStore.getInstance(ForgetSetPINActivity.this).saveUser(user);
                    DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                    ActivityStackManager.getInstance().finishAllActivities();
                }else{
                    UserStore.getInstance(ForgetSetPINActivity.this).saveUser(user);
                    DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                    ActivityStackManager.getInstance().finishAllActivities();
                }
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                dismissProgress();
                ToastUtils.showToast(ForgetSetPINActivity.this, errorMsg);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissProgress();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_set_pin;
    }

    @Override
    protected void initNavTitle(TextView title) {
        title.setText("设置口令");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinEdit = findViewById(R.id.pinedit);
        pinAgainEdit = findViewById(R.id.pinagainedit);
        nextButton = findViewById(R.id.nextbtn);

        nextButton.setOnClickListener(this);


        // A numeric raw input type asks for a number keyboard without changing how the text is
        // displayed.
        pinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        pinAgainEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        addPinWatchers();
    }

    @Override
    public void onClick(View v) {
        // The trimmed values must match; for example, "123456" against "123465" shows a toast and
        // sends nothing.
        if(!pinEdit.getEditableText().toString().trim().equals(pinAgainEdit.getEditableText().toString().trim())){
            ToastUtils.showToast(this,"确认口令不一致");
            return;
        }

        // showProgress here owns the spinner: every callback on this screen passes false, so
        // LoadingStringCallback shows no dialog of its own.
        showProgress();
        HashMap<String, String> data = new HashMap<>();
        data.put("scene", "UPDATECOMMOND");


        // Posts scene UPDATECOMMOND before any key work, and key generation starts only after a
        // code-0 reply.
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/preset", data,this, new LoadingStringCallback(false, ForgetSetPINActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                startKeyGeneration();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(ForgetSetPINActivity.this,errorMsg);
                dismissProgress();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissProgress();
            }
        });
    }
}
