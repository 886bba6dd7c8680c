/*
 * Captures a handwritten signature, turns it into an image file and uploads it as a multipart
 * request, closing the screen once the server accepts it. The pad's listener keeps the confirm
 * button in step with the drawing: it is enabled when the pad reports a signature and disabled
 * when the pad is cleared. On confirm the bitmap is scaled, cropped, saved to a fixed path and
 * then posted. A progress indicator stays up until either an upload callback or a local exception
 * dismisses it.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.signpen.DrawPenView3;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.BitmapScaler;
import com.cn.dortara.jsgzlibrary.utils.BitmapUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.lzy.okgo.model.Response;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SignHandActivity extends NewBaseActivity implements View.OnClickListener {
    DrawPenView3 signaturePad;
    Button confirmButton;


    /**
     * Empty override, so this screen does nothing in the orientation hook.
     */
    @Override
    protected void setPortrait() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_hand;
    }

    @Override
    protected void initNavTitle(TextView centerTextView) {
        centerTextView.setText("手绘签名");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        signaturePad = findViewById(R.id.signature_pad);
        confirmButton = findViewById(R.id.btn_activity_sign_hand_use);
        findViewById(R.id.btn_activity_sign_hand_resign).setOnClickListener(this);
        findViewById(R.id.btn_activity_sign_hand_use).setOnClickListener(this);
        // Must run after signaturePad and confirmButton are looked up above, because the listener
        // calls into both.
        bindSignListener();
    }

    private void bindSignListener() {
        //签名控件的绑定
        signaturePad.setOnSignedListener(new DrawPenView3.SignedListener() {
            @Override
            public void onSigned() {
                confirmButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                confirmButton.setEnabled(false);
            }

            @Override
            public void onStartSigning() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_activity_sign_hand_resign) {
            // Clears only while confirm is enabled, meaning the pad has reported a signature since
            // its last clear.
            if (confirmButton.isEnabled()) {
                signaturePad.clear();
            }
        } else if (v.getId() == R.id.btn_activity_sign_hand_use) {
                // Shown before any processing; the catch block and every upload callback below
                // dismiss it.
                showProgress();
                try{
                Bitmap scrawlBitmap = signaturePad.getTransparentSignatureBitmap();
                // Scales to 659x250 first, so cropToContent trims the blank margins of the scaled
                // image rather than the raw capture.
                Bitmap zoomInScrawlBitmap = BitmapUtils.scaleBitmap(scrawlBitmap, 659, 250);
                Bitmap cropScrawlBitmap = BitmapUtils.cropToContent(zoomInScrawlBitmap);

                // Uses a fixed file name, so each confirm overwrites the last saved signature; the
                // File built next points at that same path for the upload.
                BitmapScaler.saveBitmap(cropScrawlBitmap, DortaraNotaryApi.rootpath, DortaraNotaryApi.handOriginName);
                File filePath = new File(DortaraNotaryApi.rootpath, DortaraNotaryApi.handOriginName);
                uploadSignature(filePath);

            }catch (Exception e){
                dismissProgress();
                e.printStackTrace();
                ToastUtils.showToast(SignHandActivity.this, "签名保存失败，请重试");
                }
        }
    }

    private void uploadSignature(File file) {
        Map<String, File> fileMap = new HashMap<>();
        fileMap.put("file", file);
        // Sends the saved image under the form field "file" with no other parameters.
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/sign/hand", null, fileMap, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(@NotNull String body) {
                super.handleSuccess(body);
                dismissProgress();
                // After a successful upload the pad is cleared and the activity finishes,
                // returning to the previous screen.
                signaturePad.clear();
                finish();
            }

            @Override
            public void handleFailure(@NotNull String response, @org.jetbrains.annotations.Nullable String toast, @org.jetbrains.annotations.Nullable Integer code) {
                super.handleFailure(response, toast, code);
                dismissProgress();
                ToastUtils.showToast(SignHandActivity.this, toast);
            }

            @Override
            public void onError(Response<String> response) {
                // On a transport error this override only dismisses the progress indicator; it
                // shows no toast of its own.
                super.onError(response);
                dismissProgress();
            }
        });
    }
}
