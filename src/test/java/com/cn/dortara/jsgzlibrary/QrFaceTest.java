/*
 * Robolectric tests for DortaraNotaryApi's QR signing, liveness, activation and identity flows,
 * each started from a host activity with a stored user. QR strings are built from the server key
 * for that user so that valid and altered codes can be compared. Error codes go into result
 * followed by a space, so several refusals in a row can be checked in order within one string. For
 * the liveness and identity flows, the test shows that the API call stops with PACKAGEERROR. It
 * then launches the next screen itself to check the steps past that point.
 */
package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.activity.home.ViewController.RandNumberActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ActivateIDNumberActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.ConfirmMsgActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceImageActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.FaceImageToSignActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PINActivity;
import com.cn.dortara.jsgzlibrary.activity.login.ViewController.PhoneShureActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi.QSIGNERRORCODE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class QrFaceTest {
    final StringBuilder result = new StringBuilder();
    final DortaraNotaryApi api = DortaraNotaryApi.getInstance();
    final DortaraNotaryApi.notaryCallbackListener notary = new DortaraNotaryApi.notaryCallbackListener() {
        public void onSuccess() { result.append("OK"); }
        // The trailing space keeps successive codes apart, as in "QRERROR QRERROR ".
        public void onError(QSIGNERRORCODE code, String error) { result.append(code).append(' '); }
    };

    /**
     * Condition for Host.waitFor: true once any callback text is present.
     */
    Callable<Boolean> hasResult = new Callable<Boolean>() {
        public Boolean call() { return result.length() > 0; }
    };

    /** The QR a signing page shows to the stored user: the hash encrypted with the server's RSA key for them. */
    static String qr(Activity host, String hash) throws Exception {
        // The fields are separated by colons and end with the plain hash and that hash encrypted
        // under Host.serverKey(host). scanQrSignRefusesBadCodes changes these parts one at a time.
        return "KZB:2:QR1:open1:" + hash + ":" + Host.encrypt(Host.serverKey(host), hash);
    }

    /** Enters the PIN on RandNumberActivity's keypad and waits for the six digits /app/getCode lets it show. */
    static void showsCode(final RandNumberActivity rand) throws Exception {
        Host.typePin(rand, Host.PIN);
        // The recycler lists the code's digits, so an item count of 6 means the code is shown.
        final RecyclerView digits = rand.findViewById(R.id.recycler);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() { return digits.getAdapter().getItemCount() == 6; }
        }, 30000);
    }

    @Test
    public void scanQrSignShowsTheCodeWithAndWithoutFace() throws Exception {
        Activity host = Host.withUser();
        // With the face flag false the flow goes straight to RandNumberActivity. With true,
        // FaceImageToSignActivity comes first.
        api.scanQrSignNotary(host, qr(host, "HASH1"), false, notary);
        showsCode(Host.next(RandNumberActivity.class));
        api.scanQrSignNotary(host, qr(host, "HASH2"), true, notary);
        Host.next(FaceImageToSignActivity.class);
        showsCode(Host.next(RandNumberActivity.class));
        // Neither path calls the listener once the code is showing.
        assertEquals("", result.toString());
    }

    @Test
    public void scanQrSignRefusesBadCodes() throws Exception {
        Activity host = Host.withUser();
        // A fresh 1024-bit RSA pair unrelated to the server's, so its ciphertext of "H" cannot
        // match the one the server expects.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        String otherKey = Host.encrypt(g.generateKeyPair().getPublic(), "H");
        String good = qr(host, "H");
        // Six inputs: a changed prefix, another version number, a missing cipher field, a cipher
        // under the other key, the prefix alone, and a non-numeric version. Each must give
        // QRERROR.
        for (String qr : new String[]{good.replace("KZB", "XYZ"), good.replace("KZB:2", "KZB:3"),
                "KZB:2:QR1:open1:H", "KZB:2:QR1:open1:H:" + otherKey, "KZB", good.replace("KZB:2", "KZB:two")}) {
            api.scanQrSignNotary(host, qr, false, notary);
        }
        assertEquals("QRERROR QRERROR QRERROR QRERROR QRERROR QRERROR ", result.toString());
        // A refused code must not start any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void livenessStopsAtTheLicenceThenChecksTheFace() throws Exception {
        Activity host = Host.withUser();
        api.dortaraLivenessNotary(host, Host.NAME, Host.ID, notary);
        assertEquals("PACKAGEERROR ", result.toString());
        result.setLength(0);
        // The listener field is set directly because this test starts FaceImageActivity itself
        // instead of going through the API.
        api.notaryCallbackListener = notary;
        // Registered as camera 0 so the face screen finds a front camera.
        Camera.CameraInfo front = new Camera.CameraInfo(); // upright: frames need no rotation
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 0;
        ShadowCamera.addCameraInfo(0, front);
        Intent intent = new Intent(host, FaceImageActivity.class).putExtra("name", Host.NAME).putExtra("idNumber", Host.ID);
        Robolectric.buildActivity(FaceImageActivity.class, intent).setup();
        Host.waitFor(hasResult, 30000);
        assertEquals("OK", result.toString());
    }

    @Test
    public void activeUserNeedsABiznoThenActivatesWithFaceSmsAndPin() throws Exception {
        final Activity host = Host.withUser();
        final String[] done = new String[1];
        DortaraNotaryApi.activeCallbackListener listener = new DortaraNotaryApi.activeCallbackListener() {
            public void onSuccess(String id, String name, String phone) { done[0] = id + ' ' + name + ' ' + phone; }
            public void onError(QSIGNERRORCODE code, String error) { done[0] = code.toString(); }
        };
        // An empty bizno is refused with BIZNOERROR before any screen opens.
        api.activeUserNotary(host, "", listener);
        assertEquals("BIZNOERROR", done[0]);
        done[0] = null;
        // Kept to check that activation replaces the stored token.
        String oldToken = UserStore.getInstance(host).getUser().getToken();
        api.activeUserNotary(host, "B1", listener);
        ActivateIDNumberActivity activate = Host.next(ActivateIDNumberActivity.class);
        Host.type(activate, R.id.cardnumber, Host.ID);
        Host.tap(activate, R.id.nextbtn);
        Host.face(activate);
        PhoneShureActivity sms = Host.next(PhoneShureActivity.class);
        // The code requested on the SMS screen for Host.PHONE is typed into its code field.
        Host.type(sms, R.id.codeedit, Host.codeAfter((TextView) sms.findViewById(R.id.getcode), Host.PHONE));
        Host.tap(sms, R.id.nextbtn);
        PINActivity pin = Host.next(PINActivity.class);
        Host.type(pin, R.id.pinedit, Host.PIN);
        Host.type(pin, R.id.pinagainedit, Host.PIN);
        Host.tap(pin, R.id.nextbtn);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() { return done[0] != null; }
        }, 30000);
        // Success reports id, name and phone, joined with single spaces.
        assertEquals(Host.ID + " " + Host.NAME + " " + Host.PHONE, done[0]);
        assertFalse(oldToken.equals(UserStore.getInstance(host).getUser().getToken()));
        assertEquals(true, api.haveUser(host, "B1"));
    }

    @Test
    public void identifyStopsAtTheLicenceThenUsesTheGivenPhone() throws Exception {
        Activity host = Host.withUser();
        final StringBuilder code = new StringBuilder();
        api.identifyNotary(host, Host.NAME, Host.ID, Host.PHONE, new DortaraNotaryApi.registerCallbackListener() {
            public void onSuccess(DortaraNotaryApi.QSIGNREGISTERCODE c, String b, String n, String i) { code.append(c); }
            public void onError(QSIGNERRORCODE c, String error) { code.append(c); }
        });
        // Asserted without waiting, so PACKAGEERROR arrives during the call itself.
        assertEquals("PACKAGEERROR", code.toString());
        Intent intent = new Intent(host, ConfirmMsgActivity.class).putExtra("name", Host.NAME)
                .putExtra("idnumber", Host.ID).putExtra("iphone", Host.PHONE).putExtra("lock", true);
        ConfirmMsgActivity confirm = Robolectric.buildActivity(ConfirmMsgActivity.class, intent).setup().get();
        // With "lock" true the phone field is disabled, and the given phone is carried into the
        // SMS screen's phonetext.
        assertFalse(confirm.findViewById(R.id.phoneedit).isEnabled());
        Host.tap(confirm, R.id.shurebtn);
        PhoneShureActivity sms = Host.next(PhoneShureActivity.class);
        assertEquals(Host.PHONE, ((TextView) sms.findViewById(R.id.phonetext)).getText().toString());
    }
}
