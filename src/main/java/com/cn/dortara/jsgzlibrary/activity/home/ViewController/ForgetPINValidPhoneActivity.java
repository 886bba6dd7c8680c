/*
 * Runs the identity check that must pass before a forgotten PIN can be reset. On creation it opens
 * the face-capture screen, and a returned photo path is uploaded. A successful upload sends an SMS
 * code to the stored user's phone, and a verified code opens ForgetSetPINActivity. Each step
 * starts only from the previous step's success callback, so the order is always face, then SMS,
 * then verification. A missing photo or a rejected face closes every activity through
 * ActivityStackManager, and a rejected face also reports FACEERROR to the notary callback
 * listener.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.EveryDerectFaceActivity;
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

import java.io.File;
import java.util.HashMap;

public class ForgetPINValidPhoneActivity extends NewBaseActivity implements View.OnClickListener{
    TextView phoneText;
    TextView getCodeView;
    EditText codeEdit;
    Button nextButton;

    /**
     * Sends the captured photo as the multipart part "file" with scene SETLOCK, and RequestHelper
     * adds the sign field to the same map before posting. Only a server code of 0 counts as
     * success, and it leads straight into sendSmsCode, so the user does not tap for the first
     * code.
     */
    private void uploadFaceImage(String faceimagePath){
        HashMap<String, String> data = new HashMap<>();
        data.put("scene", "SETLOCK");


        HashMap<String,File> files = new HashMap<>();
        files.put("file", new File(faceimagePath));




        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/face", data, files,this, new LoadingStringCallback(true, ForgetPINValidPhoneActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                sendSmsCode();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                // Any non-zero code ends the whole flow: the host app's listener gets FACEERROR
                // and every stacked activity is finished, so this screen offers no retry.
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(ForgetPINValidPhoneActivity.this,errorMsg);
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR,"人脸比对不通过");
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
    }

    /**
     * Requests an SMS code for scene COMMAND without sending a number from here. It is called both
     * after the face upload and from the get-code view.
     */
    private void sendSmsCode(){
        HashMap<String,String> params = new HashMap<>();
        params.put("scene","COMMAND");
        RequestHelper.postJson(DortaraConfig.BASE_URL +"/app/sms/send",params,this,new LoadingStringCallback(true,this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                // Counts down 60000 ms in 1000 ms steps on getCodeView, which is 60 ticks, with
                // the given label as the text to restore. It runs only after the server accepted
                // the send.
                CountDownHelper myCountDownTimer = new CountDownHelper(ForgetPINValidPhoneActivity.this, getCodeView, 60000, 1000, "获取验证码");
                myCountDownTimer.start();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(ForgetPINValidPhoneActivity.this,errorMsg);
            }
        });
    }

    /**
     * Posts the trimmed code under scene COMMAND, the same scene used to send it. On success this
     * screen finishes after starting ForgetSetPINActivity, so back navigation skips the
     * verification step.
     */
    private void verifySmsCode(){
        HashMap<String,String> params = new HashMap<>();
        params.put("code",codeEdit.getEditableText().toString().trim());
        params.put("scene","COMMAND");
        RequestHelper.postJson(DortaraConfig.BASE_URL +"/app/sms/verify",params,this,new LoadingStringCallback(true,this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                Intent intent = new Intent(ForgetPINValidPhoneActivity.this,ForgetSetPINActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(ForgetPINValidPhoneActivity.this,errorMsg);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_pinvalid_phone;
    }

    @Override
    protected void initNavTitle(TextView title) {
        title.setText("忘记口令");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneText = findViewById(R.id.phonetext);
        getCodeView = findViewById(R.id.getcode);
        codeEdit = findViewById(R.id.codeedit);
        nextButton = findViewById(R.id.nextbtn);


        getCodeView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        UserData user = UserStore.getInstance(this).getUser();
        // A null phone is shown as an empty string.
        phoneText.setText(user.getPhone() == null?"":user.getPhone());


        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The next button stays enabled only while the trimmed code is non-empty; for
                // example, two spaces leave it disabled.
                if(codeEdit.getEditableText().toString().trim().length()>0){
                    nextButton.setEnabled(true);
                }else{
                    nextButton.setEnabled(false);
                }
            }
        };

        codeEdit.addTextChangedListener(textWatcher);

        //拍照事件
        Intent intent = new Intent(this, EveryDerectFaceActivity.class);
        // Face capture starts at once with request code 1. onActivityResult does not check the
        // request code, so any result that reaches this activity is treated as the face result.
        this.startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1 carries the photo path in the "facepath" extra. Any other result
        // code, or an empty path, closes every activity instead of continuing.
        String path = resultCode == 1 ? data.getStringExtra("facepath") : null;
        if(path != null && path.length()>0) {
            uploadFaceImage(path);
        }else{
            ActivityStackManager.getInstance().finishAllActivities();
        }
    }

    /**
     * getcode sends another SMS code, and nextbtn verifies the one entered.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.getcode){
            sendSmsCode();
        }else if(v.getId() == R.id.nextbtn){
            verifySmsCode();
        }
    }
}
