/*
 * Entry point of an identity-verification and signing library: the host app initializes one shared
 * instance with a license and app code, then calls flow methods that check permissions, the
 * license, the locally stored user and the arguments before starting the screen for that flow.
 * Each flow reports back through one of three listener types kept in public fields of the
 * singleton, set just before its screen starts, so only the latest listener of each kind is held.
 * The stored user from UserStore gates most flows and supplies the bizno, key pair and PIN state.
 * PIN toggling and QR parsing run entirely here, while other flows pass their data to activities
 * as Intent extras. init or initWithStr must run first, because later calls read the application,
 * qsignlicenStr and DortaraConfig.APP_CODE they set.
 */
package com.cn.dortara.jsgzlibrary.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.cn.dortara.jsgzlibrary.activity.home.ViewController.ForgetPINValidPhoneActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.MphoneValidPINActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.RandNumberActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.ScanLoginwebviewActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.SignPersonalActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.dortaraSignwebviewActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ActivateIDNumberActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceImageActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceImageToSignActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.getkeepsafe.relinker.ReLinker;
import com.gm.Algorithm;
import com.dortara.face.api.FaceApi;
import com.tencent.mmkv.MMKV;
import keypad.lib.ui.dialog.PasswordKeypad;
import keypad.lib.ui.dialog.PasswordKeypadListener;

public class DortaraNotaryApi {
    /**
     * Set by init and initWithStr to mainfilepath plus "temp", with no trailing slash; stays null
     * until one of them runs.
     */
    public static String rootpath;

    public static String videome="videome.mp4";
    public static String Userface="userface.jpg";
    public static String handOriginName = "handOrigin.png";
    public static String SM2IPA="1234567812345678";


    /**
     * Ends with "/" so file names can be appended directly; set before any argument check, so it
     * is filled even when init returns false.
     */
    public static String mainfilepath;

    /**
     * Holder class: the JVM creates notryApi only when getInstance first touches this class, and
     * class initialization makes it happen once.
     */
    private static class dortara {
        public static DortaraNotaryApi notryApi = new DortaraNotaryApi();
    }

    public enum QSIGNERRORCODE {
        CANCELBACK,//取消返回
        FINGERERROR,
        NOUSER,//没有用户
        FACEERROR,//人脸失败
        PERSONREGISTER,
        QRERROR,//二维码错误
        PARAMEERROR,//参数错误
        BIZNOERROR,//业务编号错误
        FACETIMEOUT,//人脸识别超时
        PACKAGEERROR,//包名错误
        PERMISSIONERROR,//权限错误
        NOFINGERERROR //手机没有指纹功能
    }

    public enum QSIGNREGISTERCODE {
        NORMALREGISTER,//正常方式注册
        PERSONSERVICE//个人服务中注册
    }

    /**
     * The listener fields and bizno are shared flow state: each flow method overwrites the one it
     * needs, so starting a second flow of the same kind replaces the listener of one still
     * running.
     */
    public Application application;
    public notaryCallbackListener notaryCallbackListener;
    public registerCallbackListener registerCallbackListener;
    public activeCallbackListener activeCallbackListener;
    public String bizno;
    /**
     * License text kept only after verifySignature accepts it; the register, identify and liveness
     * flows check it again against APP_CODE before starting.
     */
    public String qsignlicenStr=null;
    public boolean qsignactive=true;

    /**
     * 获取类的单例
     *
     * @return 类的单例
     */
    public static DortaraNotaryApi getInstance() {
        return dortara.notryApi;
    }

    public interface registerCallbackListener {
        void onSuccess(QSIGNREGISTERCODE qSIGNREGISTERCODE, String biznoResult, String name, String idnumber);

        void onError(QSIGNERRORCODE qSIGNERRORCODE, String error);
    }

    public interface activeCallbackListener {
        void onSuccess(String biznoResult, String name, String idnumber);

        void onError(QSIGNERRORCODE qSIGNERRORCODE, String error);
    }

    public interface notaryCallbackListener {
        void onSuccess();

        void onError(QSIGNERRORCODE qSIGNERRORCODE, String error);
    }

    /**
     * @param testmodel  false:测试环境
     */

