/*
 * Records a short front-camera video and returns its path to the caller. The type extra picks the
 * prompt: 0 (the default) shows a declaration built from the model's name and phone, while any
 * other value shows a code-reading prompt and caps recording at 5000 ms. The record button's
 * start, cancel and finish callbacks drive the camera and the redo and confirm buttons.
 * shouldOpenPreview holds the user's choice until the camera delivers the file. A confirmed file
 * goes to VideoPreviewActivity, and a result code of 2 from there is passed on to this activity's
 * caller along with the path.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.OnRecordListener;
import com.cn.dortara.jsgzlibrary.publicview.VideoRecordingButton;
import com.cn.dortara.jsgzlibrary.utils.PermissionUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;

import java.io.File;

/**
 * 拍摄声明视频
 */
public class ShotVideoActivity extends NewBaseActivity implements View.OnClickListener {
    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("拍摄证明视频");
    }

    CameraView cameraView;
    VideoRecordingButton recordButton;
    TextView warnAlertText;
    TextView showTexts;
    ImageView againButton;
    ImageView shureButton;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_shot_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cameraView = this.findViewById(R.id.camera);
        this.recordButton = this.findViewById(R.id.vrb);
        this.warnAlertText = this.findViewById(R.id.warnalert);
        this.againButton = this.findViewById(R.id.againbtn);
        this.shureButton = this.findViewById(R.id.shurebtn);
        this.showTexts = this.findViewById(R.id.showtexts);
        this.findViewById(R.id.againbtn).setOnClickListener(this);
        this.findViewById(R.id.shurebtn).setOnClickListener(this);

        // Extras are read inside a try, so a missing bundle leaves registerModel null instead of
        // throwing. The type 0 branch below dereferences it, so callers that use type 0 must pass
        // it.
        RegisterModel registerModel = null;
        try {
            Bundle bundle = getIntent().getExtras();
            registerModel = (RegisterModel) bundle.getSerializable("registerModel");
        }catch (Exception e){
        }
        if (this.getIntent().getIntExtra("type",0) == 0){
            this.showTexts.setVisibility(View.VISIBLE);
            SpannableString spannableString = new SpannableString("我叫"+ registerModel.getNametext() +"，手机号是"+ registerModel.getPhonetext()+"，手机号由我长期持有并使用。");
            // The highlight covers the phone number. The prefix is 2 characters, then comes the
            // name, then 5 more characters before the phone, hence name length + 7; 11 characters
            // are coloured. For a 3-character name that is characters 10 to 21.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")),registerModel.getNametext().length() + 7,registerModel.getNametext().length() + 7 + 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            warnAlertText.setText(spannableString);
        }else{
            this.showTexts.setVisibility(View.GONE);
            SpannableString spannableString = new SpannableString("请录制3～5秒自拍视频，录制时请用普通话匀速朗读您手机收到的验证码");
            // Offsets index the 33-character prompt. 7..11 colours the four characters naming the
            // selfie video, 17..24 the seven describing how to read, and 30..33 the closing three
            // naming the code.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")),7,11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")),17,24, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")),30,33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            warnAlertText.setText(spannableString);
            this.recordButton.setMaxMillisecond(5000);
        }

        // Front camera, video session and a 480p cap are set here, before onResume starts the
        // camera.
        this.cameraView.setFacing(Facing.FRONT);
        this.cameraView.setSessionType(SessionType.VIDEO);
        this.cameraView.setVideoQuality(VideoQuality.MAX_480P);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);
                // Only a confirmed or time-limited recording opens the preview. The flag is
                // cleared first, so a later stop that delivers another file does not open a second
                // preview. The result returns to onActivityResult, which checks only the result
                // code.
                if (shouldOpenPreview){
                    shouldOpenPreview = false;
                    Intent intent = new Intent(ShotVideoActivity.this, VideoPreviewActivity.class);
                    intent.putExtra("videopath",video.getAbsolutePath());
                    startActivityForResult(intent, 1);
                }
            }
        });
        recordButton.setOnRecordListener(new OnRecordListener() {
            Runnable showChoices;

            @Override
            public void onStart() {
                // Every recording goes to the same fixed file under the external storage root. Any
                // earlier file is deleted first so the camera writes a fresh one.
                File file = new File(Environment.getExternalStorageDirectory(), DortaraNotaryApi.rootpath);
                if (!file.exists()){
                    file.mkdirs();
                }
                File file1 = new File(file, DortaraNotaryApi.videome);
                if (file1.exists()){
                    file1.delete();
                }
                // A confirm tapped while nothing was recording does not carry over to this take.
                shouldOpenPreview = false;
                cameraView.startCapturingVideo(file1);
                // The redo and confirm buttons appear only 1500 ms after capture starts, unless it
                // ends sooner.
                warnAlertText.postDelayed(showChoices = new Runnable() {
                    @Override
                    public void run() {
                        againButton.setVisibility(View.VISIBLE);
                        shureButton.setVisibility(View.VISIBLE);
                    }
                },1500);
            }

            @Override
            public void onCancel() {
                // Cancel stops capture, leaves shouldOpenPreview as it is and hides the buttons.
                // Visibility changes are posted to the UI thread through warnAlertText.
                warnAlertText.removeCallbacks(showChoices);
                cameraView.stopCapturingVideo();
                warnAlertText.post(new Runnable() {
                    @Override
                    public void run() {
                        againButton.setVisibility(View.GONE);
                        shureButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFinish() {
                // The flag is set before stopCapturingVideo so it is already true when the camera
                // reports the file. That opens the preview without a confirm tap.
                shouldOpenPreview = true;
                warnAlertText.removeCallbacks(showChoices);
                warnAlertText.post(new Runnable() {
                    @Override
                    public void run() {
                        againButton.setVisibility(View.GONE);
                        shureButton.setVisibility(View.GONE);
                    }
                });
                cameraView.stopCapturingVideo();
            }
        });

        // Requests the same four permissions through PermissionUtils, then checks them again.
        PermissionUtils.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE});
        PermissionUtils.checkPermissionsOrPrompt(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE});
    }


    @Override
    protected void onResume() {
        super.onResume();
        this.cameraView.start();
    }

    /**
     * Pausing stops both the camera and the record button, and onResume starts only the camera
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.cameraView.stop();
        this.recordButton.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.cameraView.destroy();
    }
    /**
     * Set true by confirm and by onFinish, set false by redo and at each start, and read and
     * cleared in onVideoTaken.
     */
    boolean shouldOpenPreview = false;
    @Override
    public void onClick(View view) {
        // Each choice is stored in the flag before the record button is stopped, so it is in place
        // when the camera reports the file.
        if (view.getId() == R.id.againbtn){
            shouldOpenPreview = false;
            recordButton.stop();
        }else if (view.getId() == R.id.shurebtn){
            shouldOpenPreview = true;
            recordButton.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 is the confirm signal from VideoPreviewActivity; it is forwarded with the
        // same path and this screen closes. Any other result, such as the preview's redo, which
        // finishes without a result, leaves this screen open for another take.
        if (resultCode == 2){
            Intent intent = new Intent();
            intent.putExtra("videopath",data.getStringExtra("videopath"));
            setResult(2,intent);
            finish();
        }
    }
}
