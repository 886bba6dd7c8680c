/*
 * Robolectric tests for DortaraNotaryApi registration, run from a bare host activity after
 * Host.setUp. They cover four things. The first is the API call stopping with PACKAGEERROR, then
 * the rest driven by Host.register. The second is input checks on the confirm and SMS screens, and
 * the third is the face-result redo broadcast. The last is the video path, from
 * PhoneNotRealNameActivity through recording and preview to PIN entry. Where a screen is built by
 * hand, the test sets the API's registerCallbackListener and bizno fields itself, so that the
 * final result still reaches listener.
 */
package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.Model.RegisterModel;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceDetectActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceDetectResultActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceDetectUpActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PINActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneNotRealNameActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneShureActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ShotVideoActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.VideoPreviewActivity;

import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import dortara.server.NotaryServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    final StringBuilder result = new StringBuilder();
    DortaraNotaryApi.registerCallbackListener listener = new DortaraNotaryApi.registerCallbackListener() {
        public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE code, String idnumber, String name, String phone) {
            // On success result holds the code name and id number, for example "NORMALREGISTER "
            // followed by Host.ID.
            result.append(code).append(' ').append(idnumber);
        }
        public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) {
            result.append(code);
        }
    };

    /**
     * Runs Host.setUp before every test.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void registerNotaryStopsAtTheLicenceThenRegistersFromConfirmMsg() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        // Clearing the user makes the flow register from scratch. haveUser at the end then shows
        // that the new user was stored.
        api.ClearUser(host);
        api.registerNotary(host, "B1", Host.NAME, Host.ID, true, listener);
        assertEquals("PACKAGEERROR", result.toString());
        result.setLength(0);
        // registerNotary stopped with PACKAGEERROR. Setting listener and bizno by hand lets
        // Host.register finish the registration and still report to listener.
        api.registerCallbackListener = listener;
        api.bizno = "B1";
        Host.register(host);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.length() > 0;
            }
        }, 30000);
        assertEquals("NORMALREGISTER " + Host.ID, result.toString());
        assertEquals(true, api.haveUser(host, "B1"));
        assertFalse(api.getToken().isEmpty());
    }

    @Test
    public void confirmRefusesAShortIdNumberAndSmsStepAWrongCode() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The id number has 17 characters, one short of 18, so confirming must show the id-format
        // toast and start nothing.
        Intent intent = new Intent(host, ConfirmMsgActivity.class).putExtra("name", Host.NAME).putExtra("idnumber", "11010119900307123");
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        Host.type(confirm, R.id.phoneedit, "13900000000");
        Host.tap(confirm, R.id.shurebtn);
        // Idling the main looper lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("身份证号格式有误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());

        // An 18-character id number passes the check and opens the SMS screen.
        Host.type(confirm, R.id.idnumbertext, "110101199001011237");
        Host.tap(confirm, R.id.shurebtn);
        PhoneShureActivity sms = Host.next(PhoneShureActivity.class);
        String code = Host.codeAfter((TextView) sms.findViewById(R.id.getcode), "13900000000");
        // Picks a code sure to differ from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        Host.type(sms, R.id.codeedit, code.equals("000000") ? "111111" : "000000");
        Host.tap(sms, R.id.nextbtn);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }

    @Test
    public void faceResultRedoAsksTheFaceScreenToRetry() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty RegisterModel is enough for the redo button to work.
        Intent intent = new Intent(host, FaceDetectResultActivity.class).putExtra("registerModel", new RegisterModel());
        FaceDetectResultActivity faceResult = Robolectric.buildActivity(FaceDetectResultActivity.class, intent).setup().get();
        Host.tap(faceResult, R.id.btn_activity_face_result_re_do);
        List<Intent> sent = shadowOf(host.getApplication()).getBroadcastIntents();
        // Redo must send com.dortara.fresh.facedetect with qType 2 as the latest broadcast and
        // finish the result screen.
        assertEquals("com.dortara.fresh.facedetect", sent.get(sent.size() - 1).getAction());
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("qType", 0));
        assertTrue(faceResult.isFinishing());
    }

    @Test
    public void videoRegistrationFromPhoneNotRealNameEndsInNormalRegister() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        api.ClearUser(host);
        api.registerCallbackListener = listener;
        api.bizno = "B1";
        Intent intent = new Intent(host, ConfirmMsgActivity.class).putExtra("name", Host.NAME).putExtra("idnumber", Host.ID);
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        Host.type(confirm, R.id.phoneedit, Host.PHONE);
        Host.tap(confirm, R.id.shurebtn);
        // Host.started returns the intent that opened PhoneShureActivity. Its extras are reused to
        // build PhoneNotRealNameActivity.
        Intent model = Host.started(PhoneShureActivity.class); // the model with the session's sid
        intent = new Intent(host, PhoneNotRealNameActivity.class).putExtras(model.getExtras());
        Host.tap(Robolectric.buildActivity(PhoneNotRealNameActivity.class, intent).setup().get(), R.id.btn_go_face_detect);

        FaceDetectActivity detect = Host.next(FaceDetectActivity.class);
        // Once the go button is enabled, NotaryServer must already hold a code for the phone.
        Host.waitFor(() -> detect.findViewById(R.id.btn_activity_face_go).isEnabled(), 10000);
        assertNotNull(NotaryServer.lastCode(Host.PHONE)); // the code the user reads aloud
        Host.tap(detect, R.id.btn_activity_face_go);
        ShotVideoActivity shot = Host.next(ShotVideoActivity.class);
        // Sends a lone ACTION_UP touch to the vrb view before confirming the shot.
        shot.findViewById(R.id.vrb).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.tap(shot, R.id.shurebtn);
        VideoPreviewActivity preview = Host.next(VideoPreviewActivity.class);
        Host.tap(preview, R.id.shurebtn);
        // Robolectric does not pass activity results between screens on its own. The preview's
        // result is handed to shot first, then shot's result to detect, so the chain resumes.
        shadowOf(shot).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(detect).receiveResult(shot.getIntent(), shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
        // The flow then passes through FaceDetectUpActivity to PIN entry, which completes the
        // registration.
        Host.next(FaceDetectUpActivity.class);
        PINActivity pin = Host.next(PINActivity.class);
        Host.type(pin, R.id.pinedit, Host.PIN);
        Host.type(pin, R.id.pinagainedit, Host.PIN);
        Host.tap(pin, R.id.nextbtn);
        Host.waitFor(() -> result.length() > 0, 30000);
        assertEquals("NORMALREGISTER " + Host.ID, result.toString());
        assertEquals(true, api.haveUser(host, "B1"));
    }
}
