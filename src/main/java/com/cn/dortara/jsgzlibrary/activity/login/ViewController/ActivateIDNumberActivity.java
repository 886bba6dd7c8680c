/*
 * Lets the user activate an account by entering an ID number and choosing a card type, then
 * confirms identity with a face image. The number and type are posted to the activation endpoint.
 * The sid, mobile and name from the response go into the shared RegisterModel, and scene is kept
 * in a field. The face capture activity is then started for a result, and a returned face path is
 * uploaded with that sid and scene. The upload therefore only makes sense after activation has
 * succeeded. If the scene is "ACTIVE", the model is forwarded to PhoneShureActivity; otherwise a
 * toast says there is no user waiting for activation.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.DialogCallbacks;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 激活用户输入身份证类
 */

public class ActivateIDNumberActivity extends NewBaseActivity implements DialogCallbacks.OnItemSelectListener, View.OnClickListener
{

    TextView cardTypeText;
    EditText cardNumberInput;
    Button nextButton;

    /**
     * Filled in step by step: card type and ID number here, then sid, phone and name from the
     * activation response, then scenetype before it is handed on.
     */
    private RegisterModel registerModel = null;//自定义model类存储注册过程中的相关参数
    /**
     * Stays empty until activation succeeds. It is then sent with the face upload and compared
     * with "ACTIVE" to pick the next step.
     */
    private String scene = "";
    RelativeLayout cardTypeLayout;

    @Override
    protected void initNavTitle(TextView title)
    {
        title.setText("激活账户");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismisses any progress indicator when the activity stops, for example once the face
        // capture screen covers it.
        dismissProgress();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_activate_idnumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        cardTypeText = findViewById(R.id.cardtypetext);
        cardTypeLayout = findViewById(R.id.cardtypelay);
        cardNumberInput = findViewById(R.id.cardnumber);
        nextButton = findViewById(R.id.nextbtn);
        cardTypeLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        registerModel = new RegisterModel();
        // Defaults to "1", which matches the first picker entry (ID card), so pressing next
        // without opening the picker still sends a valid type.
        registerModel.setCardType("1");
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the trimmed text, so input made only of spaces such as "   " keeps the
                // next button disabled.
                if (cardNumberInput.getEditableText().toString().trim().length() == 0) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }
        };
        cardNumberInput.addTextChangedListener(textWatcher);
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.cardtypelay) {
            // Hides the keyboard before showing the popup so the popup is not covered by it.
            hideSoftInput();
            ArrayList<String> arrayList = new ArrayList<String>();
            // List order matters: onItemSelected maps position 0 to card type "1" and any other
            // position to "2".
            arrayList.add("身份证");
            arrayList.add("护照");
            DialogCallbacks.create().setItems(arrayList)
                    .setAnimationStyle(R.style.MyPopupWindow_anim_style)
                    .setBackgroundDrawable(new BitmapDrawable())
                    .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOnItemSelectListener(this)
                    .setOutsideTouchable(true)
                    .setBackgroundAlpha(0.7f)
                    .setContext(this)
                    .show(v);
        } else if (v.getId() == R.id.nextbtn) {
            // The number is stored in the model before the request because requestActivation reads
            // it from there, not from the field.
            registerModel.setIdNotext(cardNumberInput.getEditableText().toString().trim());
            requestActivation();
        }
    }

    @Override
    public void onItemSelected(String item, int position)
    {
        cardTypeText.setText(item);
        // Position 0 (ID card) becomes "1" and position 1 (passport) becomes "2". This is the
        // value sent as idType.
        if (position == 0) {
            registerModel.setCardType("1");
        } else {
            registerModel.setCardType("2");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with a non-empty "facepath" extra starts the upload. Any other
        // result, including a cancelled capture, does nothing.
        if (resultCode == 1) {
            String facepath = "";
            if ((facepath = data.getStringExtra("facepath")) != null && facepath.length() > 0) {
                uploadFaceImage(facepath);
            }
        }
    }

    //request account activation

    private void requestActivation()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("idNumber", registerModel.getIdNotext());
        params.put("idType", registerModel.getCardType());
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/active", params,
                this, new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(String content) {
                        super.handleSuccess(content);
                        // The response must contain a "data" object. Name is built as lastName
                        // followed by firstName with no separator.
                        JSONObject jsonObject = JSONObject.parseObject(content);
                        registerModel.setSid(jsonObject.getJSONObject("data").getString("sid"));
                        registerModel.setPhonetext(jsonObject.getJSONObject("data").getString("mobile"));
                        registerModel.setNametext(jsonObject.getJSONObject("data").getString("lastName") + jsonObject.getJSONObject("data").getString("firstName"));
                        scene = jsonObject.getJSONObject("data").getString("scene");
                        /**
                         * 跳转人脸识别
                         */
                        Intent intent = new Intent(ActivateIDNumberActivity.this, EveryDerectFaceActivity.class);
                        // Request code 1. The outcome is handled in onActivityResult, which checks
                        // the result code rather than this request code.
                        startActivityForResult(intent, 1);

                    }

                    @Override
                    public void handleFailure(String content, String msg, Integer errorCode) {
                        super.handleFailure(content, msg, errorCode);
                        // Shows the server's message. The model and scene are left unchanged.
                        ToastUtils.showToast(ActivateIDNumberActivity.this, msg);
                    }


                });
    }


    //上传人脸图片
    private void uploadFaceImage(String filepath) {
        HashMap<String, String> params = new HashMap<>();
        // The sid and scene both come from the activation response, so this request depends on
        // requestActivation having succeeded first.
        params.put("sid", registerModel.getSid());
        params.put("scene", scene);

        HashMap<String, File> files = new HashMap<>();
        files.put("file", new File(filepath));
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/register/face1", params, files,
                this, new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(String content) {
                        super.handleSuccess(content);
                            // Only scene "ACTIVE" continues. It sets scenetype 1 before the model
                            // is serialized into the bundle, so the next screen receives that
                            // value.
                            if (scene.equals("ACTIVE")) {
                                registerModel.setScenetype(1);
                                Intent intent = new Intent(ActivateIDNumberActivity.this, PhoneShureActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("registerModel", registerModel);
                                intent.putExtras(bundle);
                                startActivity(intent);

                            } else {
                                /**
                                 * 弹框提示
                                 */
                                ToastUtils.showToast(ActivateIDNumberActivity.this, "暂无待激活用户，请注册或等待人工审核完成");
                        }
                    }

                    @Override
                    public void handleFailure(String content, String msg, Integer errorCode) {
                        super.handleFailure(content, msg, errorCode);
                        ToastUtils.showToast(ActivateIDNumberActivity.this, msg);
                    }
                });
    }
}
