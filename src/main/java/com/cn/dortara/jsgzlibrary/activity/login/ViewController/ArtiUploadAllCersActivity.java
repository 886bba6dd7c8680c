/*
 * Collects document photos and an optional video for registration, then submits them. Tapping a
 * slot stores a pending type from 1 to 5 and opens a camera-or-gallery popup; the video slot goes
 * straight to ShotVideoActivity with request code 6. Each result is routed by its request code:
 * the file path is saved into the RegisterModel and shown as a preview. The next button's enabled
 * state is then recomputed from the card type and takepic type. Submitting posts every non-null
 * path as multipart with the sid. Success or failure is reported through the DortaraNotaryApi
 * register listener, after which every activity in the stack is finished.
 */
package com.cn.dortara.jsgzlibrary.activity.login.ViewController;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cn.dortara.jsgzlibrary.R;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.base.NewBaseActivity;
import com.cn.dortara.jsgzlibrary.publicview.DialogCallbacks;
import com.cn.dortara.jsgzlibrary.request.LoadingStringCallback;
import com.cn.dortara.jsgzlibrary.request.RequestHelper;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 附件上传页面（身份证）
 */

public class ArtiUploadAllCersActivity extends NewBaseActivity implements DialogCallbacks.OnItemSelectListener, View.OnClickListener
{
    RelativeLayout idCardLayout, personLayout, videoLayout;
    ImageView frontCardImage, backCardImage, personHeadImage, personHeadWithCardImage, videoImage, huZhaoImage;
    Button nextButton;
    LinearLayout huZhaoLayout, mainLayout;

    private RegisterModel registerModel = null;
    /**
     * Static, so it is shared by all instances of this activity. It is set by onClick before the
     * popup opens, and openPicker uses it as both the request code and the "filetype" extra.
     * Values: 1 ID front, 2 ID back, 3 head, 4 head with card, 5 passport. Code 6 for video is
     * passed directly instead.
     */
    private static int pendingRequestType = 0;

    @Override
    protected void initNavTitle(TextView title)
    {
        title.setText("证件上传");
    }

