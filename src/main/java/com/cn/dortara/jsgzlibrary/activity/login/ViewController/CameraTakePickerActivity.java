/*
 * Full-screen camera screen that captures one JPEG, processes it according to the integer
 * "filetype" extra (default 1), saves it under a fixed file name and returns that name as the
 * "imagename" extra with result code 2. The same extra decides the layout in getLayoutId, the
 * orientation, prompt and mask in onCreate, and the scale, rotation and quality in the picture
 * callback, so these three branches must stay in step. Types 1, 2 and 5 are landscape with a
 * 270-degree rotation, and types 3 and 4 are portrait with the front camera. The CameraView
 * follows the activity lifecycle, and isCapturing blocks a second capture until the picture
 * callback arrives.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.PermissionUtils;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.SessionType;

public class CameraTakePickerActivity extends NewBaseActivity implements View.OnClickListener{
    CameraView cameraView;
    ImageView maskImage;
    ImageView closeButton;
    Button captureButton;
    TextView topText;

    /**
     * Copy of the "filetype" extra, read in onCreate; the picture callback branches on it, so it
     * must be set before any capture.
     */
    int fileType = 1;

    @Override
    protected void initNavTitle(TextView mTitleTv) {

    }

    @Override
    protected int getLayoutId() {
        // Reads the extra directly, so the layout choice does not depend on whether fileType has
        // been assigned yet; any value other than 1, 2 or 5, unknown ones included, gets the head
        // layout.
        int filetype = getIntent().getIntExtra("filetype",1);
        if (filetype == 1 || filetype == 2 || filetype == 5){
            return R.layout.activity_take_picker;
        }else {
            return R.layout.activity_take_head_picker;
        }

    }

    @Override
    protected void setPortrait() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview runs only while the activity is in the foreground; stop in onPause and
        // destroy in onDestroy release the camera again.
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        cameraView = findViewById(R.id.camera);
        maskImage = findViewById(R.id.imgmask);
        closeButton = findViewById(R.id.clostbtn);
        captureButton = findViewById(R.id.capcutbtn);
        topText = findViewById(R.id.toptext);

        findViewById(R.id.clostbtn).setOnClickListener(this);
        findViewById(R.id.capcutbtn).setOnClickListener(this);

        fileType = getIntent().getIntExtra("filetype",1);
        // Same split as getLayoutId, so the landscape layout always comes with landscape
        // orientation.
        if(fileType == 1 || fileType == 2 || fileType == 5)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //如果传入类型为1 显示身份证正面 2显示身份证反面 3显示头部
        if (fileType == 1){
            topText.setText("请将身份证正面放入框内");
            maskImage.setBackgroundResource(R.mipmap.photo_id_front_tip);
        }else if (fileType == 2){
            topText.setText("请将身份证反面放入框内");
            maskImage.setBackgroundResource(R.mipmap.photo_id_behind_tip);
        }else if(fileType == 3){
            topText.setText("请将头部放入框内，并调整好光线");
            // Only types 3 and 4 switch to the front camera; the other types leave the view's
            // facing unchanged.
            cameraView.setFacing(Facing.FRONT);
            maskImage.setBackgroundResource(R.mipmap.photo_head_tip);
        }else if(fileType == 4){
            topText.setText("请手持证件于框内，并调整好光线");
            cameraView.setFacing(Facing.FRONT);
            maskImage.setBackgroundResource(R.mipmap.photo_hand_tip);
        }else if(fileType == 5){
            topText.setText("请将护照信息页放入框内");
            maskImage.setBackgroundResource(R.mipmap.photo_head_tip);
        }
        cameraView.setSessionType(SessionType.PICTURE);
        // JPEG quality on the 0 to 100 scale, applied before the per-type recompression below.
        cameraView.setJpegQuality(72);
        cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                super.onCameraError(exception);
                // Camera errors are logged and the capture button works again; the screen stays
                // open and nothing is returned to the caller.
                Log.e("ddd",exception.toString());
                isCapturing = false;
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                super.onPictureTaken(jpeg);
                // Cleared before decoding, so the capture button works again even if the
                // processing below throws.
                isCapturing = false;
               // The JPEG is decoded to a bitmap of at most 1000 by 1000 pixels before any
               // per-type scaling.
               CameraUtils.decodeBitmap(jpeg, 1000, 1000, new CameraUtils.BitmapCallback() {
                   @Override
                   public void onBitmapReady(Bitmap bitmap) {

                       try {
                           String imagename = "";
                           if(fileType == 1){
                               // Landscape types are scaled with 300 and rotated 270 degrees, then
                               // saved compressed at quality 100; the saveBitmap call after the
                               // branches writes the rotated image too.
                               bitmap = CommonUtils.scaleBitmap(bitmap,300);
                               bitmap = CommonUtils.rotateBitmap(bitmap,270);
                               imagename = "idcardfront.jpg";
                               CommonUtils.saveCompressedBitmap(bitmap,100,imagename);
                           }else if(fileType == 2){
                               bitmap = CommonUtils.scaleBitmap(bitmap,300);
                               bitmap = CommonUtils.rotateBitmap(bitmap,270);
                               imagename = "idcardback.jpg";
                               CommonUtils.saveCompressedBitmap(bitmap,100,imagename);
                           }else if(fileType == 3){
                               imagename = "userhead.jpg";
                               // The head photo uses the smaller scale argument 180 and quality
                               // 30, which makes it the most compressed output.
                               bitmap = CommonUtils.scaleBitmap(bitmap,180);
                               CommonUtils.saveCompressedBitmap(bitmap,30,imagename);
                           }else if(fileType == 4){
                               imagename = "cardwithhead.jpg";
                               bitmap = CommonUtils.scaleBitmap(bitmap,300);
                               CommonUtils.saveCompressedBitmap(bitmap,100,imagename);
                           } else if(fileType == 5){
                               bitmap = CommonUtils.scaleBitmap(bitmap,300);
                               bitmap = CommonUtils.rotateBitmap(bitmap,270);
                               imagename = "huzhao.jpg";
                               CommonUtils.saveCompressedBitmap(bitmap,100,imagename);
                           }
                           // Each branch is followed by a second save of the same bitmap under the
                           // same name through saveBitmap.
                           CommonUtils.saveBitmap(bitmap,imagename);
                           Intent data = new Intent();
                           data.putExtra("imagename",imagename);
                           // Result code 2 rather than RESULT_OK, so the caller has to test for 2
                           // to read "imagename".
                           setResult(2,data);
                           finish();
                       } catch (Exception e) {
                           // Any failure drops the picture without a result and says so; the
                           // activity stays open and, since isCapturing is already false, the
                           // user can shoot again.
                           ToastUtils.showToast(CameraTakePickerActivity.this, "照片保存失败，请重新拍摄");
                           return;
                       }

                   }
               });
            }
        });
        // Camera and storage permissions are requested here and then checked with a prompt;
        // onClick does not check them again before capturing.
        PermissionUtils.requestPermissions(this,new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});

        PermissionUtils.checkPermissionsOrPrompt(this,new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});
    }
    /**
     * True from a capture request until onPictureTaken; it stops repeated taps from queuing
     * several captures.
     */
    boolean isCapturing;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.clostbtn){
            finish();
        }else if (view.getId() == R.id.capcutbtn) {
            if (isCapturing) return;
            isCapturing = true;
            // The picture arrives later in onPictureTaken, which clears the flag.
            cameraView.capturePicture();
        }
    }
}