    public boolean init(Application application,String path,String appcode,Boolean qsignlicen,Boolean testmodel) {
        this.application=application;

        // MMKV is initialized before any check here, so it is ready even when init returns false.
        initMmkv(application);
        mainfilepath=application.getExternalFilesDir("sfrz").getAbsolutePath()+"/";


        rootpath=mainfilepath+"temp";
        if(TextUtils.isEmpty(path)){
            return false;
        }
        if(TextUtils.isEmpty(appcode)){
            return false;
        }

        // Reads the license text from the app assets at the given path; the signature check then
        // binds it to appcode.
        String liscences= CommonUtils.readAssetFile(path);

        if(!CommonUtils.verifySignature(liscences,appcode)){
            return false;
        }
        // Matches the Javadoc: passing false switches BASE_URL to the test host; true keeps
        // whatever DortaraConfig already holds.
        if(!testmodel){
            DortaraConfig.BASE_URL = "http://identity-test.example";//测试环境
        }

        // Always true here because the empty case returned above; the same holds for the path
        // check below.
        if(!TextUtils.isEmpty(appcode)){
            DortaraConfig.APP_CODE=appcode;
        }
        if(!TextUtils.isEmpty(path)){
            qsignlicenStr =liscences;
        }
        qsignactive=qsignlicen;
        HttpConfig.initHttp(application);
        // HTTP and face setup run only after every check passes, so the flows relying on them need
        // a successful init.
        FaceApi.getInstance().init(application);
        return true;
    }

    /**
     * @param testmodel   false:测试环境
     */
    public boolean initWithStr(Application application, String license, String appcode, Boolean qsignlicen, Boolean testmodel) {
        this.application=application;
        mainfilepath=application.getExternalFilesDir("sfrz").getAbsolutePath()+"/";
        rootpath=mainfilepath+"temp";


        if(TextUtils.isEmpty(license)){
            return false;
        }
        if(TextUtils.isEmpty(appcode)){
            return false;
        }

        if(!CommonUtils.verifySignature(license,appcode)){
            return false;
        }
        if(!testmodel){
            DortaraConfig.BASE_URL = "http://identity-test.example";//测试环境
        }

        if(!TextUtils.isEmpty(appcode)){
            DortaraConfig.APP_CODE=appcode;
        }
        if(!TextUtils.isEmpty(license)){
            qsignlicenStr =license;
        }
        qsignactive=qsignlicen;
        HttpConfig.initHttp(application);
        FaceApi.getInstance().init(application);
        initMmkv(application);
        return true;
    }


