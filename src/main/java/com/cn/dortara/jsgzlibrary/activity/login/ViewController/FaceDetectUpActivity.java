/*
 * Uploads the face video recorded for a registration session, then either sends the user on to PIN
 * setup or completes the registration. onCreate reads the RegisterModel from the intent extras and
 * calls uploadFaceVideo straight away, so the screen takes no input of its own. On upload success,
 * the global qsignactive flag chooses between PINActivity and finishRegister. On upload failure,
 * handleUploadResult picks the next screen from the error code. The registerModel field is
 * shared by every step and is passed on to the next screens.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FaceDetectUpActivity extends NewBaseActivity {


    // 用户信息实体类
    private RegisterModel registerModel = null;

    @Override
    protected void initNavTitle(TextView title) {
        title.setText("人脸识别认证");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect_up;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent has no extras or no registerModel entry, the exception from here or from
        // uploadFaceVideo is caught and printed, and no upload is sent.
        try {
            Bundle extras = getIntent().getExtras();
            registerModel = (RegisterModel) extras.getSerializable("registerModel");
            uploadFaceVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The session id goes as a form field. The video is attached under videoFile only when a path
     * is set; otherwise the multipart request carries the sid alone.
     */
    private void uploadFaceVideo() {
        Map<String, String> params = new HashMap<>();
        params.put("sid", registerModel.getSid());
        Map<String, File> files = new HashMap<>();
        if (registerModel.getVideoZhenpath() != null)
            files.put("videoFile", new File(registerModel.getVideoZhenpath()));
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/register/face/video", params, files, this, new LoadingStringCallback(false, this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                // When qsignactive is set, registration continues on the PIN screen with the same
                // model and this screen closes; otherwise registration is finished from here.
                if (DortaraNotaryApi.getInstance().qsignactive){
                    Intent i = new Intent(FaceDetectUpActivity.this, PINActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("registerModel",registerModel);
                    i.putExtras(bundle);
                    startActivity(i);
                    finish();
                }else
                    finishRegister();

            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                handleUploadResult(body,errorMsg,errorCode);
            }
        });
    }

    /**
     * Code 3008 opens FaceDetectResultActivity with the model. Any other code opens
     * WarnTinActivity with isok false, face_up 3 and the server message. Either way this screen
     * finishes, so it leaves the back stack.
     */
    private void handleUploadResult(String body, String errorMsg, Integer errorCode) {
        if (errorCode == 3008) {
            Intent i=new Intent(FaceDetectUpActivity.this, FaceDetectResultActivity.class);
            Bundle bundle=new Bundle();
            bundle.putSerializable("registerModel",registerModel);
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            Intent i=new Intent(FaceDetectUpActivity.this, WarnTinActivity.class);
            i.putExtra("isok",false);
            i.putExtra("face_up",3);
            i.putExtra("msg",errorMsg);
            startActivity(i);
            finish();
        }
    }

    /**
     * The three user fields are serialized into one JSON string such as
     * {"name":"…","idNumber":"…","mobile":"…"} and sent under the data key, beside sid and the
     * fixed scene REGISTER.
     */
    private void finishRegister(){
        JSONObject d=new JSONObject();
        d.put("name",registerModel.getNametext());
        d.put("idNumber",registerModel.getIdNotext());
        d.put("mobile",registerModel.getPhonetext());
        String data=d.toJSONString();
        Map<String,String> params=new HashMap<>();
        params.put("data",data);
        params.put("sid",registerModel.getSid());
        params.put("scene", "REGISTER");
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/finish", params, this, new LoadingStringCallback(true,this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                // Reports a normal registration to the host with the ID number, name and phone
                // from the model, then calls finishAllActivities to leave the flow.
                DortaraNotaryApi.getInstance().registerCallbackListener.onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE.NORMALREGISTER,registerModel.getIdNotext(),registerModel.getNametext(),registerModel.getPhonetext());
                ActivityStackManager.getInstance().finishAllActivities();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A transport error only closes this screen; the register listener is not called
                // here.
                FaceDetectUpActivity.this.finish();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                // A business failure shows the server message before closing this screen.
                ToastUtils.showToast(FaceDetectUpActivity.this,errorMsg);
                FaceDetectUpActivity.this.finish();
            }
        });
    }



}
