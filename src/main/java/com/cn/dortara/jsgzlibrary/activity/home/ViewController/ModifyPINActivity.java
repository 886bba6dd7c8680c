/*
 * Changes the user's PIN by re-deriving the stored private key on a worker thread. The old and new
 * PINs are each MD5-hashed to upper-case hex and passed to GM_S_ResetKey with the public key, the
 * current private key and an identity string made of the ID card number, a hyphen and the app
 * code. A non-null result replaces the private key in the stored user and closes the screen. A
 * null result is treated as a wrong old PIN. The next button enables only while all three fields
 * hold six characters.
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

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraKey;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

public class ModifyPINActivity extends NewBaseActivity implements View.OnClickListener {
    EditText oldPinEdit, pinEdit, pinAgainEdit;
    Button nextButton;


    private void bindTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        };

        oldPinEdit.addTextChangedListener(textWatcher);
        pinEdit.addTextChangedListener(textWatcher);
        pinAgainEdit.addTextChangedListener(textWatcher);
    }

    /**
     * All three trimmed values must be exactly 6 characters; whether the new PIN and its
     * confirmation are equal is checked later, in onClick.
     */
    private void updateButtonState() {
        if (pinEdit.getEditableText().toString().trim().length() == 6
                && pinAgainEdit.getEditableText().toString().trim().length() == 6
                && oldPinEdit.getEditableText().toString().trim().length() == 6) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    protected void initNavTitle(TextView titleText) {
        titleText.setText("修改口令");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_pin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oldPinEdit = this.findViewById(R.id.oldpinedit);
        pinEdit = this.findViewById(R.id.pinedit);
        pinAgainEdit = this.findViewById(R.id.pinagainedit);
        nextButton = this.findViewById(R.id.nextbtn);
        // Only the next button is wired to this listener, so onClick needs no view-id check.
        nextButton.setOnClickListener(this);
        // 设置数字键盘
        oldPinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        pinAgainEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        bindTextWatcher();
    }

    @Override
    public void onClick(View v) {
        // This runs before any progress is shown or key work starts, so a mismatch costs only a
        // toast.
        if (!pinEdit.getEditableText().toString().trim().equals(pinAgainEdit.getEditableText().toString().trim())) {
            ToastUtils.showToast(this, "确认口令不一致");
            return;
        }
        // Progress is shown on the UI thread before the worker starts; every branch below
        // dismisses it through runOnUiThread.
        showProgress();
        hideSoftInput();
        // The user object is fetched once here, then mutated in the worker and persisted with
        // saveUser.
        final UserData user = UserStore.getInstance(this).getUser();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DortaraKey key = new DortaraKey();
                // The PINs go in as the bytes of their upper-case MD5 hex strings, the same form
                // MphoneValidPINActivity passes to GM_S_Sign, so both screens agree on how a PIN
                // is encoded.
                byte[] newPriKeyBytes = key.GM_S_ResetKey(
                        CommonUtils.hexToBytes(user.getPubkey()),
                        CommonUtils.hexToBytes(user.getPrikey()),
                        CommonUtils.md5Hex(oldPinEdit.getEditableText().toString().trim()).toUpperCase().getBytes(),
                        CommonUtils.md5Hex(pinEdit.getEditableText().toString().trim()).toUpperCase().getBytes(),
                        user.getIdcard() + "-" + DortaraConfig.APP_CODE);
                // The code treats a null result as rejection of the old PIN and shows the toast in
                // the else branch.
                if (newPriKeyBytes != null) {
                    user.setPrikey(CommonUtils.bytesToHex(newPriKeyBytes));
                    // MphoneValidPINActivity takes the fingerprint path only when getOpenpin is
                    // true and then decrypts pinpassword as the PIN. Turning the flag off and
                    // blanking the value keeps that path from using the old PIN.
                    if (user.getOpenpin()) {
                        user.setOpenpin(false);
                        user.setPinpassword("");
                        // In this branch the save runs on the worker thread; in the other branch
                        // it is posted to the UI thread together with dismissProgress.
                        UserStore.getInstance(ModifyPINActivity.this).saveUser(user);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                UserStore.getInstance(ModifyPINActivity.this).saveUser(user);
                            }
                        });

                    }
                    // Both success branches close the screen; the wrong-old-PIN branch keeps it
                    // open so the user can retry.
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            ToastUtils.showToast(ModifyPINActivity.this, "旧口令有误");
                        }
                    });
                }
            }
        }).start();
    }
}
