/*
 * Registration step that posts the session id to the face SMS endpoint and then lets the user go
 * on to record a video. The RegisterModel arrives in the intent extras. It is passed forward to
 * ShotVideoActivity and, once a video path comes back, to FaceDetectUpActivity. A receiver
 * registered in onCreate and unregistered in onDestroy listens for the
 * "com.dortara.fresh.facedetect" broadcast that FaceDetectResultActivity sends, and puts the page
 * back into its retry state. The agreement text gets two tappable spans that open a PDF preview.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.PDFPreviewActivity;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.ButtonCountDownTimer;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class FaceDetectActivity extends NewBaseActivity implements View.OnClickListener {


    TextView urlText;
    TextView tipsText;
    TextView phoneText;
    Button goButton;
    Button resendButton;
    TextView readLoudText;
    TextView retryPhoneText;

    /**
     * Read from the intent extras in setupAgreementSpans. requestSmsCode and both following
     * screens use it, so it must be set before the first request.
     */
    private RegisterModel registerModel = null;
    /**
     * Drives the resend button; it is built with 60000 and 1000 and started after each successful
     * SMS request.
     */
    ButtonCountDownTimer countDownTimer;

    FreshPageReceiver freshReceiver;

    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("人脸识别认证");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlText = findViewById(R.id.tv_activity_face_url);
        tipsText = findViewById(R.id.tv_activity_face_tips);
        phoneText = findViewById(R.id.tv_activity_face_phone);
        goButton = findViewById(R.id.btn_activity_face_go);
        resendButton = findViewById(R.id.btn_activity_face_send_again);
        readLoudText = findViewById(R.id.tv_activity_face_read_loud);
        retryPhoneText = findViewById(R.id.tv_activity_face_phone_retry);
        findViewById(R.id.tv_activity_face_url).setOnClickListener(this);
        findViewById(R.id.btn_activity_face_go).setOnClickListener(this);
        findViewById(R.id.btn_activity_face_send_again).setOnClickListener(this);
        findViewById(R.id.tv_activity_face_phone_retry).setOnClickListener(this);
        // Registered here and unregistered in onDestroy, so it only reacts while this page exists.
        freshReceiver=new FreshPageReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.dortara.fresh.facedetect");
        registerReceiver(freshReceiver,filter);
        // The timer must exist before setupAgreementSpans runs, because that method sends the
        // first request, whose success handler starts the timer.
        countDownTimer = new ButtonCountDownTimer(resendButton, 60000, 1000);
        setupAgreementSpans();

    }

    private void setupAgreementSpans() {
        try {
            // A failed read is only logged and leaves registerModel null.
            registerModel = (RegisterModel) getIntent().getExtras().getSerializable("registerModel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first SMS request goes out as soon as the page opens.
        requestSmsCode();

        SpannableString spannableString = new SpannableString(urlText.getText());
        // Offsets 11–19 and 20–26 are character positions in the layout's agreement text. If that
        // text changes, these ranges must move with it, or setSpan throws for positions past its
        // end.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")), 11, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Both clickable spans open PDFPreviewActivity with the same document path; only the title
        // differs.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FaceDetectActivity.this, PDFPreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("path",  "https://docs.example/pdfh5/agreement.pdf");
                bundle.putSerializable("title", "用户服务协议");
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link text without the default underline.
                ds.setUnderlineText(false);
            }
        }, 11, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#32a5fe")), 20, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FaceDetectActivity.this, PDFPreviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("path",  "https://docs.example/pdfh5/agreement.pdf");
                bundle.putSerializable("title", "隐私条款");
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 20, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // LinkMovementMethod is what makes the ClickableSpans respond to taps. The transparent
        // highlight hides the background shown on a tap.
        urlText.setMovementMethod(LinkMovementMethod.getInstance());
        urlText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        urlText.setText(spannableString);

        SpannableString spannableString2 = new SpannableString(readLoudText.getText());
        // Characters 11 to 32 of the read-aloud text are bolded, again by fixed offsets into the
        // layout text.
        spannableString2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 11, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        readLoudText.setText(spannableString2);
    }

    private void requestSmsCode() {
        Map<String, Object> map = new HashMap<>();
        map.put("sid", registerModel.getSid());

        // The callback is built with true and this activity, and both handlers call super before
        // their own work.
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/register/face/sms", map, this, new LoadingStringCallback(true,this) {
            @Override
            public void handleSuccess(String response) {
                // On success the phone text from the model is shown, the retry link is hidden, the
                // go button is enabled, the resend button is shown and the countdown restarts.
                super.handleSuccess(response);
                phoneText.setText(registerModel.getPhonetext());
                retryPhoneText.setVisibility(View.GONE);
                goButton.setEnabled(true);
                resendButton.setVisibility(View.VISIBLE);
                countDownTimer.start();
            }

            @Override
            public void handleFailure(String response, String message, Integer code) {
                // On failure the server message is toasted and the retry link replaces the resend
                // button. The go button keeps whatever enabled state it had.
                super.handleFailure(response, message, code);
                ToastUtils.showToast(FaceDetectActivity.this, message);
                retryPhoneText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps on the agreement text are handled by its spans, so this branch does nothing.
        if (view.getId() == R.id.tv_activity_face_url) {
        } else if (view.getId() == R.id.btn_activity_face_go) {
            // Recording starts with type 3 and request code 6, which onActivityResult checks.
            Intent intent = new Intent(FaceDetectActivity.this, ShotVideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("registerModel", registerModel);
            intent.putExtras(bundle);
            intent.putExtra("type", 3);
            startActivityForResult(intent, 6);
        } else if (view.getId() == R.id.btn_activity_face_send_again) {
            // Resend and retry both repeat the same SMS request.
            requestSmsCode();
        } else if (view.getId() == R.id.tv_activity_face_phone_retry) {
            requestSmsCode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_CANCELED counts. The next screen opens only when
        // the returned intent carries a videopath.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 6) {
                if (data.getStringExtra("videopath") != null) {
                    String videopath = data.getStringExtra("videopath");
                    registerModel.setVideoZhenpath(videopath);
                    openFaceDetectUp();
                }
            }
        }
    }

    /**
     * Opens the upload step with the model now holding the video path; this page stays on the back
     * stack.
     */
    private void openFaceDetectUp() {
        Intent intent = new Intent(FaceDetectActivity.this, FaceDetectUpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("registerModel", registerModel);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Calls the timer's finish callback directly whenever the page stops.
        countDownTimer.onFinish();
    }


    /**
     * An inner class, so it can reach this page's views. Only qType 2, the value
     * FaceDetectResultActivity sends, changes the page.
     */
    public class FreshPageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("qType", 0);
            if (type == 2) {
                retryPhoneText.setVisibility(View.VISIBLE);
                // Going on stays disabled until a later SMS request succeeds and enables it again.
                goButton.setEnabled(false);
                resendButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(freshReceiver);
    }
}
