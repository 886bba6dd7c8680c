/*
 * Lets the user view, regenerate, or hand-draw a signature image. It fetches the current
 * signature's data object into signInfo and loads the image by its signName through Glide, with
 * the user token as a header. Regenerating goes through the same load path with a different
 * endpoint. Saving posts the held signName and signSn and closes the screen on success, and the
 * hand-drawn option opens SignHandActivity and closes this one.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.util.HashMap;

public class SignChangeActivity extends NewBaseActivity implements View.OnClickListener {

    ImageView signImage;

    /**
     * Stays null until a load succeeds; until then the save button does nothing.
     */
    JSONObject signInfo = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_change;
    }

    @Override
    protected void initNavTitle(TextView tv_title) {
        tv_title.setText("修改签名");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signImage = findViewById(R.id.iv_activity_sign_change);
        findViewById(R.id.btn_activity_sign_change).setOnClickListener(this);
        findViewById(R.id.tv_activity_sign_change).setOnClickListener(this);
        findViewById(R.id.tv_activity_sign_change_hand).setOnClickListener(this);
        loadSignImage(1);
    }

    private void loadSignImage(int op){
        // op 1 fetches the existing signature and any other value asks the server to generate a
        // new one; the callers only pass 1 and 2.
        String url = DortaraConfig.BASE_URL + (op==1?"/app/sign/get":"/app/sign/generate");
        RequestHelper.postJson(url, null, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(String data) {
                super.handleSuccess(data);
                JSONObject js = JSONObject.parseObject(data);
                // Each successful load replaces signInfo, so a later save sends the most recently
                // shown signature.
                signInfo = js.getJSONObject("data");
                String signImageUrl = DortaraConfig.BASE_URL+"/app/image/sign/"+signInfo.getString("signName");
                // The image request carries the token from UserStore in a "token" header, because
                // Glide fetches the URL directly rather than through RequestHelper.
                GlideUrl url = new GlideUrl(signImageUrl, new LazyHeaders.Builder().addHeader("token",UserStore.getInstance(SignChangeActivity.this).getUser().getToken()).build());
                Glide.with(SignChangeActivity.this).load(url).into(signImage);
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(SignChangeActivity.this,errorMsg);
            }
        });
    }

    private void saveSignSettings(){
        String url = DortaraConfig.BASE_URL + "/app/sign/set";
        HashMap<String,String> map = new HashMap<>();
        // Both values come from the last loaded signInfo, which onClick guarantees is non-null
        // here.
        map.put("signName",signInfo.getString("signName"));
        map.put("signSn",signInfo.getString("signSn"));
        RequestHelper.postJson(url,map,this,new LoadingStringCallback(true,this){
            @Override
            public void handleSuccess(String data) {
                super.handleSuccess(data);
                // The screen closes only after the server confirms the change; on failure it stays
                // open and shows the error.
                finish();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(SignChangeActivity.this,errorMsg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_activity_sign_change){
            if(signInfo!=null){
                saveSignSettings();
            }
        }else if(v.getId() == R.id.tv_activity_sign_change){
            loadSignImage(2);
        }else if(v.getId() == R.id.tv_activity_sign_change_hand){
            startActivity(new Intent(this,SignHandActivity.class));
            // This screen is finished, so going back from the hand-drawn signature screen does not
            // return here.
            finish();
        }
    }
}
