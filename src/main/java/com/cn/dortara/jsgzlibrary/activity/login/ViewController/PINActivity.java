/*
 * Collects a six-digit PIN twice, derives a key pair from the ID number, app code and PIN, then
 * finishes registration or activation on the server. The next button is enabled only when both
 * fields hold six trimmed characters. A click checks that the two PINs match, shows progress,
 * calls the preset endpoint for scene types 0 and 1, and on success starts generateKeyPair on a
 * background thread. That thread posts back with runOnUiThread into submitRegistration, which
 * sends the public key and, on success, stores the keys, the token and the server keys, notifies a
 * DortaraNotaryApi listener and closes all activities. Each failure branch dismisses the progress
 * shown in onClick.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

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
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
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

public class PINActivity extends NewBaseActivity implements View.OnClickListener {
    EditText pinEdit, pinAgainEdit;
    Button nextButton;
    /**
     * Read in onCreate from the launching intent's "registerModel" extra. It supplies the ID
     * number, name, phone, sid and scene type to every request and to the saved user.
     */
    RegisterModel registerModel;

    /**
     * A single watcher is shared by both PIN fields, so an edit in either one re-evaluates the
     * button.
     */
    private void addTextWatchers() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButtonState();
            }
        };
        pinEdit.addTextChangedListener(textWatcher);
        pinAgainEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Checks only length, not equality: 123456 and 654321 still enable the button, and onClick
     * rejects the mismatch later.
     */
    private void updateNextButtonState() {
        if (pinEdit.getEditableText().toString().trim().length() == 6
                && pinAgainEdit.getEditableText().toString().trim().length() == 6) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    private void generateKeyPair() {
        // The PIN is read on the UI thread before the worker starts, so the background thread
        // never touches the EditText.
        final String pin = pinEdit.getEditableText().toString().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<byte[]> keyBytes = new ArrayList<>();
                int count = 0;
                // At most two attempts. An empty result makes count go from 0 to 1 and retries; a
                // second empty result makes it 2 and ends the loop.
                while (count <= 1) {
                    DortaraKey dortaraKey = new DortaraKey();
                    // The inputs are the ID number bytes, a label made of the ID number, "-" and
                    // DortaraConfig.APP_CODE, and the upper-case MD5 hex of the PIN as bytes, so
                    // the raw PIN is not passed to the generator.
                    keyBytes = dortaraKey.GM_S_GenKeyPair(registerModel.getIdNotext().getBytes(),
                            registerModel.getIdNotext() + "-" + DortaraConfig.APP_CODE, CommonUtils.md5Hex(pin).toUpperCase().getBytes());
                    if (keyBytes.size() > 0) {//生成好了之后，跳出循环
                        break;
                    } else {//没有生成好，再试一次
                        count++;
                    }
                }
                // An empty list after both attempts drops to the else branch, which dismisses
                // progress and reports that key generation failed.
                if (keyBytes.size() > 0) {
                    // Index 0 is treated as the public key and index 1 as the private key. Both
                    // are captured as finals for the UI-thread runnable and the request callback.
                    final byte[] publicKey = keyBytes.get(0);
                    final byte[] priKey = keyBytes.get(1);
                    // Scene 0 sends name, ID number and mobile with scene REGISTER. Scene 1 omits
                    // the name and uses ACTIVE. Any other value only shows a scene error toast,
                    // which is where the onClick path that skips the preset call ends up.
                    if (registerModel.getScenetype() == 0) {
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", registerModel.getNametext());
                        jsonObject.put("idNumber", registerModel.getIdNotext());
                        jsonObject.put("mobile", registerModel.getPhonetext());
                        final String json = jsonObject.toJSONString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("data", json);
                                map.put("sid", registerModel.getSid());
                                // Only the hex-encoded public key goes into the request. The
                                // private key is kept for submitRegistration, which stores it in
                                // the saved user.
                                map.put("publicKey", CommonUtils.bytesToHex(publicKey));
                                map.put("scene", "REGISTER");
                                submitRegistration(map, publicKey, priKey);
                            }
                        });
                    } else if (registerModel.getScenetype() == 1) {
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("idNumber", registerModel.getIdNotext());
                        jsonObject.put("mobile", registerModel.getPhonetext());
                        final String json = jsonObject.toJSONString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("data", json);
                                map.put("sid", registerModel.getSid());
                                map.put("publicKey", CommonUtils.bytesToHex(publicKey));
                                map.put("scene", "ACTIVE");
                                submitRegistration(map, publicKey, priKey);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                ToastUtils.showToast(PINActivity.this, "注册场景有误，请返回重试");
                            }
                        });
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            ToastUtils.showToast(PINActivity.this, "密钥生成失败，请返回重试");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts the finish request. A successful body must contain a data object with token,
     * encryptPrivateKey and encryptPublicKey; these are saved together with the locally generated
     * keys as hex strings.
     */
    final void submitRegistration(HashMap<String, String> map, final byte[] publicKey, final byte[] priKey) {
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/finish", map, this, new LoadingStringCallback(false, this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                JSONObject jsonObject = JSONObject.parseObject(body);
                dismissProgress();
                UserData userData = new UserData();
                userData.setPrikey(CommonUtils.bytesToHex(priKey));
                userData.setPubkey(CommonUtils.bytesToHex(publicKey));
                userData.setIdcard(registerModel.getIdNotext());
                userData.setToken(jsonObject.getJSONObject("data").getString("token"));
                userData.setServerprikey(jsonObject.getJSONObject("data").getString("encryptPrivateKey"));
                userData.setServerpubkey(jsonObject.getJSONObject("data").getString("encryptPublicKey"));
                // A non-empty bizno from DortaraNotaryApi takes priority. If it is null or empty,
                // the ID number is stored as bizno instead.
                if (DortaraNotaryApi.getInstance().bizno != null && DortaraNotaryApi.getInstance().bizno.length() > 0) {
                    userData.setBizno(DortaraNotaryApi.getInstance().bizno);
                } else {
                    userData.setBizno(registerModel.getIdNotext());
                }
                // The user is saved before the listener is notified and before the activities are
                // closed.
                UserStore.getInstance(PINActivity.this).saveUser(userData);
                // Scene 0 reports through registerCallbackListener with NORMALREGISTER. Any other
                // scene goes to activeCallbackListener; only scene 1 can reach this method.
                if (registerModel.getScenetype() == 0) {
                    DortaraNotaryApi.getInstance().registerCallbackListener.onSuccess(
                            DortaraNotaryApi.QSIGNREGISTERCODE.NORMALREGISTER,
                            registerModel.getIdNotext(),
                            registerModel.getNametext(),
                            registerModel.getPhonetext());
                } else {
                    DortaraNotaryApi.getInstance().activeCallbackListener.onSuccess(
                            registerModel.getIdNotext(),
                            registerModel.getNametext(),
                            registerModel.getPhonetext());
                }
                // Closes every activity tracked by the stack manager, including this one, which
                // ends the flow.
                ActivityStackManager.getInstance().finishAllActivities();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                dismissProgress();
                ToastUtils.showToast(PINActivity.this, errorMsg);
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
        return R.layout.activity_pin;
    }

    @Override
    protected void initNavTitle(TextView titleTv) {
        titleTv.setText("设置口令");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinEdit = findViewById(R.id.pinedit);
        pinAgainEdit = findViewById(R.id.pinagainedit);
        nextButton = findViewById(R.id.nextbtn);
        nextButton.setOnClickListener(this);
        // The raw input type requests a numeric keyboard for both PIN fields.
        pinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        pinAgainEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Assumes the extras are present and carry a RegisterModel under "registerModel"; this
        // screen has no fallback model.
        registerModel = (RegisterModel) getIntent().getExtras().getSerializable("registerModel");
        addTextWatchers();
    }

    @Override
    public void onClick(View v) {
        // Compares the trimmed values. A mismatch stops here with a toast and shows no progress.
        if (!pinEdit.getEditableText().toString().trim().equals(pinAgainEdit.getEditableText().toString().trim())) {
            ToastUtils.showToast(this, "确认口令不一致");
        } else {
            // This progress stays up through the preset call and key generation; the callback or
            // branch that ends the flow dismisses it.
            showProgress();
            if (registerModel.getScenetype() == 0 || registerModel.getScenetype() == 1) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("sid", registerModel.getSid());
                // Scene 0 maps to REGISTER and scene 1 to ACTIVE, matching the scene string that
                // generateKeyPair later sends to the finish endpoint.
                map.put("scene", registerModel.getScenetype() == 0 ? "REGISTER" : "ACTIVE");
                RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/preset", map, this, new LoadingStringCallback(false, this) {
                    @Override
                    public void handleSuccess(String body) {
                        super.handleSuccess(body);
                        // Key generation starts only after the preset request succeeds, so the
                        // server has seen the sid and scene before the finish call.
                        generateKeyPair();
                    }

                    @Override
                    public void handleFailure(String body, String errorMsg, Integer errorCode) {
                        super.handleFailure(body, errorMsg, errorCode);
                        ToastUtils.showToast(PINActivity.this, errorMsg);
                        dismissProgress();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissProgress();
                    }
                });
            } else {
                // Other scene types skip the preset call. generateKeyPair still runs the key
                // derivation and then ends at its scene error toast.
                generateKeyPair();
            }
        }
    }
}
