/*
 * Runs front-camera face liveness detection through FaceApi and submits the captured face for a
 * user check, together with the name and ID number passed in the intent. onCreate configures
 * FaceApi before binding the views and the camera. Each camera frame then sets size thresholds
 * from the frame's shorter side and is handed to FaceApi. FaceApi callbacks update the hint text
 * and background, and a successful liveness result stops the camera and uploads the photo as
 * Base64. Each outcome of that upload, and a failed liveness result, is reported to
 * notaryCallbackListener before all activities are finished.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.autolayout.utils.AutoUtils;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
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

import java.util.HashMap;
import java.util.Map;

public class FaceImageActivity extends NewBaseActivity implements View.OnClickListener {


    TextView topWarnText;

    TextView bottomWarnText;

    TextView closeButton;

    ImageView backgroundImage;
    CameraView cameraView;

    /**
     * Shorter side of the latest frame in pixels. It is written by the frame processor on every
     * frame and read by the detection callback for the too-close check.
     */
    float minSide;
    /**
     * Minimum face size, 260/720 of the shorter frame side, passed to FaceApi together with
     * minSide.
     */
    float faceSize;


    @Override
    protected void initNavTitle(TextView title) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_onlygetface;
    }

    /**
     * Called from onCreate, before the camera is started in onResume, so the work thread and
     * listener exist before setFrame is first called. onDestroy stops the thread again.
     */
    private void initFaceApi(){
        FaceApi.getInstance().createWorkThread();
        FaceApi.getInstance().setLivenessThreshold(0.5);
        FaceApi.getInstance().enabledLivenessDetect();
        FaceApi.getInstance().setlivenessCropHead(true);
        FaceApi.getInstance().setLivenessTimeout(18000);
        FaceApi.getInstance().setDetectArea(new double[]{0.0,0.15,1.0,0.85});
        FaceApi.getInstance().setLivenessCallbackListener(new FaceApi.LivenessCallbackListener() {
            @Override
            public void onFaceDetect(boolean haveFace, byte[] data, int width, int height, int rotation, boolean mirror, int[] result) {
                if(haveFace){
                    // Compares the third result value with 60% of minSide. For a 640x480 frame the
                    // limit is 288: above it the move-away hint and facex background appear,
                    // otherwise the top hint shows with the face2 background.
                    if(result[2]>minSide*0.6) {
                        // View changes go through runOnUiThread, so they run on the main thread
                        // whichever thread FaceApi calls back on.
                        FaceImageActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topWarnText.setVisibility(View.GONE);
                                bottomWarnText.setText("请将脸部离远一点");
                                backgroundImage.setImageResource(R.mipmap.facex);
                            }
                        });
                    }
                    else{
                        FaceImageActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topWarnText.setVisibility(View.VISIBLE);
                                bottomWarnText.setText("很好，保持脸正对屏幕");
                                backgroundImage.setImageResource(R.mipmap.face2);
                            }
                        });
                    }
                }
                else{
                    FaceImageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topWarnText.setVisibility(View.GONE);
                            bottomWarnText.setText("请将脸正对屏幕");
                            backgroundImage.setImageResource(R.mipmap.facex);
                        }
                    });
                }

            }

            // The raw-frame liveness result is ignored; only the Bitmap overload below acts.
            @Override
            public void onLivenessResult(boolean isLive, byte[] data, int width, int height, int rotation, boolean mirror, int[] result) {

            }

            @Override
            public void onLivenessResult(final boolean isLive, final Bitmap bitmap) {
                if(isLive) {
                    FaceImageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checking isStarted before stop makes the upload happen once: a later
                            // success result finds the camera already stopped and is dropped.
                            if (cameraView.isStarted()) {
                                cameraView.stop();
                                uploadFacePhoto(CommonUtils.bitmapToBase64(bitmap));
                            }
                        }
                    });
                }else {
                    FaceImageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACETIMEOUT, "人脸检测超时");
                            ActivityStackManager.getInstance().finishAllActivities();
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes name and idNumber from the intent extras, with the Base64 photo. Success calls
     * onSuccess. A transport error reports FACEERROR with a fixed message, and a business failure
     * reports it with the server message. Each case then finishes all activities.
     */
    private void uploadFacePhoto(String imgBase64){
        Map<String, String> datas=new HashMap<>();
        datas.put("name",getIntent().getStringExtra("name"));
        datas.put("idNumber",getIntent().getStringExtra("idNumber"));
        datas.put("photo",imgBase64);
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/user/check", datas, this, new LoadingStringCallback(true,this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                ActivityStackManager.getInstance().finishAllActivities();

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR, "请求异常");
                ActivityStackManager.getInstance().finishAllActivities();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR, errorMsg);
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FaceImageActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initFaceApi();
        // Views are bound after initFaceApi. The callbacks that touch them are driven by frames,
        // which only begin once cameraView.start runs in onResume.
        backgroundImage=findViewById(R.id.bacimg);
        cameraView=findViewById(R.id.camera);
        topWarnText=findViewById(R.id.topwarn);
        bottomWarnText=findViewById(R.id.bottomwarn);
        closeButton=findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        AutoUtils.autoSize(cameraView);


        cameraView.setFacing(Facing.FRONT);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        SizeSelector width = SizeSelectors.maxWidth(1280);
        SizeSelector height = SizeSelectors.maxHeight(720);
        SizeSelector dimensions = SizeSelectors.and(width, height);
        // A tolerance of 0 lets only exact 1:1 sizes pass this selector.
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0);
        SizeSelector result =SizeSelectors.or(
                SizeSelectors.and(ratio, dimensions), // Try to match both constraints
                ratio,                                // If none is found, at least try to match the aspect ratio
                SizeSelectors.biggest()               // If none is found, take the biggest
        );
        cameraView.setPictureSize(result);

        // Runs for each preview frame. Any exception is swallowed, so a bad frame is simply
        // skipped and the next one is tried.
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {

                try {
                    byte[] data = frame.getData();
                    Size size = frame.getSize();
                    int rotation = CommonUtils.getCameraOrientation(FaceImageActivity.this);
                    int width = size.getWidth();
                    int height = size.getHeight();

                    // For a 1280x720 frame, minSide is 720, the diff distance is 720*15.0/720 =
                    // 15.0 and faceSize is 720*260/720 = 260. The faceSize line uses int
                    // arithmetic, so a 480 side gives 124800/720 = 173, not 173.3.
                    minSide= Math.min(size.getWidth(),size.getHeight());
                    FaceApi.getInstance().setDiffDistance(Math.min(size.getWidth(),size.getHeight())*15.0/720.0);
                    faceSize=Math.min(size.getWidth(),size.getHeight())*260/720;
                    FaceApi.getInstance().setDetectFaceSize((int)Math.ceil(faceSize), (int)Math.ceil(minSide));

                    // Rotation comes from the device orientation helper, not from the frame
                    // itself.
                    FaceApi.getInstance().setFrame(data, width, height, rotation, false);
                }catch (Exception e){}


            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Starting here and stopping in onPause ties capture to the visible screen. A start
            // failure shows a toast instead of ending the activity.
            cameraView.start();
        } catch (Exception e) {
            ToastUtils.showToast(FaceImageActivity.this,"相机打开失败");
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
        // The camera view is released first. Then the FaceApi work thread created in initFaceApi
        // is stopped, and any error from stopping it is ignored.
        cameraView.destroy();
        try {
            FaceApi.getInstance().stopWorkThread();
        }catch (Exception e){}
    }
    @Override
    public void onClick(View view) {
        // The close button ends the whole flow without calling notaryCallbackListener.
        ActivityStackManager.getInstance().finishAllActivities();

    }
}
