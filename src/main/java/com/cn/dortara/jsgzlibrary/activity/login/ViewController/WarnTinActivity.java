/*
 * Shows the outcome of a submission from intent extras and closes after sending a broadcast. isok
 * picks the success or the failure image and text. face_up equal to 3 then overrides that with the
 * error image, the optional msg text, a retry button and a re-record instruction. Every click this
 * activity listens to sends the same broadcast and finishes.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;

public class WarnTinActivity extends NewBaseActivity implements View.OnClickListener {
    @Override
    protected void initNavTitle(TextView navTitle) {
        navTitle.setText("信息提示");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_warn_tin;
    }
    ImageView warnImage;
    TextView warnText;
    TextView warnBottomText;
    Button retryButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.warnImage = this.findViewById(R.id.warnimg);
        this.warnText = this.findViewById(R.id.warntext);
        this.warnBottomText = this.findViewById(R.id.warnbottom);
        this.retryButton = this.findViewById(R.id.btn_retry);
        this.retryButton.setOnClickListener(this);
        this.findViewById(R.id.nav_back_right).setOnClickListener(this);
        // Without the isok extra the failure layout is shown and the bottom line is hidden.
        boolean isok = this.getIntent().getBooleanExtra("isok",false);
        if (isok){
            this.warnImage.setImageResource(R.mipmap.warnsuc);
            this.warnText.setText("信息提交成功");
            this.warnBottomText.setText("客服人员将在1-3个工作日内进行审核请耐心等待");
        }else{
            this.warnImage.setImageResource(R.mipmap.warnerror);
            this.warnText.setText("信息提交失败！请重新注册");
            this.warnBottomText.setVisibility(View.GONE);
        }
        int face_up = this.getIntent().getIntExtra("face_up",0);
        String msg = this.getIntent().getStringExtra("msg");
        // This check runs after the isok branch, so it wins even when isok is true. A null msg
        // keeps the text set above.
        if (face_up == 3){
            this.retryButton.setVisibility(View.VISIBLE);
            this.warnImage.setImageResource(R.mipmap.warnerror);
            if (msg != null){
                this.warnText.setText(msg);
            }
            this.warnBottomText.setVisibility(View.VISIBLE);
            this.warnBottomText.setText("请重新获取验证码并录制视频");
        }
    }

    @Override
    public void onClick(View view) {
        // The retry button and the right nav button both land here and do the same thing:
        // broadcast qType 2 on this action, then finish.
        Intent intent = new Intent("com.dortara.fresh.facedetect");
        intent.putExtra("qType",2);
        sendBroadcast(intent);
        this.finish();
    }
}