    /**
     * 打开图片选择Picker
     *
     * @param method 选择获取照片方式 0=拍摄/上传，1=从相册选择
     */
    private void openPicker(int method)
    {
        // method is the position chosen in the popup. 0 opens the in-app camera picker; any other
        // value opens the system content chooser filtered to images.
        if (method == 0) {
            Intent intent = new Intent(ArtiUploadAllCersActivity.this, CameraTakePickerActivity.class);
            intent.putExtra("filetype", pendingRequestType);
            startActivityForResult(intent, pendingRequestType);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");//选择图片
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, pendingRequestType);
        }
    }

    /**
     * 刷新下一步按钮状态
     */
    private void updateNextButtonState()
    {
        // The card type must be a numeric string or parseInt throws. Type 1 with takepicType 1
        // needs ID front, ID back, head, head with card and video. takepicType 2 drops the two ID
        // sides. Any other takepic type needs only head and head with card. Other card types need
        // passport, head, head with card and video.
        if (Integer.parseInt(registerModel.getCardType()) == 1) {
            if (registerModel.getTakepicType() == 1) {
                if (registerModel.getIdcardFrontpath() != null
                        && registerModel.getIdcardBackpath() != null
                        && registerModel.getUserHeadpath() != null
                        && registerModel.getUserHeadWithCardpath() != null
                        && registerModel.getVideoZhenpath() != null) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            } else if (registerModel.getTakepicType() == 2) {
                if (registerModel.getUserHeadpath() != null
                        && registerModel.getUserHeadWithCardpath() != null
                        && registerModel.getVideoZhenpath() != null) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            } else {
                if (registerModel.getUserHeadpath() != null
                        && registerModel.getUserHeadWithCardpath() != null) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        } else {
            if (registerModel.getUserHuZhaopath() != null
                    && registerModel.getUserHeadpath() != null
                    && registerModel.getUserHeadWithCardpath() != null
                    && registerModel.getVideoZhenpath() != null) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_arti_upload_all_cers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        frontCardImage = findViewById(R.id.frontcardview);
        backCardImage = findViewById(R.id.backcardview);
        idCardLayout = findViewById(R.id.idcardlay);
        personHeadImage = findViewById(R.id.personheadview);
        personHeadWithCardImage = findViewById(R.id.personheadwithcardview);
        personLayout = findViewById(R.id.personlay);
        videoImage = findViewById(R.id.videoimgview);
        videoLayout = findViewById(R.id.vidioshowlay);
        nextButton = findViewById(R.id.nextbtn);
        huZhaoImage = findViewById(R.id.huzhaoview);
        huZhaoLayout = findViewById(R.id.huzhaolay);
        mainLayout = findViewById(R.id.mainlay);

        findViewById(R.id.frontidcardlay).setOnClickListener(this);
        findViewById(R.id.backidcardlay).setOnClickListener(this);
        findViewById(R.id.personheadlay).setOnClickListener(this);
        findViewById(R.id.personheadwithcardlay).setOnClickListener(this);
        findViewById(R.id.videolay).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        huZhaoLayout.setOnClickListener(this);

        // The model must arrive as a Serializable extra named "registerModel", and the intent must
        // carry extras.
        registerModel = (RegisterModel) getIntent().getExtras().getSerializable("registerModel");

        if (Integer.parseInt(registerModel.getCardType()) == 1) {
            // takepicType 3 hides the video slot, which matches the branch of
            // updateNextButtonState that does not require a video.
            if (registerModel.getTakepicType() == 3) {
                videoLayout.setVisibility(View.GONE);
            }
        } else {
            // For non-ID card types, frontimgpath and backimgpath are cleared, and the ID card
            // slot is replaced by the passport slot.
            registerModel.setFrontimgpath(null);
            registerModel.setBackimgpath(null);
            idCardLayout.setVisibility(View.GONE);
            huZhaoLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.frontidcardlay) {
            // The pending type has to be set before the popup opens, because both onItemSelected
            // and onActivityResult read it later to know which slot is being filled.
            pendingRequestType = 1;
            showPickerDialog();
        } else if (v.getId() == R.id.backidcardlay) {
            pendingRequestType = 2;
            showPickerDialog();
        } else if (v.getId() == R.id.personheadlay) {
            pendingRequestType = 3;
            showPickerDialog();
        } else if (v.getId() == R.id.personheadwithcardlay) {
            pendingRequestType = 4;
            showPickerDialog();
        } else if (v.getId() == R.id.huzhaolay) {
            pendingRequestType = 5;
            showPickerDialog();
        } else if (v.getId() == R.id.videolay) {
            // Video skips the popup and sends the current model to the recorder. Request code 6
            // selects the video case when the result comes back.
            Intent intent = new Intent(ArtiUploadAllCersActivity.this, ShotVideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("registerModel", registerModel);
            intent.putExtras(bundle);
            startActivityForResult(intent, 6);
        } else if (v.getId() == R.id.nextbtn) {
            submitUpload();
        }
    }

    public void showPickerDialog()
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("拍摄/上传");
        arrayList.add("从相册选择照片");
        // The popup is anchored to mainLayout rather than to the tapped view, so it appears in the
        // same place for every slot.
        DialogCallbacks.create().setItems(arrayList)
                .setAnimationStyle(R.style.MyPopupWindow_anim_style)
                .setBackgroundDrawable(new BitmapDrawable())
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnItemSelectListener(this)
                .setOutsideTouchable(true)
                .setBackgroundAlpha(0.7f)
                .setContext(this)
                .show(mainLayout);
    }

    @Override
    public void onItemSelected(String item, final int position) {
        if (pendingRequestType == 1 || pendingRequestType == 2) {
            final View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_upload_example, null);
            final AlertDialog dialog = ToastUtils.showCustomDialog(this, dialogContent, 275);
            TextView iSeeTV = dialogContent.findViewById(R.id.tv_dialog_upload_example_i_see);
            iSeeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openPicker(position);
                }
            });
        } else {
            openPicker(position);
        }
    }


    //提交上传
    public void submitUpload() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sid", registerModel.getSid());

        HashMap<String, File> files = new HashMap<>();
        // Only paths that have been set are attached. Both the ID front and the passport use the
        // key "frontFile", so if both are set, the passport file replaces the ID front because its
        // put runs later.
        if (registerModel.getIdcardFrontpath() != null) {
            files.put("frontFile", new File(registerModel.getIdcardFrontpath()));
        }
        if (registerModel.getIdcardBackpath() != null) {
            files.put("backFile", new File(registerModel.getIdcardBackpath()));
        }
        if (registerModel.getUserHuZhaopath() != null) {
            files.put("frontFile", new File(registerModel.getUserHuZhaopath()));
        }
        if (registerModel.getUserHeadpath() != null) {
            files.put("avatarFile", new File(registerModel.getUserHeadpath()));
        }

        if (registerModel.getUserHeadWithCardpath() != null) {
            files.put("handFile", new File(registerModel.getUserHeadWithCardpath()));
        }
        if (registerModel.getVideoZhenpath() != null) {
            files.put("videoFile", new File(registerModel.getVideoZhenpath()));
        }
        RequestHelper.postMultipart(DortaraConfig.BASE_URL + "/app/register/upload", params, files,
                this, new LoadingStringCallback(true, this) {
                    @Override
                    public void handleSuccess(String content) {
                        super.handleSuccess(content);

                        // registerCallbackListener must already be set on the DortaraNotaryApi
                        // instance. It receives the ID number, name and phone collected earlier.
                        // After that, the whole activity stack is finished to end the flow.
                        DortaraNotaryApi.getInstance().registerCallbackListener.onSuccess(
                                DortaraNotaryApi.QSIGNREGISTERCODE.PERSONSERVICE,
                                registerModel.getIdNotext(), registerModel.getNametext(),
                                registerModel.getPhonetext());
                        ActivityStackManager.getInstance().finishAllActivities();
                    }

                    @Override
                    public void handleFailure(String content, String msg, Integer errorCode) {
                        super.handleFailure(content, msg, errorCode);
                        // On failure, the listener gets the register error code and a fixed
                        // message. The stack is also finished, so the user must restart
                        // registration from the beginning.
                        DortaraNotaryApi.getInstance().registerCallbackListener.onError(
                                DortaraNotaryApi.QSIGNERRORCODE.PERSONREGISTER,
                                "信息提交失败！请重新注册");
                        ActivityStackManager.getInstance().finishAllActivities();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts RESULT_OK or result code 2. The path is taken from "imagename" (resolved to
        // a file by CommonUtils), then "videopath", then a content Uri from the gallery. If none
        // of these is present, the path stays "".
        if (resultCode == RESULT_OK || resultCode == 2) {
            String path = "";
            if (data.getStringExtra("imagename") != null) {
                path = CommonUtils.createFileWithParent(data.getStringExtra("imagename")).getAbsolutePath();
            } else if (data.getStringExtra("videopath") != null) {
                path = data.getStringExtra("videopath");
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                path = CommonUtils.getPathFromUri(this, uri);
            }
            // Memory and disk caching are turned off, so a photo retaken to the same path is
            // loaded fresh instead of from a cached copy.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            // The request code picks the slot: the codes set in onClick for photos, and 6 for the
            // video, whose thumbnail Glide loads from the video path. Any other code changes
            // nothing but still triggers the button check below.
            switch (requestCode) {
                case 1:
                    Glide.with(this).load(path).apply(options).into(frontCardImage);
                    frontCardImage.setVisibility(View.VISIBLE);
                    registerModel.setIdcardFrontpath(path);
                    break;
                case 2:
                    Glide.with(this).load(path).apply(options).into(backCardImage);
                    backCardImage.setVisibility(View.VISIBLE);
                    registerModel.setIdcardBackpath(path);
                    break;
                case 3:
                    Glide.with(this).load(path).apply(options).into(personHeadImage);
                    personHeadImage.setVisibility(View.VISIBLE);
                    registerModel.setUserHeadpath(path);
                    break;
                case 4:
                    Glide.with(this).load(path).apply(options).into(personHeadWithCardImage);
                    personHeadWithCardImage.setVisibility(View.VISIBLE);
                    registerModel.setUserHeadWithCardpath(path);
                    break;
                case 5:
                    Glide.with(this).load(path).apply(options).into(huZhaoImage);
                    huZhaoImage.setVisibility(View.VISIBLE);
                    registerModel.setUserHuZhaopath(path);
                    break;
                case 6:
                    Glide.with(this).load(path).apply(options).into(videoImage);
                    videoImage.setVisibility(View.VISIBLE);
                    registerModel.setVideoZhenpath(path);
                    break;
            }
            // The button is recomputed after every accepted result, so it becomes enabled as soon
            // as the last required path is stored.
            updateNextButtonState();
        }
    }

}
