/*
 * Generates a six-digit random code and places its uppercase MD5 hex in a JSON payload, together
 * with the business identifiers from the launching Intent. The payload is signed with the user's
 * stored key pair, and the signature is posted to the server. When the server accepts, the code is
 * shown one digit per grid cell. The signing PIN comes either from fingerprint authentication,
 * which decrypts a stored PIN, or from a six-digit password keypad whose input is MD5-hashed.
 * startVerification sets requestJson and randomCode before any prompt appears, and background
 * signing threads and the network callback read them later, posting all UI work back through
 * runOnUiThread.
 */
package com.cn.dortara.jsgzlibrary.activity.home.ViewController;

import secure.keyboard.widget.fingerprint.FingerprintDialog;
import secure.keyboard.widget.keypad.PasswordKeypad;
import secure.keyboard.widget.keypad.PasswordKeypadListener;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cn.dortara.autolayout.utils.AutoUtils;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.PinEncryptor;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraKey;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RandNumberActivity extends NewBaseActivity {


    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    RandNumberAdapter adapter;

    /**
     * One string per digit of randomCode, backing the adapter; it stays empty until the server
     * accepts the signed request, so the grid starts blank.
     */
    ArrayList<String> items = new ArrayList<>();

    /**
     * The exact string that signWithKey signs and that requestVerificationCode sends as "data", so
     * the signature is computed over the same text the server receives.
     */
    String requestJson = "";

    /**
     * The plain code shown to the user; only its MD5 hash goes into requestJson.
     */
    String randomCode = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rand_number;
    }

    @Override
    protected void initNavTitle(TextView tv_title) {
        tv_title.setText("验证码");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler);
        // Six columns match the six digits that generateRandomNumber always produces, so the whole
        // code fits on one row.
        layoutManager = new GridLayoutManager(this,6);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RandNumberAdapter(recyclerView);
        recyclerView.setAdapter(adapter);
        startVerification();
    }

    private void startVerification(){
        final String num = generateRandomNumber()+"";
        String bizNo = getIntent().getStringExtra("bizNo");
        String openId = getIntent().getStringExtra("openId");
        String fileHash = getIntent().getStringExtra("fileHash");
        String fileHashEncrypted = getIntent().getStringExtra("fileHashEncrypted");
        // The server receives only this uppercase hex MD5 of the digit string, never the digits
        // themselves.
        final String cipher = CommonUtils.md5Hex(num).toUpperCase();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bizNo",bizNo);
        jsonObject.put("openId",openId);
        jsonObject.put("fileHash",fileHash);
        jsonObject.put("fileHashEncrypted",fileHashEncrypted);
        jsonObject.put("hash",cipher);
        requestJson = jsonObject.toJSONString();
        // Both fields are filled before either prompt is shown, because the fingerprint and keypad
        // callbacks read them asynchronously.
        randomCode = num;
        final UserData user = UserStore.getInstance(RandNumberActivity.this).getUser();
        // A user with the stored-PIN flag set is offered the fingerprint dialog first; otherwise
        // the keypad opens directly.
        if (user.getOpenpin()){
            FingerprintDialog fingerprintDialog = new FingerprintDialog();
            fingerprintDialog.show(getFragmentManager(), "fingerFragment");
            fingerprintDialog.setCallback(new FingerprintDialog.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    // Decrypting the PIN and signing run on a worker thread; the progress
                    // indicator, toast and network request are posted back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress();
                                }
                            });
                            // Recovers the PIN from the stored pinpassword using the user's idcard
                            // value; unlike the keypad path, this PIN is passed to signing without
                            // hashing.
                            String pin = PinEncryptor.decrypt(user.getIdcard(),user.getPinpassword());
                            final String signResult = signWithKey(requestJson,pin);
                            // An empty string is signWithKey's only failure signal, returned after
                            // both signing attempts produce nothing.
                            if(signResult.length()>0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        requestVerificationCode(signResult);
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgress();
                                        ToastUtils.showToast(RandNumberActivity.this,"当前密钥已失效");
                                    }
                                });
                            }
                        }
                    }).start();
                }
                @Override
                public void onFallbackToPassword() {
                    // Falling back uses the same keypad flow as users without the stored-PIN flag.
                    showPasswordKeypad();
                }
            });
        }else {
            showPasswordKeypad();
        }

    }

    private static int generateRandomNumber(){
        Random random = new SecureRandom();
        // nextInt(900000) yields 0..899999, so adding 100000 gives 100000..999999, for example 0
        // becomes 100000, and the result is always six digits with no leading zero.
        int num = random.nextInt(900000)+100000;
        return num;
    }

    /**
     * Collects a six-digit password, waits one second, and then signs requestJson on a worker
     * thread, using the uppercase MD5 hex of the typed password as the PIN. A successful signature
     * reports true to the keypad and sends the request; a failure reports false with an empty
     * message.
     */
    final void showPasswordKeypad(){
        final PasswordKeypad passwordKeypad = new PasswordKeypad();
        passwordKeypad.setPasswordLength(6);
        passwordKeypad.setListener(new PasswordKeypadListener() {
            @Override
            public void onInputCompleted(final CharSequence password) {
                // Signing starts 1000 ms after input completes, then moves to a new thread so the
                // key operation stays off the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The keypad PIN is the uppercase hex MD5 of what was typed, for
                                // example "123456" hashed, not the raw digits.
                                final String signResult = signWithKey(requestJson, CommonUtils.md5Hex(password.toString()).toUpperCase());
                                if(signResult.length()>0){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            passwordKeypad.notifyResult(true);
                                            requestVerificationCode(signResult);
                                        }
                                    });
                                }else{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            passwordKeypad.notifyResult(false,"");
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                },1000);
            }

            @Override
            public void onPasswordCorrectly() {
                // Dismisses the keypad once it reports the password as correct.
                passwordKeypad.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
        passwordKeypad.show(getFragmentManager(),"PasswordKeypad");
    }

    /**
     * Signs the bytes of code under the signer ID "<idcard>-<APP_CODE>" with the user's hex-stored
     * public and private keys decoded to bytes and the PIN's bytes. It returns the signature as
     * hex, or "" when every attempt yields null or no bytes.
     */
    private String signWithKey(String code,String pin){
        byte[] bytes = null;
        UserData user = UserStore.getInstance(this).getUser();
        int reTryCount = 0;
        // 签名失败时最多重试一次
        while(reTryCount<=1){
            // Runs at most twice, with reTryCount at 0 and then 1, creating a fresh DortaraKey
            // each time and stopping at the first non-empty result.
            bytes = new DortaraKey().GM_S_Sign(code.getBytes(),user.getIdcard()+"-"+ DortaraConfig.APP_CODE, CommonUtils.hexToBytes(user.getPubkey()),CommonUtils.hexToBytes(user.getPrikey()),pin.getBytes());
            if (bytes != null && bytes.length > 0){
                break;
            }
            reTryCount++;
        }
        if(bytes!=null && bytes.length>0){
            return CommonUtils.bytesToHex(bytes);
        }else{
            return "";
        }
    }

    private void requestVerificationCode(String sign){
        // The server receives the hex signature under "sign" and the signed JSON string under
        // "data".
        HashMap<String,String> map = new HashMap<>();
        map.put("sign",sign);
        map.put("data",requestJson);
        RequestHelper.postJson(DortaraConfig.BASE_URL + "/app/getCode", map, this, new LoadingStringCallback(true, this) {
            @Override
            public void handleSuccess(String data) {
                super.handleSuccess(data);
                items.clear();
                // 将随机码逐位拆分显示
                int i=0;
                while(i<randomCode.length()){
                    // The ++i inside the call advances the loop while taking one character, so
                    // "483920" becomes "4", "8", "3", "9", "2", "0" in order.
                    String str = randomCode.substring(i,++i);
                    items.add(str);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void handleFailure(String body, String errorMsg, Integer errorCode) {
                super.handleFailure(body, errorMsg, errorCode);
                ToastUtils.showToast(RandNumberActivity.this,errorMsg);
            }
        });
    }

    /**
     * Inner class reading the outer items list directly, so notifyDataSetChanged after refilling
     * items is all the refresh it needs.
     */
    public class RandNumberAdapter extends RecyclerView.Adapter<RandNumberAdapter.GridItemViewHolder> {

        private Context context;

        public RandNumberAdapter(RecyclerView recyclerView) {
            context = recyclerView.getContext();
        }

        @Override
        public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view  = LayoutInflater.from(context).inflate(R.layout.randnum_grid_item,parent,false);
            return new GridItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GridItemViewHolder holder, int position) {
            holder.textView.setText(items.get(position));
            // The last cell hides its divider so no separator trails the final digit; every other
            // cell re-shows it, because recycled holders may carry the hidden state.
            if(position == items.size()-1){
                holder.divider.setVisibility(View.GONE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class GridItemViewHolder extends RecyclerView.ViewHolder{
            TextView textView;
            View divider;
            private GridItemViewHolder(View itemView) {
                super(itemView);
                AutoUtils.autoSize(itemView);
                textView = itemView.findViewById(R.id.textView_ItemText);
                divider = itemView.findViewById(R.id.line);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any progress shown by the fingerprint worker thread once the screen is no longer
        // visible.
        dismissProgress();
    }
}
