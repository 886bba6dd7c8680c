/*
 * A manual verification form that collects name, ID type, ID number, phone and SMS code, then
 * applies so the user can upload documents. sendSmsCode has to succeed first because it stores the
 * server sid in registerModel, and applyForVerification refuses to post without a sid. The model
 * either comes from the intent, which also prefills name and number, or is created with card type
 * "1". A successful apply sets takepicType 1 and opens ArtiUploadAllCersActivity with the updated
 * model; this screen stays open below it.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.DialogCallbacks;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.CountDownHelper;
import com.cn.dortara.jsgzlibrary.utils.DeviceUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PeopleServiceActivity extends NewBaseActivity implements DialogCallbacks.OnItemSelectListener, View.OnClickListener {
    EditText nameEdit, idNumberEdit, phoneEdit, codeEdit;
    TextView cardTypeText, sendCodeText;
    Button nextButton;
    RegisterModel registerModel;
    ImageView logoImage;

    /**
     * Enables next only when the trimmed phone has exactly 11 characters, the name, ID number and
     * code are non-empty, and a card type is set. For example, a 10-character phone keeps the
     * button disabled even when every other field is filled.
     */
    private void updateNextButtonState() {

        if (phoneEdit.getEditableText().toString().trim().length() == 11 &&
                nameEdit.getEditableText().toString().trim().length() > 0 &&
                idNumberEdit.getEditableText().toString().trim().length() > 0&&
                codeEdit.getEditableText().toString().trim().length() > 0 &&
                registerModel.getCardType()!=null) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);

        }

    }

    @Override
    protected void initNavTitle(TextView titleTv) {
        titleTv.setText("人工核验");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_people_service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameEdit = findViewById(R.id.nameedit);
        cardTypeText = findViewById(R.id.cardtypetext);
        idNumberEdit = findViewById(R.id.idnumberedit);
        phoneEdit = findViewById(R.id.phoneedit);
        codeEdit = findViewById(R.id.codeedit);
        nextButton = findViewById(R.id.nextbtn);
        sendCodeText = findViewById(R.id.send_code);
        logoImage = findViewById(R.id.splashwzt);
        logoImage.setImageResource(R.mipmap.splashwz_blue);
        findViewById(R.id.cardtypelay).setOnClickListener(this);
        findViewById(R.id.nextbtn).setOnClickListener(this);
        findViewById(R.id.send_code).setOnClickListener(this);
        // getExtras() is assumed to be non-null; only the model inside it may be absent.
        if (getIntent().getExtras().getSerializable("registerModel") != null) {
            registerModel = (RegisterModel) getIntent().getExtras().getSerializable("registerModel");
            // Card type "1" shows the ID card label and any other number shows passport. parseInt
            // needs the stored type to be numeric.
            if (Integer.parseInt(registerModel.getCardType()) == 1) {
                cardTypeText.setText("身份证");
            } else {
                cardTypeText.setText("护照");
            }
            nameEdit.setText(registerModel.getNametext() == null ? "" : registerModel.getNametext());
            idNumberEdit.setText(registerModel.getIdNotext() == null ? "" : registerModel.getIdNotext());
        } else {
            // A fresh model defaults to card type "1", so the card type condition in
            // updateNextButtonState is already met.
            registerModel = new RegisterModel();
            registerModel.setCardType("1");
            cardTypeText.setText("身份证");
        }
        //动态检测文本框变化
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
        // Card type changes arrive through onItemSelected, which does not re-run the check, so the
        // button state only updates on the next text edit.
        nameEdit.addTextChangedListener(textWatcher);
        idNumberEdit.addTextChangedListener(textWatcher);
        phoneEdit.addTextChangedListener(textWatcher);
        codeEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cardtypelay) {
            // The keyboard is hidden first so the popup's drop-down position is not covered.
            hideSoftInput();
            ArrayList<String> items = new ArrayList<String>();
            items.add("身份证");
            items.add("护照");
            // The popup is anchored below the tapped row and reports the choice back through
            // onItemSelected.
            DialogCallbacks.create().setItems(items)
                    .setAnimationStyle(R.style.MyPopupWindow_anim_style)
                    .setBackgroundDrawable(new BitmapDrawable())
                    .setSize(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
                    .setOnItemSelectListener(this)
                    .setFocusable(true)
                    .setBackgroundAlpha(0.7f)
                    .setContext(this)
                    .showAsDropDown(v);
        } else if (v.getId() == R.id.nextbtn) {
            // Copies the fields into the model just before applying, so the request and the model
            // passed to the next screen carry the same values.
            registerModel.setPhonetext(phoneEdit.getEditableText().toString().trim());
            registerModel.setNametext(nameEdit.getEditableText().toString().trim());
            registerModel.setIdNotext(idNumberEdit.getEditableText().toString().trim());
            // The button always sends force as the string "false".
            applyForVerification("false");
        } else if (v.getId() == R.id.send_code) {
            sendSmsCode();
        }
    }

    @Override
    public void onItemSelected(String item, int position) {
        cardTypeText.setText(item);
        // Position 0, the first item, maps to "1" and every other position to "2", following the
        // order of the items list built in onClick.
        if (position == 0) {
            registerModel.setCardType("1");
        } else {
            registerModel.setCardType("2");
        }
    }

    public void applyForVerification(String force) {
        // A null sid means no code was sent on this screen and the intent model carried none, so
        // no request is made.
        if (registerModel.getSid() == null) {
            ToastUtils.showToast(PeopleServiceActivity.this, "请先获取验证码");
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sid", registerModel.getSid());
            // The SMS code is read directly from its field and is not stored in the model.
            map.put("code", codeEdit.getEditableText().toString().trim());
            map.put("idType", registerModel.getCardType());
            map.put("name", registerModel.getNametext());
            map.put("idNumber", registerModel.getIdNotext());
            map.put("mobile", registerModel.getPhonetext());
            // Device id, model and OS version are sent with each apply request.
            map.put("deviceId", DeviceUtils.getDeviceId(this));
            map.put("system", CommonUtils.getDeviceModel());
            map.put("platform", CommonUtils.getOsVersion());
            map.put("force", force);
            RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/apply1", map, this, new LoadingStringCallback(true, this) {

                @Override
                public void handleSuccess(String body) {
                    super.handleSuccess(body);
                    registerModel.setTakepicType(1);
                    Intent intent;
                    intent = new Intent(PeopleServiceActivity.this, ArtiUploadAllCersActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("registerModel", registerModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void handleFailure(String body, String errorMsg, Integer errorCode) {
                    super.handleFailure(body, errorMsg, errorCode);
                    // Failures with error code 3002 show no toast here; any other code shows the
                    // server's message.
                    if (errorCode != 3002) {
                        ToastUtils.showToast(PeopleServiceActivity.this, errorMsg);
                    }
                }

            });
        }
    }

    public void sendSmsCode() {
        // Checks only that the phone is non-empty; the 11-character rule applies only to the next
        // button.
        if (phoneEdit.getEditableText().toString().trim().length() == 0) {
            ToastUtils.showToast(PeopleServiceActivity.this, "请输入手机号");
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mobile", phoneEdit.getEditableText().toString().trim());
            RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/sms/send1", map, this, new LoadingStringCallback(true, this) {

                @Override
                public void handleSuccess(String body) {
                    super.handleSuccess(body);
                    JSONObject jsonObject = JSONObject.parseObject(body);
                    // The sid returned by the server replaces any earlier one, so a resend makes
                    // the latest code's sid the one used in the apply request.
                    registerModel.setSid(jsonObject.getJSONObject("data").getString("sid"));
                    // Counts down 60000 ms in 1000 ms ticks, which is 60 one-second steps shown on
                    // the send label, then restores the given label text.
                    CountDownHelper smsCountDownTimer = new CountDownHelper(PeopleServiceActivity.this, sendCodeText, 60000L, 1000L, "获取验证码");
                    smsCountDownTimer.start();
                }

                @Override
                public void handleFailure(String body, String errorMsg, Integer errorCode) {
                    super.handleFailure(body, errorMsg, errorCode);
                    ToastUtils.showToast(PeopleServiceActivity.this, errorMsg);
                }

            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
