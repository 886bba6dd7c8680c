/*
 * Lets the user replace the account's phone number in two steps. A tap on the code link asks the
 * server to send an SMS code to the 11-character number. A tap on the next button posts the number
 * and the code to the phone-update endpoint. One shared text watcher keeps the next button enabled
 * only while both fields hold input of a plausible length. On success the stored user record gets
 * the new phone, the notary callback listener is told of success, and every activity on the
 * managed stack is finished, so the whole flow ends here.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CountDownHelper;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class MPhoneActivity extends NewBaseActivity implements View.OnClickListener {
    EditText phoneEdit;
    EditText codeEdit;
    TextView getCodeText;
    Button nextButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mphone;
    }

    @Override
    protected void initNavTitle(TextView titleText) {
        titleText.setText("修改手机");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneEdit = findViewById(R.id.phoneedit);
        codeEdit = findViewById(R.id.codeedit);
        getCodeText = findViewById(R.id.getcode);
        nextButton = findViewById(R.id.nextbtn);
        nextButton.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        // The watcher is attached only after the view lookups above, because updateButtonState
        // reads both fields and the button.
        bindTextWatcher();
    }

    private void bindTextWatcher() {
        // One watcher instance serves both fields, so an edit to either one re-evaluates the
        // combined rule; only afterTextChanged does any work.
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

        phoneEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
    }

    private void updateButtonState() {
        // The trimmed phone must be exactly 11 characters and the trimmed code at least one, so a
        // 10-character number keeps the button disabled whatever the code field holds.
        if (phoneEdit.getEditableText().toString().trim().length() == 11
                && codeEdit.getEditableText().toString().trim().length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    private void requestSmsCode() {
        // Unlike updateButtonState, this check does not trim, so a number with a trailing space
        // (12 characters) gets the toast and no request is sent.
        if (phoneEdit.getEditableText().toString().length() != 11) {
            ToastUtils.showToast(this, "请输入有效的手机号");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // submitPhone sends this same scene value along with the code the user enters.
        params.put("scene", "UPDATEPHONE");
        params.put("mobile", phoneEdit.getEditableText().toString());
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/sms/send/phone",
                params, this, new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(String response) {
                        super.handleSuccess(response);
                        // The countdown (60000 ms, ticking every 1000 ms) starts only after the
                        // server accepts the send, so a failed request leaves the code link usable
                        // at once; the last argument is the label string handed to
                        // CountDownHelper.
                        CountDownTimer timer = new CountDownHelper(MPhoneActivity.this, getCodeText, 60000, 1000, "获取验证码");
                        timer.start();
                    }

                    @Override
                    public void handleFailure(String body, String errorMsg, Integer errorCode) {
                        super.handleFailure(body, errorMsg, errorCode);
                        ToastUtils.showToast(MPhoneActivity.this, errorMsg);
                    }
                });
    }

    private void submitPhone() {
        final Map<String, Object> params = new HashMap<>();
        params.put("code", codeEdit.getEditableText().toString().trim());
        params.put("mobile", phoneEdit.getEditableText().toString().trim());
        params.put("scene", "UPDATEPHONE");
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/user/phone",
                params, this, new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(String response) {
                        super.handleSuccess(response);
                        // The phone saved locally is re-read from the field and trimmed the same
                        // way as the posted value, so the stored and submitted numbers match.
                        UserData user = UserStore.getInstance(MPhoneActivity.this).getUser();
                        user.setPhone(phoneEdit.getEditableText().toString().trim());
                        UserStore.getInstance(MPhoneActivity.this).saveUser(user);
                        // notaryCallbackListener is used without a null check, so it must be set
                        // on DortaraNotaryApi before this flow runs.
                        DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                        // Finishing the whole stack, not just this screen, ends the phone-change
                        // flow completely after success.
                        ActivityStackManager.getInstance().finishAllActivities();
                    }

                    @Override
                    public void handleFailure(String body, String errorMsg, Integer errorCode) {
                        super.handleFailure(body, errorMsg, errorCode);
                        ToastUtils.showToast(MPhoneActivity.this, errorMsg);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the code link is treated as the next button, since only
        // these two views register this listener.
        if (view.getId() == R.id.getcode) {
            requestSmsCode();
        } else {
            submitPhone();
        }

    }
}
