/*
 * Offers a choice between manual document upload and face detection, forwarding the RegisterModel
 * received in the intent to whichever screen is chosen.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;

public class PhoneNotRealNameActivity extends NewBaseActivity implements View.OnClickListener {

    private RegisterModel registerModel = null;

    @Override
    protected void initNavTitle(TextView titleTv) {
        titleTv.setText("手机确认");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_not_real_name ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is required; it is passed unchanged to face detection and modified for manual
        // upload.
        registerModel = (RegisterModel)getIntent().getExtras().getSerializable("registerModel");
        findViewById(R.id.peoplehelpbtn).setOnClickListener(this);
        findViewById(R.id.btn_go_face_detect).setOnClickListener(this);
        findViewById(R.id.backbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Manual help forces card type "1" and takepicType 2, unlike the 1 set by
        // PeopleServiceActivity, then finishes this screen so that going back skips it.
        if(v.getId() == R.id.peoplehelpbtn){
            registerModel.setCardType("1");
            registerModel.setTakepicType(2);
            Intent intent = new Intent(this,ArtiUploadAllCersActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("registerModel",registerModel);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }else if(v.getId() == R.id.btn_go_face_detect){
            Intent intent = new Intent(this,FaceDetectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("registerModel",registerModel);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (v.getId() == R.id.backbtn){
            finish();
        }
    }
}
