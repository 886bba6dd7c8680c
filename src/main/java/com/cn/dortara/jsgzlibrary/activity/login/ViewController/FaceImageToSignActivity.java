/*
 * Runs a full-screen front-camera face check. Each camera frame goes to the FaceApi singleton,
 * whose callbacks reach a FaceLivenessListener that holds this activity. On a live result,
 * LivenessResultRunnable saves the face bitmap and calls uploadFace. A successful upload forwards
 * the incoming bizNo, openId, fileHash and fileHashEncrypted extras to RandNumberActivity. Upload
 * errors, a failed liveness result or the close button end the whole activity stack.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.autolayout.utils.AutoUtils;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.RandNumberActivity;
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

import java.io.File;
import java.util.HashMap;

/**
 * 1.人脸识别相关类
 */
public class FaceImageToSignActivity extends NewBaseActivity implements View.OnClickListener {
    /**
     * Left package-visible because FaceLivenessListener and LivenessResultRunnable read and change
     * these views directly.
     */
    CameraView cameraView;
    TextView topWarn, bottomWarn, closeButton;
    ImageView backgroundImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_onlygetface;
    }

    @Override
    protected void initNavTitle(TextView tx) {

    }

    @Override
    public void onClick(View v) {
        // Closing finishes every activity on the stack, not just this one, and unlike the failure
        // paths it sends no error through notaryCallbackListener.
        ActivityStackManager.getInstance().finishAllActivities();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FaceApi and its listener are set up before the views are looked up; frames only reach
        // FaceApi once the camera starts in onResume, after onCreate has returned.
        initFaceApi();// 初始化
        backgroundImage = findViewById(R.id.bacimg);
        cameraView = findViewById(R.id.camera);
        topWarn = findViewById(R.id.topwarn);
        bottomWarn = findViewById(R.id.bottomwarn);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        AutoUtils.autoSize(cameraView);
        cameraView.setFacing(Facing.FRONT);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);
        SizeSelector width = SizeSelectors.maxWidth(1280);
         SizeSelector  height = SizeSelectors.maxHeight(720);
        SizeSelector dimensions = SizeSelectors.and(width, height);
        // A tolerance of 0 accepts only exactly square sizes.
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0); // Matches 1:1

        SizeSelector result = SizeSelectors.or(
                SizeSelectors.and(ratio, dimensions), // Try to match both constraints
                ratio,                                // If none is found, at least try to match the aspect ratio
                SizeSelectors.biggest()               // If none is found, take the biggest
        );
        cameraView.setPictureSize(result);
        cameraView.addFrameProcessor(new FrameProcessor() {
            @WorkerThread
            @Override
            public void process(Frame frame) {
                // Any exception while handling a frame is caught and ignored, so that frame is
                // dropped without notice.
                try {
                    byte[] data = frame.getData();
                    Size frameSize = frame.getSize();
                    int cameraOrientation = CommonUtils.getCameraOrientation(FaceImageToSignActivity.this);
                    int width = frameSize.getWidth();
                    int height = frameSize.getHeight();
                    // Sizes scale with the shorter frame side relative to 720: a 1280x720 frame
                    // gives a diff distance of 15.0 and detectSize 260; a 640x480 frame gives 10.0
                    // and 173, because min*260/720 is integer division before it is stored in the
                    // float.
                    frameMinSize = Math.min(frameSize.getWidth(), frameSize.getHeight());
                    FaceApi.getInstance().setDiffDistance(Math.min(frameSize.getWidth(), frameSize.getHeight()) * 15.0 / 720.0);
                    detectSize = Math.min(frameSize.getWidth(), frameSize.getHeight()) * 260 / 720;
                    FaceApi.getInstance().setDetectFaceSize((int) Math.ceil(detectSize), (int) Math.ceil(frameMinSize));
                    FaceApi.getInstance().setFrame(data, width, height, cameraOrientation, false);
                } catch (Exception e) {

                }
            }
        });
    }
    /**
     * Written on the frame processor's worker thread and read by
     * FaceLivenessListener.onFaceDetect, which compares the third box value against frameMinSize *
     * 0.6.
     */
    float detectSize;
    float frameMinSize;
    private void initFaceApi() {
        FaceApi.getInstance().createWorkThread();
        FaceApi.getInstance().setLivenessThreshold(0.5d);
        FaceApi.getInstance().enabledLivenessDetect();
        FaceApi.getInstance().setlivenessCropHead(true);
        FaceApi.getInstance().setLivenessTimeout(18000);
        double[] area = new double[4];
        area[0] = 0f;
        area[1] = 0.15;
        area[2] = 1;
        area[3] = 0.85;
        FaceApi.getInstance().setDetectArea(area);
        // The listener keeps a reference to this activity so it can reach the hint views, the
        // camera and uploadFace.
        FaceApi.getInstance().setLivenessCallbackListener(new FaceLivenessListener(this));
    }

    //上传人脸照片
    void uploadFace(String fileurl) {
        // Called by LivenessResultRunnable once the face bitmap is saved; sends it as multipart
        // part "file" with scene SETLOCK to /app/face under BASE_URL.
        HashMap<String, String> mparams = new HashMap<>();
        mparams.put("scene", "SETLOCK");
        HashMap<String, File> mfile = new HashMap<>();
        File file = new File(fileurl);
        mfile.put("file", file);
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/face", mparams, mfile, this, new LoadingStringCallback(true, FaceImageToSignActivity.this) {
            @Override
            public void handleSuccess(String body) {
                super.handleSuccess(body);
                // The four extras this activity was started with are copied unchanged. This screen
                // then finishes, so going back does not return to it.
                Intent intent = new Intent(FaceImageToSignActivity.this, RandNumberActivity.class);
                intent.putExtra("bizNo", getIntent().getStringExtra("bizNo"));
                intent.putExtra("openId", getIntent().getStringExtra("openId"));
                intent.putExtra("fileHash", getIntent().getStringExtra("fileHash"));
                intent.putExtra("fileHashEncrypted", getIntent().getStringExtra("fileHashEncrypted"));
                startActivity(intent);
                finish();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                // Both failure paths report FACEERROR to notaryCallbackListener and then close
                // every activity; handleFailure passes the server-side message, while onError
                // passes a fixed one.
                super.handleFailure(body, errorMsg, errorCode);
                //Enter the callback behavior 失败
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR,errorMsg);
                ActivityStackManager.getInstance().finishAllActivities();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                //Enter the callback behavior 失败
                DortaraNotaryApi.getInstance().notaryCallbackListener.onError(DortaraNotaryApi.QSIGNERRORCODE.FACEERROR,"请求异常");
                ActivityStackManager.getInstance().finishAllActivities();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starting here and stopping in onPause keeps frames flowing only while the screen is
            // in the foreground; a start failure only shows a toast.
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
        // The camera is released first, then the FaceApi worker thread created in initFaceApi is
        // stopped, with any exception from that ignored.
        cameraView.destroy();
        try {
            FaceApi.getInstance().stopWorkThread();
        } catch (Exception e) {

        }
    }
}
