/*
 * Identity entry form that collects a name, an ID number and a mobile number, optionally prefilled
 * and locked from intent extras, and registers them with the server before moving on to
 * PhoneShureActivity. One TextWatcher keeps the submit button enabled only while all three fields
 * look complete. onClick copies the trimmed values into the shared RegisterModel, then
 * submitRegistration checks the ID length, posts the model to "/app/register/nopic", stores the
 * returned sid and forwards the model. The link to PeopleServiceActivity passes the same model.
 * Camera, storage and audio permissions are requested on create and must be granted before a
 * submission starts.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.DialogCallbacks;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DeviceUtils;
import com.cn.dortara.jsgzlibrary.utils.PermissionUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.lzy.okgo.model.Response;

import java.util.HashMap;

public class ConfirmMsgActivity extends NewBaseActivity implements DialogCallbacks.OnItemSelectListener,View.OnClickListener {

    EditText nameEdit;
    EditText idNumberEdit;
    EditText phoneEdit;
    Button submitButton;
    TextView peopleLink;
    /**
     * Single model carried through the flow: it is filled in onCreate and onClick, read by
     * submitRegistration, and serialized into the next activity's extras.
     */
    RegisterModel registerModel = new RegisterModel();

    @Override
    protected void initNavTitle(TextView mTitleTv) {
        // The title depends on the shared qsignactive flag of the DortaraNotaryApi singleton.
        if (DortaraNotaryApi.getInstance().qsignactive == true){
            mTitleTv.setText("注册");
        }else{
            mTitleTv.setText("实名认证");
        }

    }

    @Override
    protected int getLayoutId() { return R.layout.activity_confirm_msg; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameEdit = findViewById(R.id.nametext);
        idNumberEdit = findViewById(R.id.idnumbertext);
        phoneEdit = findViewById(R.id.phoneedit);
        peopleLink = findViewById(R.id.peopleto);
        submitButton = findViewById(R.id.shurebtn);
        submitButton.setOnClickListener(this);
        peopleLink.setOnClickListener(this);

        // Card type "1" is set up front and again before opening PeopleServiceActivity; nothing in
        // this screen changes it.
        registerModel.setCardType("1");
        // Each extra is copied into both the model and its field only when non-empty, so a missing
        // extra leaves the model value unset.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("name"))){
            registerModel.setNametext(getIntent().getStringExtra("name"));
            nameEdit.setText(getIntent().getStringExtra("name"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("idnumber"))) {
            registerModel.setIdNotext(getIntent().getStringExtra("idnumber"));
            idNumberEdit.setText(getIntent().getStringExtra("idnumber"));
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("iphone"))) {
            registerModel.setPhonetext(getIntent().getStringExtra("iphone"));
            phoneEdit.setText(getIntent().getStringExtra("iphone"));
        }

        // With "lock", name and ID are always read-only, but the phone field stays editable when
        // no "iphone" extra was given, so the user can still fill it in.
        if (getIntent().getBooleanExtra("lock",false)){
            nameEdit.setEnabled(false);
            nameEdit.setTextColor(getResources().getColor(R.color.color999999));
            idNumberEdit.setEnabled(false);
            idNumberEdit.setTextColor(getResources().getColor(R.color.color999999));
            if (!TextUtils.isEmpty(getIntent().getStringExtra("iphone"))){
                phoneEdit.setEnabled(false);
                phoneEdit.setTextColor(getResources().getColor(R.color.color999999));
            }
        }

        // One watcher serves all three fields; only afterTextChanged acts, re-running the submit
        // check after each edit.
        TextWatcher textChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };

        phoneEdit.addTextChangedListener(textChange);
        nameEdit.addTextChangedListener(textChange);
        idNumberEdit.addTextChangedListener(textChange);
        // Runs once directly, because setting text from the extras happens before the watcher is
        // attached and so does not trigger it.
        updateSubmitState();
        // Requests the same four permissions that onClick later requires before it will submit.
        PermissionUtils.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO});
    }

    private void updateSubmitState(){
        boolean phoneavaible = false;
        // A number with the +86 prefix counts as complete at 14 trimmed characters (3 prefix plus
        // 11 digits), for example "+8613800000000"; only length is checked, not digits.
        if (phoneEdit.getEditableText().toString().trim().startsWith("+86") && phoneEdit.getEditableText().toString().trim().length() == 14){
            phoneavaible = true;
        }
        // A plain 11-character entry is also accepted.
        if (phoneEdit.getEditableText().toString().trim().length() == 11){
            phoneavaible = true;
        }


        // Name and ID only need to be non-empty here; the exact 18-character ID rule is enforced
        // later, in submitRegistration.
        if (idNumberEdit.getEditableText().toString().trim().length() > 0 && nameEdit.getEditableText().toString().trim().length()>0 && phoneavaible == true){
            submitButton.setEnabled(true);
        }else{
            submitButton.setEnabled(false);
        }
    }

    private void submitRegistration() {
        // An ID such as 15 characters enables the button but is rejected here with a toast, and no
        // request is sent.
        if (idNumberEdit.getEditableText().toString().trim().length() != 18){
            ToastUtils.showToast(this,"身份证号格式有误");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        // Values come from registerModel, so onClick must fill the model before calling this
        // method; the edit fields are not read again.
        params.put("name", registerModel.getNametext());
        params.put("idNumber", registerModel.getIdNotext());
        params.put("mobile", registerModel.getPhonetext());
        params.put("platform", CommonUtils.getOsVersion());
        params.put("system", CommonUtils.getDeviceModel());
        params.put("deviceId", DeviceUtils.getDeviceId(this));
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/nopic", params, ConfirmMsgActivity.this, new LoadingStringCallback(true,ConfirmMsgActivity.this) {
            @Override
            public void handleSuccess(String result) {
                super.handleSuccess(result);

                JSONObject res = JSONObject.parseObject(result);
                // Expects a "data" object holding "sid"; the sid and scene type 0 travel with the
                // model to PhoneShureActivity, while this screen stays on the back stack.
                registerModel.setSid(res.getJSONObject("data").getString("sid"));
                registerModel.setScenetype(0);
                Intent intent = new Intent(ConfirmMsgActivity.this, PhoneShureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("registerModel", registerModel);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void handleFailure(String result, String message, Integer code) {
                super.handleFailure(result, message, code);
                // Server-side failures show the server's message; onError adds nothing beyond the
                // base callback.
                ToastUtils.showToast(ConfirmMsgActivity.this,message);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    @Override
    public void onItemSelected(String item, int position) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.shurebtn){
            // Submission starts only when the permission check returns true; otherwise a toast
            // asks for camera, storage and audio access.
            if (PermissionUtils.checkPermissionsOnly(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},"缺少摄像头 读写或录音权限")){
                registerModel.setIdNotext(idNumberEdit.getEditableText().toString().trim());
                // The +86 prefix is stripped, so "+8613800000000" is stored as its 11 digits and
                // both accepted phone formats reach the server alike.
                registerModel.setPhonetext(phoneEdit.getEditableText().toString().trim().startsWith("+86")?phoneEdit.getEditableText().toString().trim().substring(3):phoneEdit.getEditableText().toString().trim());
                registerModel.setNametext(nameEdit.getEditableText().toString().trim());
                submitRegistration();
            }else{
                ToastUtils.showToast(this,"请打开摄像头、读写、录音权限");
            }
        }else if (view.getId() == R.id.peopleto){
            // The model handed to PeopleServiceActivity holds the values from the extras or the
            // last submit, not necessarily the current field text.
            registerModel.setCardType("1");
            Intent intent = new Intent(this, PeopleServiceActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("registerModel", registerModel);
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

}