    public String initMmkv(final Application application) {
        // On API 19 and below MMKV gets an explicit root directory under filesDir named after the
        // package, and ReLinker loads its native library; newer versions use MMKV's default setup.
        // Returns the root directory MMKV reports.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                MMKV.initialize(application.getFilesDir().getAbsolutePath() + "/" + application.getPackageName(), new MMKV.LibLoader() {
                    @Override
                    public void loadLibrary(String libName) {
                        ReLinker.loadLibrary(application, libName);
                    }
                }) : MMKV.initialize(application);
    }


    /**
     * True only when a user is stored and its bizno equals the argument; every other case,
     * including exceptions, logs the reason and returns false.
     */
    public Boolean haveUser(Activity activity, String bizno) {
        try {
            if (TextUtils.isEmpty(bizno)) {
                LogWriter.writeLog(application, "haveUser接口，返回：false,原因：bizno参数为空");
                return false;
            } else {
                // A stored user whose bizno is null throws here, which the outer catch turns into
                // false.
                if (UserStore.getInstance(activity).getUser() != null) {//本地保存的有数据
                    boolean temp = UserStore
                            .getInstance(activity)
                            .getUser()
                            .getBizno().equals(bizno);
                    if (temp) {
                        LogWriter.writeLog(application, "haveUser接口，返回：true");
                        return true;
                    } else {
                        LogWriter.writeLog(application, "haveUser接口，bizno参数：" + bizno
                                + "返回：false,原因：本地存储的bizno不等于传参bizno，本地bizno为" + UserStore.getInstance(activity).getUser().getBizno());
                        return false;
                    }
                } else {
                    try {
                        // Reads the raw stored "userstr" value only to put it in the log line; it
                        // does not change the result.
                        String string = MMKV.defaultMMKV().decodeString("userstr");
                        LogWriter.writeLog(application, "haveUser接口，bizno参数：" + bizno + "返回：false,原因：本地token为空 " + string);
                    } catch (Exception e) {
                        LogWriter.writeLog(application, "haveUser接口，bizno参数：" + bizno + "返回：false,原因：本地token为空，获取本地数据异常");
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            LogWriter.writeLog(application, "haveUser接口，返回：false,原因：" + e.toString());
            return false;
        }

    }

    public void ClearUser(Activity activity) {
        UserStore.getInstance(activity).clearUser();
    }

    /**
     * @param bizno    可以为空
     */

    public void registerNotary(Activity activity, String bizno, String name, String idnumber, Boolean editIdcard, registerCallbackListener listener) {
        // Camera, storage and audio permissions are all required; checkPermissionsOrPrompt may
        // prompt for them, and this call still fails with PERMISSIONERROR, so the host must call
        // again after a grant.
        if (!PermissionUtils.checkPermissionsOrPrompt(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        })) {
            listener.onError(QSIGNERRORCODE.PERMISSIONERROR, "缺少权限，摄像头 读写、录音权限缺一不可");
            return;
        }

        if (!CommonUtils.verifySignature(qsignlicenStr,DortaraConfig.APP_CODE)) {
            listener.onError(QSIGNERRORCODE.PACKAGEERROR, "未授权的应用");
            return;
        }

        // Name and ID number are enforced only when editIdcard is true; the ID must be exactly 18
        // characters, so a 17-character value fails with PARAMEERROR, and its content is not
        // checked.
        if(editIdcard){
            if(TextUtils.isEmpty(name)){
                listener.onError(QSIGNERRORCODE.PARAMEERROR, "姓名不能为空");
                return;
            }
            if(TextUtils.isEmpty(idnumber)){
                listener.onError(QSIGNERRORCODE.PARAMEERROR, "身份证号不能为空");
                return;
            }
            if(idnumber.length()!=18){
                listener.onError(QSIGNERRORCODE.PARAMEERROR, "身份证号格式错误");
                return;
            }

        }





        registerCallbackListener = listener;
        // A whitespace-only bizno such as "  " trims to length 0 and is stored as "".
        if (bizno != null && bizno.trim().length() != 0) {
            this.bizno = bizno;
        } else {
            this.bizno = "";
        }

        Intent intent = new Intent(activity, ConfirmMsgActivity.class);
        // Extras are added only when present, so the confirm screen must cope with a missing name
        // or idnumber when editIdcard is false.
        if(!TextUtils.isEmpty(name)){
            intent.putExtra("name", name);
        }
        if(!TextUtils.isEmpty(idnumber)){
            intent.putExtra("idnumber", idnumber);
        }
        // "lock" carries editIdcard, so it is true exactly when name and idnumber were validated
        // above.
        intent.putExtra("lock", editIdcard);
        activity.startActivity(intent);
    }

    /**
     * Like registerNotary but requires name, ID number and phone, does not check the ID length,
     * always clears bizno and always sends lock=true.
     */
    public void identifyNotary(Activity activity, String name, String idnumber,String iphone, registerCallbackListener listener) {
        if (!PermissionUtils.checkPermissionsOrPrompt(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        })) {
            listener.onError(QSIGNERRORCODE.PERMISSIONERROR, "缺少权限，摄像头 读写、录音权限缺一不可");
            return;
        }
        if (!CommonUtils.verifySignature(qsignlicenStr,DortaraConfig.APP_CODE)) {
            listener.onError(QSIGNERRORCODE.PACKAGEERROR, "未授权的应用");
            return;
        }
        if(TextUtils.isEmpty(name)){
            listener.onError(QSIGNERRORCODE.PARAMEERROR, "姓名不能为空");
            return;
        }
        if(TextUtils.isEmpty(idnumber)){
            listener.onError(QSIGNERRORCODE.PARAMEERROR, "身份证号不能为空");
            return;
        }
        if(TextUtils.isEmpty(iphone)){
            listener.onError(QSIGNERRORCODE.PARAMEERROR, "手机号不能为空");
            return;
        }

        registerCallbackListener = listener;
        bizno="";


        Intent intent = new Intent(activity, ConfirmMsgActivity.class);

        // These emptiness checks always pass here, since each value was required above.
        if(!TextUtils.isEmpty(name)){
            intent.putExtra("name", name);
        }
        if(!TextUtils.isEmpty(idnumber)){
            intent.putExtra("idnumber", idnumber);
        }
        if(!TextUtils.isEmpty(iphone)){
            intent.putExtra("iphone", iphone);
        }
        intent.putExtra("lock", true);
        activity.startActivity(intent);
    }

    /**
     * Only requires a non-empty bizno; unlike registration it checks neither permissions nor the
     * license.
     */
    public void activeUserNotary(Activity activity,String bizno,  activeCallbackListener listener) {

        if(TextUtils.isEmpty(bizno)){
            listener.onError(QSIGNERRORCODE.BIZNOERROR,"业务编号不能为空");
            return;
        }
        activeCallbackListener = listener;
        this.bizno=bizno;

        activity.startActivity(new Intent(activity, ActivateIDNumberActivity.class));




    }


/**
 * Requires a stored user whose bizno equals the argument; a mismatch is reported as NOUSER, the
 * same as having no user.
 */
public void setWriteImgNotary(Activity activity,String bizno,notaryCallbackListener listener){

    if (UserStore.getInstance(activity).getUser() == null) {
        listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
    } else {
        if(TextUtils.isEmpty(bizno)){
            listener.onError(QSIGNERRORCODE.BIZNOERROR,"业务编号不能为空");
        }else{
            UserData userData=UserStore.getInstance(activity).getUser();
            if(userData.getBizno().equals(bizno)){
                notaryCallbackListener = listener;
                activity.startActivity(new Intent(activity, SignPersonalActivity.class));
            }else{
                listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            }

        }
    }
}

    /**
     * Reports whether the stored user has PIN signing turned on; false when no user is stored.
     */
    public Boolean getFingerOpened(Activity activity) {
        UserData userData = UserStore.getInstance(activity).getUser();
        if (userData != null) {
            return userData.getOpenpin();
        }
        return false;
    }

    /**
     * The listener is stored before the user check, so even its errors go through the shared
     * notaryCallbackListener field.
     */
    public void setFingerNotary(Activity activity,  notaryCallbackListener listener) {
        notaryCallbackListener = listener;
        if (UserStore.getInstance(activity).getUser() == null) {
            notaryCallbackListener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
        } else {
            if (FingerprintChecker.isAvailable(activity)) {
                ValidPinDialog(activity);
            } else {
                ToastUtils.showToast(activity, "请在“设置”中添加至少一个指纹");
                notaryCallbackListener.onError(QSIGNERRORCODE.NOFINGERERROR, "请在“设置”中添加至少一个指纹");
            }
        }
    }

    /**
     * Shows a 6-digit keypad; each completed PIN toggles PIN signing on or off for the stored user
     * after proving the PIN unlocks the user's key. Cancelling reports nothing to the listener.
     */
    public void ValidPinDialog(final Activity activity)  {
        PasswordKeypad mKeypad=new PasswordKeypad();

        mKeypad.setLength(6);
        mKeypad.setListener(new PasswordKeypadListener() {
            @Override
            public void onInputCompleted(final CharSequence password) {
                // The Handler binds to the Looper of the thread running this callback and waits
                // 1000 ms before moving the key work off that thread.
                new Handler().postDelayed(new Runnable() {//设置延时任务
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Up to two signing attempts (i = 0 and 1); the loop stops at the
                                // first non-empty signature.
                                int sigcount=2;
                                byte[] signLocal=null;
                                UserData userData=UserStore.getInstance(activity).getUser();
                                for(int i=0;i<=sigcount-1;i++){
                                    // Signs the fixed bytes "test" with the stored key pair, the
                                    // ID "idcard-APP_CODE" and the uppercased MD5 hex of the PIN
                                    // as the key password; a null or empty result is treated as a
                                    // wrong PIN.
                                    signLocal= new DortaraKey().GM_S_Sign(("test").getBytes(),
                                            (userData.getIdcard()+"-"+DortaraConfig.APP_CODE),
                                            CommonUtils.hexToBytes(userData.getPubkey()),
                                            CommonUtils.hexToBytes(userData.getPrikey()),
                                            (CommonUtils.md5Hex(password.toString())).toUpperCase().getBytes());
                                    // Negated form of the failure test below: break as soon as a
                                    // non-empty signature exists.
                                    if(!(signLocal==null ||signLocal.length<=0)){
                                        break;
                                    }
                                }

                                if(signLocal==null ||signLocal.length<=0){
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The listener is read from the singleton when this
                                            // runs, so a listener set by a later flow in the
                                            // meantime receives the result.
                                            DortaraNotaryApi.getInstance().notaryCallbackListener.onError(QSIGNERRORCODE.FINGERERROR, "签名错误");
                                            mKeypad.setResult(false, "");
                                        }
                                    });

                                }else{
                                    // Already on: turn it off and drop the stored PIN. Off: save
                                    // the PIN, encrypted with the ID card number, and turn it on.
                                    if(userData.getOpenpin()){
                                        userData.setOpenpin(false);
                                        userData.setPinpassword(null);
                                        UserStore.getInstance(activity).saveUser(userData);
                                    }else{
                                        try{
                                            // If encryption throws, the user is left unchanged and
                                            // not saved, and the keypad shows the failure.
                                            userData.setPinpassword(PinEncryptor.encrypt(activity,(CommonUtils.md5Hex(password.toString())).toUpperCase(),userData.getIdcard()));
                                        }catch (Exception exception){
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DortaraNotaryApi.getInstance().notaryCallbackListener.onError(QSIGNERRORCODE.FINGERERROR, "口令保存失败");
                                                    mKeypad.setResult(false, "口令保存失败");
                                                }
                                            });
                                            return;
                                        }
                                        userData.setOpenpin(true);
                                        UserStore.getInstance(activity).saveUser(userData);
                                    }

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The UI result runs on the main thread, after the
                                            // user has been saved.
                                            mKeypad.setResult(true);
                                            DortaraNotaryApi.getInstance().notaryCallbackListener.onSuccess();
                                        }
                                    });

                                }
                            }
                        }).start();


                    }
                }, 1000);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onPasswordCorrectly() {
                // Closes the keypad once it reports the PIN as accepted after setResult(true).
                mKeypad.dismiss();
            }
        });


        mKeypad.show(activity.getFragmentManager(), "PasswordKeypad");
    }

    /**
     * Requires a stored user, then hands the PIN recovery flow to its screen.
     */
    public void forgetPINNotary(Activity activity, notaryCallbackListener listener) {

        if (UserStore.getInstance(activity).getUser() == null) {
            listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            return;
        } else {
            notaryCallbackListener = listener;
            activity.startActivity(new Intent(activity, ForgetPINValidPhoneActivity.class));
        }
    }

    /**
     * Requires a stored user, then starts the phone change screen, which opens with PIN
     * validation.
     */
    public void modifyPhoneNotary(Activity activity, notaryCallbackListener listener) {
        if (UserStore.getInstance(activity).getUser() == null) {
            listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            return;
        } else {
            notaryCallbackListener = listener;
            activity.startActivity(new Intent(activity, MphoneValidPINActivity.class));
        }
    }

    /**
     * @param qr       二维码内容
     */
    public void scanQrSignNotary(Activity activity, String qr,Boolean needface, notaryCallbackListener listener) {
        if (UserStore.getInstance(activity).getUser() == null) {
            listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            return;
        } else {
            boolean eligible = false;
            Intent intent = null;
            String bizNo = null;
            String openId = null;
            String fileHash = null;
            String fileHashEncrypted = null;
            String fileHashDecrypted = null;
            // Only the prefix is checked; the rest of the first field is ignored.
            if (qr.startsWith("KZB")) {
                String array[] = qr.split(":");
                // Limiting the field to 1–9 digits keeps parseInt from overflowing; only version 2
                // is accepted, so "KZB:3:…" fails.
                if (array.length > 1 && array[1].matches("\\d{1,9}") && Integer.parseInt(array[1]) == 2) {
                    // Parts past the sixth are ignored. split drops trailing empty strings, so
                    // "KZB:2:a:b:c:" gives 5 parts and fails here.
                    if (array.length >= 6) {
                        bizNo = array[2];
                        openId = array[3];
                        fileHash = array[4];
                        fileHashEncrypted = array[5];
                        String prikey = UserStore.getInstance(activity).getUser().getServerprikey();
                        // The hash is decrypted with the server private key saved for the stored
                        // user, so only the device holding that key can match it.
                        fileHashDecrypted = RsaUtils.decryptWithPrivateKey(fileHashEncrypted, prikey);
                        if (!TextUtils.isEmpty(fileHash) && !TextUtils.isEmpty(fileHashDecrypted) && fileHashDecrypted.equals(fileHash)) {
                            eligible = true;
                        } else {
                            listener.onError(QSIGNERRORCODE.QRERROR, "二维码解密失败，请使用本人最新注册的设备扫码");
                        }

                    } else {
                        listener.onError(QSIGNERRORCODE.QRERROR, "二维码参数有误");
                    }
                } else {
                    listener.onError(QSIGNERRORCODE.QRERROR, "二维码参数有误");
                }

            } else {
                listener.onError(QSIGNERRORCODE.QRERROR, "二维码参数有误");
            }
            // The listener is stored only on success; every error above went straight to the
            // listener argument.
            if(eligible){
                notaryCallbackListener = listener;
                // Both screens get the same four extras; needface picks face capture or the
                // random-number step before signing.
                if(needface){
                    intent = new Intent(activity, FaceImageToSignActivity.class);
                    intent.putExtra("bizNo", bizNo);
                    intent.putExtra("openId", openId);
                    intent.putExtra("fileHash", fileHash);
                    intent.putExtra("fileHashEncrypted", fileHashEncrypted);
                    activity.startActivity(intent);
                }else{
                    intent = new Intent(activity, RandNumberActivity.class);
                    intent.putExtra("bizNo", bizNo);
                    intent.putExtra("openId", openId);
                    intent.putExtra("fileHash", fileHash);
                    intent.putExtra("fileHashEncrypted", fileHashEncrypted);
                    activity.startActivity(intent);
                }


            }
        }
    }


    /**
     * @param signurl  签名Url
     */
    public void webSignNotary(Activity activity, String signurl,  notaryCallbackListener listener) {
        if (UserStore.getInstance(activity).getUser() == null) {
            listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            return;
        } else {
            notaryCallbackListener = listener;
            Intent intent = new Intent(activity, dortaraSignwebviewActivity.class);
            intent.putExtra("appurl", signurl);
            activity.startActivity(intent);
        }
    }



    /**
     * 人脸识别
     */
    public void dortaraLivenessNotary(Activity activity,String name,String idnumber,  notaryCallbackListener listener){
        if(CommonUtils.verifySignature(qsignlicenStr,DortaraConfig.APP_CODE)){
            if(TextUtils.isEmpty(name)){
                listener.onError(QSIGNERRORCODE.PARAMEERROR, "姓名不能为空");
                return;
            }
            if(TextUtils.isEmpty(idnumber)){
                listener.onError(QSIGNERRORCODE.PARAMEERROR, "身份证号不能为空");
                return;
            }


            notaryCallbackListener = listener;
            Intent intent = new Intent(activity, FaceImageActivity.class);
            intent.putExtra("name", name);
            // The key is "idNumber" here, not the "idnumber" used by the confirm screen.
            intent.putExtra("idNumber", idnumber);
            activity.startActivity(intent);
        }else{
            listener.onError(QSIGNERRORCODE.PACKAGEERROR, "未授权的应用");
        }
    }


    /**
     * Same checks as webSignNotary; the URL goes to the login web screen under "appurl".
     */
    public void scanLogin(Activity activity, String orderUrl,  notaryCallbackListener listener) {
        if (UserStore.getInstance(activity).getUser() == null) {
            listener.onError(QSIGNERRORCODE.NOUSER, "请先完成实名认证");
            return;
        } else {
            notaryCallbackListener = listener;
            Intent intent = new Intent(activity, ScanLoginwebviewActivity.class);
            intent.putExtra("appurl", orderUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * 获取签名
     * @param oriStr 传值
     * @return 签名
     */
    public String getSignature(String oriStr){
        // UTF-8 bytes are run through Algorithm.Enc and returned as hex; any exception, including
        // a null oriStr, gives "".
        try{
            Algorithm algorithm=new Algorithm();
            return CommonUtils.bytesToHex(algorithm.Enc(oriStr.getBytes("UTF-8")));
        }catch (Exception  e){
            return "";
        }

    }

    /**
     * 获取Token
     */
    public String getToken(){
        // Uses the application set by init or initWithStr; returns "" when no user is stored.
        if (UserStore.getInstance(application).getUser() != null){
            return UserStore.getInstance(application).getUser().getToken();
        }else return "";
    }

}
