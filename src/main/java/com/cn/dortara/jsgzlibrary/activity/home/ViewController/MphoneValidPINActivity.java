/*
 * Guards the phone-change screen with two checks. On creation it launches a face capture activity
 * and uploads the captured image under scene "SETLOCK"; the next button is enabled only when the
 * upload succeeds. Next then checks the PIN: by fingerprint, decrypting the saved PIN, when the
 * stored user has that switched on, or else through a six-digit secure keypad. Either way the
 * check is an attempt at GM_S_Sign with the stored key pair. A successful signature opens
 * MPhoneActivity and finishes this screen. A missing face result, or a failed upload after
 * reporting a face error to the notary listener, finishes every activity on the stack.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import securekeypad.lib.view.fingerprint.FingerprintDialogFragment;
import securekeypad.lib.view.password.PasswordKeypad;
import securekeypad.lib.view.password.PasswordKeypadCallback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.EveryDerectFaceActivity;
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
import com.cn.dortara.jsgzlibrary.utils.PinEncryptor;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机校验口令界面
 */
public class MphoneValidPINActivity extends NewBaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mphone_valid_pin;
    }

    @Override
    protected void initNavTitle(TextView titleText) {
        titleText.setText("口令校验");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button nextButton = this.findViewById(R.id.nextbtn);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false); // until the face upload passes
        // Request code 1 is passed, but onActivityResult checks only resultCode, not requestCode.
        startActivityForResult(new Intent(this, EveryDerectFaceActivity.class), 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A path is read only when resultCode is 1, and the intent is then dereferenced, so the
        // face activity must return data with that code; any other result yields null.
        String facepath = resultCode == 1 ? data.getStringExtra("facepath") : null;
        // A null path and an empty path both count as no capture, and the whole activity stack is
        // closed rather than just this screen.
        if (facepath == null || facepath.length() <= 0) {
            ActivityStackManager.getInstance().finishAllActivities();
            return;
        }
        uploadFace(facepath);
    }

    private void uploadFace(String localpath) {
        Map<String, Object> params = new HashMap<>();
        params.put("scene", "SETLOCK");
        Map<String, File> files = new HashMap<>();
        files.put("file", new File(localpath));
        // The scene goes in the form parameters and the image under the part name "file".
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/face", params, files, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(String response) {
                super.handleSuccess(response);
                // The button is looked up again because onCreate keeps it only in a local
                // variable.
                findViewById(R.id.nextbtn).setEnabled(true);
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(MphoneValidPINActivity.this, errorMsg);
                // The listener receives the FACEERROR code before every activity is finished.
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR, "人脸比对不通过");
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
    }

    // 口令弹框
    private void showPasswordKeypad() {
        final PasswordKeypad keypad = new PasswordKeypad();
        // Six digits matches the length ModifyPINActivity requires for each PIN.
        keypad.setPasswordLength(6);
        keypad.setListener(new PasswordKeypadCallback() {
            @Override
            public void onInputCompleted(final CharSequence password) {
                // The Handler binds to the looper of the thread calling onInputCompleted and
                // delays the check by 1000 ms; signing then runs on a new thread, and results come
                // back through runOnUiThread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The entered PIN is hashed to upper-case MD5 hex first, the same
                                // form ModifyPINActivity passes to GM_S_ResetKey.
                                if (verifyPassword(CommonUtils.md5Hex(password.toString()).toUpperCase())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            keypad.setVerifyResult(true);
                                            startActivity(new Intent(MphoneValidPINActivity.this, MPhoneActivity.class));
                                            finish();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A wrong PIN only reports failure to the keypad;
                                            // there is no navigation and no toast.
                                            keypad.setVerifyResult(false, "");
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
                // The keypad is dismissed in this callback rather than in the success branch
                // above.
                keypad.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        keypad.show(this.getFragmentManager(), "PasswordKeypad");

    }

    /**
     * Verifies the PIN indirectly: a fixed payload is signed with the stored key pair and the
     * given PIN bytes, and any non-null, non-empty signature counts as correct; the signature
     * bytes are not used further.
     */
    private boolean verifyPassword(String signdata) {
        // 执行使用密钥签名功能，用来验证口令是否正确
        UserData user = UserStore.getInstance(this).getUser();
        DortaraKey key = new DortaraKey();
        // The identity string is built the same way as in ModifyPINActivity: ID card number,
        // hyphen, app code.
        byte[] signature = key.GM_S_Sign("test".getBytes(), user.getIdcard() + "-" + DortaraConfig.APP_CODE, CommonUtils.hexToBytes(user.getPubkey()),
                CommonUtils.hexToBytes(user.getPrikey()), signdata.getBytes());
        if (signature != null && signature.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        final UserData user = UserStore.getInstance(this).getUser();
        // getOpenpin picks fingerprint or keypad; ModifyPINActivity switches it off after a PIN
        // change.
        if (user.getOpenpin()) {
            // 指纹解锁
            FingerprintDialogFragment fingerFragment = new FingerprintDialogFragment();
            fingerFragment.show(this.getFragmentManager(), "fingerFragment");
            fingerFragment.setCallback(new FingerprintDialogFragment.Callback() {
                @Override
                public void onSuccess() {
                    // The decrypted value goes straight to verifyPassword, so it must already be
                    // in the upper-case MD5 hex form that the keypad path produces.
                    String pin = PinEncryptor.decrypt(user.getIdcard(), user.getPinpassword());
                    if (verifyPassword(pin)) {
                        startActivity(new Intent(MphoneValidPINActivity.this, MPhoneActivity.class));
                        finish();
                    } else {
                        // When the decrypted PIN no longer produces a signature, the user stays on
                        // this screen; onFallback below is the route to the keypad.
                        ToastUtils.showToast(MphoneValidPINActivity.this, "当前密钥已失效");
                    }
                }

                @Override
                public void onFallback() {
                    showPasswordKeypad();
                }
            });
        } else {
            showPasswordKeypad();
        }
    }
}
