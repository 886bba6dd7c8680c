package com.cn.dortara.jsgzlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.EveryDerectFaceActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.MyNewFaceActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PINActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneShureActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.HttpConfig;
import com.dortara.face.api.FaceApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import dortara.server.NotaryServer;
import keypad.lib.ui.dialog.PasswordKeypad;

/**
 * What a host app gives the library behind the licence check (the server replacement, the fields
 * init would set), and the taps of a user on the library's screens.
 */
public final class Host {
    public static final String NAME = "张三", ID = "110101199003071234", PHONE = "13800000000", PIN = "123456";
    private static boolean serverUp;
    private static File face;

    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!serverUp) {
            NotaryServer.start(Integer.getInteger("dortara.server.port", 8086));
            serverUp = true;
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        api.application = app;
        DortaraNotaryApi.mainfilepath = app.getExternalFilesDir("sfrz").getAbsolutePath() + "/";
        DortaraNotaryApi.rootpath = DortaraNotaryApi.mainfilepath + "temp";
        api.initMmkv(app);
        HttpConfig.initHttp(app);
        FaceApi.getInstance().init(app);
        System.setProperty("dortara.camera.image", faceImage().getAbsolutePath());
        return app;
    }

    /** A light frame with a dark face in its centre, which the camera stand-in shows. */
    public static File faceImage() throws Exception {
        if (face == null) {
            BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xe0e0e0));
            g.fillRect(0, 0, 640, 480);
            g.setColor(new Color(0x604030));
            g.fillOval(230, 130, 180, 220);
            g.setColor(Color.WHITE);
            g.fillOval(270, 200, 30, 20);
            g.fillOval(340, 200, 30, 20);
            g.dispose();
            face = File.createTempFile("face", ".png");
            ImageIO.write(img, "png", face);
        }
        return face;
    }

    /** Runs the main looper until the condition holds, while the server and worker threads answer. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for the next Activity that a screen starts, and opens it as the system would. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        return open(type).get();
    }

    /** Like next, keeping the controller so the screen can be paused and resumed. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /** Waits for the next Activity that a screen starts, and gives its intent without opening it. */
    public static Intent started(Class<? extends Activity> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 30000);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return intent;
    }

    /** Waits until a screen has texted its code (its button counts down), and gives the code. */
    public static String codeAfter(final TextView getCode, String phone) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"获取验证码".contentEquals(getCode.getText());
            }
        }, 10000);
        return NotaryServer.lastCode(phone);
    }

    /** Lets the face screen a caller started for result pass, and hands its result back. */
    public static void face(Activity caller) throws Exception {
        final EveryDerectFaceActivity face = next(EveryDerectFaceActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return face.isFinishing();
            }
        }, 30000);
        shadowOf(caller).receiveResult(face.getIntent(), shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
    }

    /** Backs out of the face screen a caller started for result, as the system's back button does. */
    public static void backOutOfFace(Activity caller) throws Exception {
        shadowOf(caller).receiveResult(started(EveryDerectFaceActivity.class), Activity.RESULT_CANCELED, null);
    }

    /** Types the PIN on the keypad a screen shows, past the screen's one-second delay. */
    public static PasswordKeypad typePin(final Activity on, String pin) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return on.getFragmentManager().findFragmentByTag("PasswordKeypad") != null;
            }
        }, 10000);
        PasswordKeypad keypad = (PasswordKeypad) on.getFragmentManager().findFragmentByTag("PasswordKeypad");
        keypad.type(pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return keypad;
    }

    /** The text RSA-encrypted with a key, as a signing page's QR code carries a file hash. */
    public static String encrypt(PublicKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /** The server's RSA public key for the stored user, whose private half the device keeps. */
    public static PublicKey serverKey(Activity host) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getMimeDecoder().decode(UserStore.getInstance(host).getUser().getServerpubkey())));
    }

    /**
     * Goes through registration from the confirm screen (the start registerNotary would make behind
     * the licence), with api.registerCallbackListener and api.bizno already set by the caller.
     */
    public static void register(Activity host) throws Exception {
        Intent intent = new Intent(host, ConfirmMsgActivity.class)
                .putExtra("name", NAME).putExtra("idnumber", ID).putExtra("lock", true);
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        type(confirm, R.id.phoneedit, PHONE);
        tap(confirm, R.id.shurebtn);
        PhoneShureActivity sms = next(PhoneShureActivity.class);
        type(sms, R.id.codeedit, codeAfter((TextView) sms.findViewById(R.id.getcode), PHONE));
        tap(sms, R.id.nextbtn);
        next(MyNewFaceActivity.class);
        PINActivity pin = next(PINActivity.class);
        type(pin, R.id.pinedit, PIN);
        type(pin, R.id.pinagainedit, PIN);
        tap(pin, R.id.nextbtn);
    }

    /** An Activity of the host app with a registered user (bizno "B1") stored on the device. */
    public static Activity withUser() throws Exception {
        setUp();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        if (UserStore.getInstance(host).getUser() == null) {
            final boolean[] done = new boolean[1];
            DortaraNotaryApi api = DortaraNotaryApi.getInstance();
            api.bizno = "B1";
            api.registerCallbackListener = new DortaraNotaryApi.registerCallbackListener() {
                public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE c, String b, String n, String i) { done[0] = true; }
                public void onError(DortaraNotaryApi.QSIGNERRORCODE c, String error) { throw new AssertionError(error); }
            };
            register(host);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done[0];
                }
            }, 30000);
        }
        return host;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.isEnabled()) throw new AssertionError("view " + id + " is disabled");
        view.performClick();
    }
}
