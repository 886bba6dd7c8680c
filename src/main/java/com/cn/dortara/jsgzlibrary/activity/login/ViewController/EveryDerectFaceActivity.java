/*
 * Runs a front-camera liveness check and hands the captured face image back to the calling screen.
 * onCreate configures the face engine, binds the views, chooses a camera size and installs a frame
 * processor that feeds each preview frame to the engine on a worker thread. The engine calls back
 * with detection updates, which switch the prompt texts and image, and with a final liveness
 * result. A pass saves the bitmap and returns its path under "facepath" with result code 1. A
 * fail, the back key and the close button all return code 1 with no path, so callers tell the
 * outcomes apart by that extra.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.autolayout.utils.AutoUtils;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.utils.BitmapScaler;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ResultCallback;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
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

public class EveryDerectFaceActivity extends NewBaseActivity implements View.OnClickListener {
    ImageView backImage;
    CameraView cameraView;
    TextView topWarnText;
    TextView bottomWarnText;
    TextView closeButton;


    /**
     * Shorter side of the latest preview frame in pixels. The frame processor writes it on its
     * worker thread, and the detection callback reads it to judge how close the face is.
     */
    float frameMinSide;
    /**
     * Shorter side scaled by 260/720 and sent to the engine as the detect face size; a 1280x720
     * frame gives 260, and a 640x480 frame gives 124800 / 720 = 173.
     */
    float detectFaceSize;

    /**
     * Must run before any frame arrives. It creates the engine work thread that onDestroy stops,
     * and it registers the listener that drives the UI. The listener uses view fields assigned
     * later in onCreate, which works because frames only flow once onResume starts the camera.
     */
    private void setupFaceApi() {
        FaceApi.getInstance().createWorkThread();
        //设置活体阈值
        FaceApi.getInstance().setLivenessThreshold(0.5);
        //开启活体检测
        FaceApi.getInstance().enabledLivenessDetect();
        //设置活体检测时是否剪切人脸图
        FaceApi.getInstance().setlivenessCropHead(true);

        FaceApi.getInstance().setLivenessTimeout(18000);
        //设置检测区域
        double[] rect = {0, 0.15, 1, 0.85};
        FaceApi.getInstance().setDetectArea(rect);
        //设置前端回调结果接口
        FaceApi.getInstance().setLivenessCallbackListener(new FaceApi.LivenessCallbackListener() {
            @Override
            public void onFaceDetect(final boolean isDetected, byte[] f, int w, int h, int degree, boolean mirror, int[] face) {
                if (isDetected) {
                    // Too-close check: the third value of the face array is compared with 60% of
                    // the frame's shorter side, so on a 720-pixel side anything above 432 asks the
                    // user to move back.
                    if(face[2]>(frameMinSide*0.6)){
                        // Engine callbacks arrive off the UI thread, so every view change here is
                        // posted with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topWarnText.setVisibility(View.GONE);
                                bottomWarnText.setText("请将脸部离远一点");
                                backImage.setImageResource(R.mipmap.facex);
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topWarnText.setVisibility(View.VISIBLE);
                                bottomWarnText.setText("很好，保持脸正对屏幕");
                                backImage.setImageResource(R.mipmap.face2);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            topWarnText.setVisibility(View.GONE);
                            bottomWarnText.setText("请将脸正对屏幕");
                            backImage.setImageResource(R.mipmap.facex);
                        }
                    });
                }
            }

            // Raw-byte overload of the result callback; it is empty, and the Bitmap overload below
            // carries the outcome.
            @Override
            public void onLivenessResult(boolean isLive, byte[] f, int w, int h, int degree, boolean mirror, int[] face) {

            }

            @Override
            public void onLivenessResult(final boolean isPass, final Bitmap bitmap) {
                if (isPass) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a started camera is handled. Once it is stopped here, later
                            // pass results are ignored unless onFailure restarts it.
                            if (cameraView.isStarted()) {
                                cameraView.stop();
                                // The image is written to rootpath/Userface, and on success the
                                // same joined path is sent back to the caller.
                                BitmapScaler.saveBitmap(bitmap, DortaraNotaryApi.rootpath, DortaraNotaryApi.Userface, new ResultCallback() {

                                    @Override
                                    public void onSuccess() {
                                        Intent intent = new Intent();
                                        intent.putExtra("facepath", DortaraNotaryApi.rootpath + "/" + DortaraNotaryApi.Userface);
                                        setResult(1, intent);
                                        finish();
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Saving failed, so the camera restarts and preview frames
                                        // flow to the engine again.
                                        cameraView.start();
                                    }

                                });
                            }
                        }
                    });
                } else {
                    // A failed liveness result closes the page with code 1 and no facepath extra.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            setResult(1, intent);
                            finish();
                        }
                    });
                }
            }
        });

    }


    @Override
    protected void initNavTitle(TextView navTitle) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A camera start failure is caught and reported with a toast instead of escaping from
            // onResume.
            cameraView.start();
        } catch (Exception e) {
            ToastUtils.showToast(EveryDerectFaceActivity.this, "相机打开失败");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Errors while stopping are ignored, so pausing never throws from here.
            cameraView.stop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera, then stops the engine thread created in setupFaceApi; errors from
        // that stop are ignored.
        cameraView.destroy();
        try {
            FaceApi.getInstance().stopWorkThread();
        } catch (Exception e) {

        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_onlygetface;
    }

    @Override

    public void onClick(View view) {
        // Only the close button is registered with this listener, so a click cancels with code 1
        // and no path.
        Intent intent = new Intent();
        setResult(1, intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The engine is configured before the camera and the frame processor are set up, so it is
        // ready for the first frame.
        setupFaceApi();

        backImage = findViewById(R.id.bacimg);
        cameraView = findViewById(R.id.camera);
        topWarnText = findViewById(R.id.topwarn);
        bottomWarnText = findViewById(R.id.bottomwarn);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        AutoUtils.autoSize(cameraView);


        cameraView.setFacing(Facing.FRONT);
        cameraView.setWhiteBalance(WhiteBalance.AUTO);


        // Size choice in order: a square size no larger than 1280x720, else any exactly square
        // size (tolerance 0), else the biggest size; or() uses the first selector that yields a
        // result.
        SizeSelector width = SizeSelectors.maxWidth(1280);
        SizeSelector height = SizeSelectors.maxHeight(720);
        SizeSelector dimensions = SizeSelectors.and(width, height);
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0);
        SizeSelector result = SizeSelectors.or(SizeSelectors.and(ratio, dimensions), ratio, SizeSelectors.biggest());
        cameraView.setPictureSize(result);


        // Called on CameraView's worker thread for each preview frame. Sizes are recomputed every
        // frame, so they follow whatever preview size is in use.
        cameraView.addFrameProcessor(new FrameProcessor() {
            @WorkerThread
            @Override
            public void process(Frame frame) {
                // Any exception while handling a frame is swallowed, so that frame is skipped and
                // later frames are still processed.
                try {
                    byte[] data = frame.getData();
                    Size size = frame.getSize();
                    // Orientation is looked up again for every frame and passed to the engine with
                    // the raw data.
                    int orientation = CommonUtils.getCameraOrientation(EveryDerectFaceActivity.this);
                    int width = size.getWidth();
                    int height = size.getHeight();

                    frameMinSide=Math.min(size.getWidth(),size.getHeight());

                    // The diff distance scales with the shorter side from 15 at 720 pixels, so a
                    // 480-pixel side gives 15 * 480 / 720 = 10.0.
                    FaceApi.getInstance().setDiffDistance((15.0 * Math.min(size.getWidth(),size.getHeight())) / 720);

                    // integer division, as the detector expects whole pixels
                    detectFaceSize = Math.min(size.getWidth(),size.getHeight()) * 260 / 720;

                    //设置检测人脸尺寸
                    FaceApi.getInstance().setDetectFaceSize((int) Math.ceil(detectFaceSize), (int) Math.ceil(frameMinSide));

                    //将数据传入人脸识别
                    FaceApi.getInstance().setFrame(data, width, height, orientation, false);

                } catch (Exception e) {

                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns code 1 without a path, the same as a failed check; super.onKeyDown still
        // runs after finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(1, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
