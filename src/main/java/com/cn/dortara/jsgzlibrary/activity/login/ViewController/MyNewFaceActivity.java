/*
 * Runs a front-camera liveness check during registration and uploads the captured face. onCreate
 * configures the FaceApi singleton with a FaceLivenessListener, then adds a frame processor that
 * pushes each preview frame into FaceApi and records the frame's shorter side in frameMinSide.
 * The listener reads frameMinSide to judge whether the face is too close. A passing check reaches
 * uploadFace through FaceSaveRunnable, and the server reply then leads to PINActivity, to
 * submitRegister, or to a dialog offering a retry or a manual document upload. The camera is
 * started in onResume and stopped in onPause, and registerModel from the intent is carried to each
 * following screen.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.autolayout.utils.AutoUtils;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.lzy.okgo.model.Response;
import com.otaliastudios.cameraview.AspectRatio;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Frame;
import com.otaliastudios.cameraview.FrameProcessor;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.SizeSelectors;
import com.otaliastudios.cameraview.WhiteBalance;
import com.dortara.face.api.FaceApi;

import java.io.File;
import java.util.HashMap;

public class MyNewFaceActivity extends NewBaseActivity {

    CameraView cameraView;

    TextView topWarnText;
    TextView bottomWarnText;

    ImageView faceImage;

    /**
     * Shorter side in pixels of the latest preview frame; written on the frame-processing worker
     * thread, read by FaceLivenessListener.onFaceDetect, and 0 until the first frame arrives.
     */
    float frameMinSide;

    /**
     * Read from the "registerModel" extra in onCreate; its sid goes with both requests, and the
     * object is passed on to PINActivity or ArtiUploadAllCersActivity.
     */
    RegisterModel registerModel;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_newface;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化人脸识别
        initFaceApi();

        faceImage = findViewById(R.id.bacimg);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a serializable "registerModel" extra, because later
        // methods dereference registerModel without checks.
        registerModel = (RegisterModel) bundle.getSerializable("registerModel");
        cameraView = findViewById(R.id.camera);
        topWarnText = findViewById(R.id.topwarn);
        bottomWarnText = findViewById(R.id.bottomwarn);
        AutoUtils.autoSize(cameraView);
        cameraView.setFacing(Facing.FRONT);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        SizeSelector width = SizeSelectors.maxWidth(1280);
        SizeSelector height = SizeSelectors.maxHeight(720);
        SizeSelector dimensions = SizeSelectors.and(width, height);
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0);
        // Picks a square size within 1280x720 if one exists, otherwise any exact square size
        // (tolerance 0), otherwise the largest size available; a square inside those bounds is at
        // most 720x720.
        SizeSelector result = SizeSelectors.or(
                SizeSelectors.and(ratio, dimensions), // Try to match both constraints
                ratio,                                // If none is found, at least try to match the aspect ratio
                SizeSelectors.biggest()               // If none is found, take the biggest
        );
        cameraView.setPictureSize(result);

        // Runs for each preview frame on a worker thread; any exception is swallowed, so that
        // frame is simply skipped.
        cameraView.addFrameProcessor(new FrameProcessor() {

            @WorkerThread
            @Override
            public void process(Frame frame) {
                try {
                    byte[] imgData;
                    imgData = frame.getData();
                    Size dsize = frame.getSize();
                    int rotation = CommonUtils.getCameraOrientation(MyNewFaceActivity.this);
                    int width = dsize.getWidth();
                    int height = dsize.getHeight();
                    frameMinSide = Math.min(dsize.getWidth(), dsize.getHeight());
                    // Scales the FaceApi tuning to the frame. For 1280x720 the shorter side is
                    // 720, which gives diffDistance 15.0 and a face size range of 260 to 720; for
                    // 640x480 it is 480, which gives 10.0 and 173 to 480.
                    FaceApi.getInstance().setDiffDistance(15.d * Math.min(dsize.getWidth(), dsize.getHeight()) / 720.d);
                    // Computed in int arithmetic before widening to float, so 480*260/720
                    // truncates 173.33 to 173 and the ceil has nothing left to round.
                    float detectFaceSize = Math.min(dsize.getWidth(), dsize.getHeight()) * 260 / 720;
                    FaceApi.getInstance().setDetectFaceSize((int) Math.ceil(detectFaceSize), (int) Math.ceil(frameMinSide));
                    //参数：图像数据、宽、高、旋转角度、是否x轴镜像
                    FaceApi.getInstance().setFrame(imgData, width, height, rotation, false);
                } catch (Exception e) {
                }

            }
        });

    }

    //人脸认证
    private void initFaceApi() {
        // Called from onCreate and again by each retry button in the failure dialog; every call
        // runs createWorkThread and registers a new FaceLivenessListener.
        FaceApi.getInstance().createWorkThread();
        //设置活体阈值
        FaceApi.getInstance().setLivenessThreshold(0.5);
        //开启活体检测
        FaceApi.getInstance().enabledLivenessDetect();
        //设置裁剪头像
        FaceApi.getInstance().setlivenessCropHead(true);

        FaceApi.getInstance().setLivenessTimeout(18000);
        // 设置人脸检测区域
        FaceApi.getInstance().setDetectArea(new double[]{0.0, 0.15, 1.0, 0.85});
        //设置活体检测结果回调
        FaceApi.getInstance().setLivenessCallbackListener(new FaceLivenessListener(this));
    }

    @Override
    protected void initNavTitle(TextView nav_title) {
        nav_title.setText("人脸识别");
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If starting fails, only a toast is shown and the activity stays open with no frames
            // arriving.
            cameraView.start();
        } catch (Exception e) {
            ToastUtils.showToast(this, "相机打开失败");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            cameraView.stop();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is destroyed first; a failure in stopWorkThread is ignored so teardown still
        // completes.
        cameraView.destroy();
        try {
            FaceApi.getInstance().stopWorkThread();
        } catch (Exception e) {

        }
    }

    //上传人脸
    void uploadFace(String path) {
        // path is the face file saved by FaceSaveRunnable; it is sent as the multipart part
        // "upFile", with the registration sid as a form field.
        HashMap<String, String> maps = new HashMap<>();
        maps.put("sid", registerModel.getSid());
        HashMap<String, File> files = new HashMap<>();
        files.put("upFile", new File(path));

        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/register/face", maps, files, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(String response) {
                super.handleSuccess(response);
                // When the qsignactive flag is set, the user continues to PIN entry with the same
                // registerModel; otherwise registration is finished directly from here.
                if (DortaraNotaryApi.getInstance().qsignactive) {
                    Intent intent = new Intent(MyNewFaceActivity.this, PINActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("registerModel", registerModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else {
                    submitRegister();
                }
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                // A rejection reported by the server offers a retry or manual review, while a
                // transport error (onError) just closes the screen.
                showLivenessDialog("人脸认证未通过", "是否上传证件照，进行人工核验");
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                finish();
            }
        });
    }


    private void submitRegister() {
        // The identity fields are sent as one JSON string under "data", next to sid and the fixed
        // scene "REGISTER".
        JSONObject jsonRe = new JSONObject();
        jsonRe.put("name", registerModel.getNametext());
        jsonRe.put("idNumber", registerModel.getIdNotext());
        jsonRe.put("mobile", registerModel.getPhonetext());
        String json = jsonRe.toJSONString();
        HashMap<String, String> maps = new HashMap<>();
        maps.put("data", json);
        maps.put("sid", registerModel.getSid());
        maps.put("scene", "REGISTER");

        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/finish", maps, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(String response) {
                super.handleSuccess(response);
                // Assumes registerCallbackListener has been set on DortaraNotaryApi. After reporting
                // NORMALREGISTER with ID number, name and phone, every activity on the stack is
                // finished.
                DortaraNotaryApi.getInstance().registerCallbackListener.onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE.NORMALREGISTER, registerModel.getIdNotext(), registerModel.getNametext(), registerModel.getPhonetext());
                ActivityStackManager.getInstance().finishAllActivities();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(MyNewFaceActivity.this, errorMsg);
                finish();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                finish();
            }
        });
    }

    private void showLivenessDialog(String title, String msg) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_face_liveness, null);
        final AlertDialog dialog = ToastUtils.showDialog(this, view, 300);
        ImageView iv_item_face_liveness = view.findViewById(R.id.iv_item_face_liveness);
        TextView tv_item_face_liveness_title = view.findViewById(R.id.tv_item_face_liveness_title);
        TextView tv_item_face_liveness_msg = view.findViewById(R.id.tv_item_face_liveness_msg);
        TextView tv_item_face_liveness_left = view.findViewById(R.id.tv_item_face_liveness_left);
        TextView tv_item_face_liveness_right = view.findViewById(R.id.tv_item_face_liveness_right);
        tv_item_face_liveness_title.setText(title);
        tv_item_face_liveness_msg.setText(msg);

        iv_item_face_liveness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The camera must be restarted because FaceSaveRunnable stopped it before the
                // upload; initFaceApi then sets up the engine again for the new attempt.
                cameraView.start();
                //初始化人脸识别
                initFaceApi();
                topWarnText.setVisibility(View.GONE);
                bottomWarnText.setText("请把脸移入框内");
            }
        });

        tv_item_face_liveness_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same retry path as tapping the image: restart the camera, re-init FaceApi and
                // reset the prompts.
                cameraView.start();
                //初始化人脸识别
                initFaceApi();
                topWarnText.setVisibility(View.GONE);
                bottomWarnText.setText("请把脸移入框内");
            }
        });

        tv_item_face_liveness_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Switches to manual review: card type "1" and picture type 3 are stored on
                // registerModel before it is handed to ArtiUploadAllCersActivity, and this screen
                // closes.
                registerModel.setCardType("1");
                registerModel.setTakepicType(3);
                Intent intent = new Intent(MyNewFaceActivity.this, ArtiUploadAllCersActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("registerModel", registerModel);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }
}
