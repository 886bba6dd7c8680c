/*
 * Shows the user's current signature record and opens the screen for changing it. Each time the
 * screen resumes it posts to the sign-info endpoint and fills the style and number fields from the
 * response's "data" object. It then loads the signature image with Glide, sending the user's token
 * as a request header. Because the fetch runs in onResume, coming back from the change screen
 * reloads what is shown.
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

import org.jetbrains.annotations.NotNull;

public class SignPersonalActivity extends NewBaseActivity implements View.OnClickListener {
    ImageView signImage;

    TextView styleText;

    TextView numberText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_personal;
    }

    @Override
    protected void initNavTitle(TextView centerTextView) {
        centerTextView.setText("修改签名图样");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signImage = findViewById(R.id.iv_activity_sign_personal);
        styleText = findViewById(R.id.tv_activity_sign_personal_style_content);
        numberText = findViewById(R.id.tv_activity_sign_personal_no_content);
        findViewById(R.id.btn_activity_sign_personal).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the image and fields after
        // SignChangeActivity closes.
        loadSignInfo();
    }

    private void loadSignInfo() {
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/sign/get", null, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(@NotNull String body) {
                super.handleSuccess(body);
                JSONObject jsonObject = JSONObject.parseObject(body);
                // Expects a body shaped like {"data":{"signType":…,"signSn":…,"signName":…}}; all
                // three fields are read from the inner object.
                jsonObject = jsonObject.getJSONObject("data");
                styleText.setText(jsonObject.getString("signType"));
                numberText.setText(jsonObject.getString("signSn"));
                // For example, a signName of "a.png" gives BASE_URL + "/app/image/sign/a.png".
                String url = DortaraConfig.BASE_URL + "/app/image/sign/" + jsonObject.getString("signName");
                // Wrapping the URL in a GlideUrl with LazyHeaders makes Glide send the token
                // header with the image request, which a plain string URL would not do.
                GlideUrl glideUrl = new GlideUrl(url,
                        new LazyHeaders.Builder().
                                addHeader("token", UserStore.getInstance(SignPersonalActivity.this).getUser().getToken()).
                                build());
                Glide.with(SignPersonalActivity.this)
                        .load(glideUrl)
                        .into(signImage);
            }

            @Override
            public void handleFailure(@NotNull String response, @org.jetbrains.annotations.Nullable String toast, @org.jetbrains.annotations.Nullable Integer code) {
                super.handleFailure(response, toast, code);
                // Shows the message text passed to the failure callback; the image and fields keep
                // whatever they showed before.
                ToastUtils.showToast(SignPersonalActivity.this, toast);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only one view registers this listener, so every click opens the signature change screen.
        startActivity(new Intent(SignPersonalActivity.this,SignChangeActivity.class));
    }
}
