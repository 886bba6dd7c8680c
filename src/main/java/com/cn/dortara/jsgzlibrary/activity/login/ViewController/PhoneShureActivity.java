/*
 * Confirms the user's phone during registration or activation with an SMS code. onCreate reads the
 * RegisterModel extra, shows its phone, sends a code at once, and sets up the agreement links and
 * the code watcher. After that, the get-code view resends a code and the next button verifies it.
 * Both requests post the model's sid and a scene derived from its scene type. A verified code
 * leads to MyNewFaceActivity for scene type 0 or to PINActivity otherwise, and the same model is
 * passed on.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.PDFPreviewActivity;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CountDownHelper;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机确认页
 */
public class PhoneShureActivity extends NewBaseActivity implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_shure;
    }

    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("服务协议与隐私确认");
    }

    /**
     * Set once in onCreate from the intent extras. Both requests and the forward navigation read
     * it, and all of them assume it is non-null.
     */
    RegisterModel registerModel;

    TextView warnText;
    TextView phoneText;
    EditText codeEdit;
    TextView getCodeText;
    Button nextButton;
    /**
     * Closes any progress dialog once another activity hides this one, including the dialog opened
     * just before the face step is launched.
     */
    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.warnText = this.findViewById(R.id.warntext);
        this.phoneText = this.findViewById(R.id.phonetext);
        this.codeEdit = this.findViewById(R.id.codeedit);
        this.getCodeText = this.findViewById(R.id.getcode);
        this.nextButton = this.findViewById(R.id.nextbtn);
        this.findViewById(R.id.getcode).setOnClickListener(this);
        this.findViewById(R.id.nextbtn).setOnClickListener(this);

        // Precondition: the caller must pass a bundle that holds a serializable RegisterModel
        // under "registerModel". Without it these lines throw before any view is filled.
        Bundle bundle = getIntent().getExtras();
        registerModel = (RegisterModel) bundle.getSerializable("registerModel");
        this.phoneText.setText(registerModel.getPhonetext());
        // A code is requested as soon as the page opens, so the countdown starts without a tap;
        // the get-code view is only for resending.
        this.sendSmsCode();
        this.initAgreementText();
    }

    public void initAgreementText(){
        SpannableString span = new SpannableString("详细的内容您请阅读《用户服务协议》和《隐私条款》");
        // Each clickable span opens PDFPreviewActivity with a path and a title in its extras. It
        // draws in a fixed blue with no underline, so the link shows as coloured text.
        ClickableSpan clickableSpan = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent1 = new Intent(PhoneShureActivity.this, PDFPreviewActivity.class);
                Bundle bundle1  = new Bundle();
                bundle1.putSerializable("path","https://docs.signing.example/pdfh5/user-agreement.pdf");
                bundle1.putSerializable("title","用户服务协议");
                intent1.putExtras(bundle1);
                startActivity(intent1);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#32a5fe"));
                ds.setUnderlineText(false);
            }
        };
        // Offsets index the 24-character string above. 9 to 17 covers the first bracketed title
        // (characters 9..16) and 18 to 24 covers the second (18..23), so the joining character at
        // 17 stays unlinked.
        span.setSpan(clickableSpan,9,17,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan(){
            @Override
            public void onClick(View widget) {
                Intent intent1 = new Intent(PhoneShureActivity.this, PDFPreviewActivity.class);
                Bundle bundle1  = new Bundle();
                bundle1.putSerializable("path","https://docs.signing.example/pdfh5/user-agreement.pdf");
                bundle1.putSerializable("title","隐私条款");
                intent1.putExtras(bundle1);
                startActivity(intent1);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#32a5fe"));
                ds.setUnderlineText(false);
            }
        };
        span.setSpan(clickableSpan1,18,24,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        warnText.setText(span);
        //实现超链接
        warnText.setMovementMethod(LinkMovementMethod.getInstance());

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled only once the trimmed code has at least four characters. For
                // example, " 12 3" trims to "12 3" (length 4) and enables it, while "123" keeps it
                // disabled. Before the first edit, the button's state comes from the layout.
                String code = codeEdit.getEditableText().toString().trim();
                if (code.length() >= 4){
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setEnabled(false);
                }
            }
        };
        this.codeEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.getcode){
            //点击发送
            this.sendSmsCode();
        }else if (view.getId() == R.id.nextbtn){
            //信息提交
            this.verifySmsCode();
        }
    }

    /**
     * Posts sid and scene to the send endpoint through a loading callback. On success it starts a
     * CountDownHelper on the get-code view with 60000 ms in total and 1000 ms steps. On failure it
     * shows the returned message as a toast after the base handling.
     */
    private void sendSmsCode(){
        final Map<String, Object> params = new HashMap<>();
        params.put("sid", this.registerModel.getSid());
        // Scene type 0 maps to REGISTER and any other value maps to ACTIVE. verifySmsCode repeats
        // the same mapping, so change both together or send and verify will carry different
        // scenes.
        params.put("scene", this.registerModel.getScenetype() == 0 ? "REGISTER":"ACTIVE");
        String url = DortaraConfig.BASE_URL + "/app/register/sms/send";
        RequestHelper.postJson(url, params, PhoneShureActivity.this, new LoadingStringCallback(true, PhoneShureActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                new CountDownHelper(PhoneShureActivity.this, getCodeText, 60000L, 1000L, "获取验证码").start();
            }
            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
               ToastUtils.showToast(PhoneShureActivity.this,errorMsg);
            }
        });

    }


    /**
     * Sends the trimmed code with the same sid and scene. It runs only from the next button, which
     * the watcher keeps disabled below four characters.
     */
    private void verifySmsCode(){
        final Map<String, Object> params = new HashMap<>();
        params.put("sid", this.registerModel.getSid());
        params.put("scene", this.registerModel.getScenetype() == 0 ? "REGISTER":"ACTIVE");
        params.put("code",this.codeEdit.getEditableText().toString().trim());
        String url = DortaraConfig.BASE_URL + "/app/register/sms/verify";
        RequestHelper.postJson(url, params, PhoneShureActivity.this, new LoadingStringCallback(true, PhoneShureActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                // Scene type 0 shows progress before opening the face step, and onStop dismisses
                // it once that activity covers this one. Other scene types go straight to
                // PINActivity with no progress shown.
                if (registerModel.getScenetype() == 0){
                    showProgress();
                    Intent intent = new Intent(PhoneShureActivity.this, MyNewFaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("registerModel",registerModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(PhoneShureActivity.this, PINActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("registerModel",registerModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(PhoneShureActivity.this,errorMsg);
            }
        });

    }
}
