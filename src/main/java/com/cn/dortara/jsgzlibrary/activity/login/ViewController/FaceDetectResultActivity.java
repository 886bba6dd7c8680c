/*
 * Result page after face verification, with two ways to go on: manual certificate upload, or
 * redoing the face step. Manual upload marks the RegisterModel with card type "1" and take-picture
 * type 2, then passes it to ArtiUploadAllCersActivity. Redo broadcasts the refresh action with
 * qType 2 so FaceDetectActivity shows its retry state.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;

public class FaceDetectResultActivity extends NewBaseActivity implements View.OnClickListener {



    private RegisterModel registerModel;

    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("人脸识别认证");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerModel = (RegisterModel) getIntent().getExtras().getSerializable("registerModel");
        findViewById(R.id.btn_activity_face_result_man).setOnClickListener(this);
        findViewById(R.id.btn_activity_face_result_re_do).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_activity_face_result_man) {
            // Both branches call finish(), so this page does not stay on the back stack after a
            // choice.
            registerModel.setCardType("1");
            registerModel.setTakepicType(2);
            Intent intent = new Intent(this, ArtiUploadAllCersActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("registerModel", registerModel);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.btn_activity_face_result_re_do) {
            Intent intent = new Intent("com.dortara.fresh.facedetect");
            intent.putExtra("qType", 2);
            sendBroadcast(intent);
            finish();
        }
    }
}
