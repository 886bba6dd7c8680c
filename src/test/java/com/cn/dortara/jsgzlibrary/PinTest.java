/*
 * Robolectric tests that drive DortaraNotaryApi's PIN-guarded flows against a host activity
 * holding a stored user from Host. The flows are switching fingerprint notary on and off, setting
 * a new PIN after face and SMS checks, and changing the bound phone. Every outcome reaches the
 * shared result buffer through listener. The buffer is cleared before each expected outcome, and
 * waitResult holds the test until something is appended. Each test puts back what it changed:
 * fingerprint off, the old keys and the registered phone. Other tests depend on the stored user's
 * PIN, keys and phone.
 */
package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.cn.dortara.jsgzlibrary.activity.home.ViewController.ForgetPINValidPhoneActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.ForgetSetPINActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.MPhoneActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.MphoneValidPINActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.mainmodel.UserData;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.DortaraConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraKey;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.PinEncryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import keypad.lib.ui.dialog.PasswordKeypad;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Holds "OK" after a success or the error code's name after a failure. Assertions compare the
     * whole content, so it must be emptied with setLength(0) before each new expected outcome.
     */
    final StringBuilder result = new StringBuilder();
    final DortaraNotaryApi.notaryCallbackListener listener = new DortaraNotaryApi.notaryCallbackListener() {
        public void onSuccess() { result.append("OK"); }
        public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) { result.append(code); }
    };

    /**
     * True when GM_S_Sign returns non-null for sample data. It signs with the user's stored key
     * pair, an identity of idcard + "-" + APP_CODE, and the upper-case MD5 hex of the given PIN.
     * This tells which PIN the stored keys currently accept.
     */
    static boolean signs(UserData u, String pin) {
        return new DortaraKey().GM_S_Sign("test".getBytes(), u.getIdcard() + "-" + DortaraConfig.APP_CODE,
                CommonUtils.hexToBytes(u.getPubkey()), CommonUtils.hexToBytes(u.getPrikey()),
                CommonUtils.md5Hex(pin).toUpperCase().getBytes()) != null;
    }

    /**
     * Passes Host.waitFor a 30000 limit and the condition that any callback text has arrived.
     */
    void waitResult() throws Exception {
        Host.waitFor(() -> result.length() > 0, 30000);
    }

    @Test
    public void setFingerNotaryTurnsFingerprintOnWithTheRightPinOnly() throws Exception {
        Activity host = Host.withUser();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        // The result is asserted without waiting, so NOFINGERERROR must be reported during the
        // call itself.
        api.setFingerNotary(host, listener); // no finger enrolled yet
        assertEquals("NOFINGERERROR", result.toString());
        result.setLength(0);
        // Simulated hardware with one enrolled fingerprint lets the next call go on to the PIN
        // keypad.
        ShadowFingerprintManager fm = Shadow.extract(host.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        assertFalse(api.getFingerOpened(host));

        api.setFingerNotary(host, listener);
        // A wrong PIN must give FINGERERROR, show the keypad's retry message and leave fingerprint
        // off.
        PasswordKeypad keypad = Host.typePin(host, "111111");
        waitResult();
        assertEquals("FINGERERROR", result.toString());
        assertEquals("口令错误，请重新输入", keypad.getMessage());
        assertFalse(api.getFingerOpened(host));

        result.setLength(0);
        // The correct PIN is typed on the same keypad. The main looper is idled for 1000 ms so
        // that posted UI work runs before the wait.
        keypad.type(Host.PIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitResult();
        assertEquals("OK", result.toString());
        assertTrue(api.getFingerOpened(host));
        UserData user = UserStore.getInstance(host).getUser();
        // After success the stored pinpassword decrypts, with the idcard as key input, to the
        // upper-case MD5 hex of the PIN.
        assertEquals(CommonUtils.md5Hex(Host.PIN).toUpperCase(), PinEncryptor.decrypt(user.getIdcard(), user.getPinpassword()));

        // the same call with the PIN turns it off again, as other tests expect
        result.setLength(0);
        api.setFingerNotary(host, listener);
        // Waits until the "PasswordKeypad" fragment is a new instance, so the PIN goes to the
        // fresh prompt and not to the dismissed one.
        Host.waitFor(() -> host.getFragmentManager().findFragmentByTag("PasswordKeypad") != keypad, 5000);
        Host.typePin(host, Host.PIN);
        waitResult();
        assertEquals("OK", result.toString());
        assertFalse(api.getFingerOpened(host));
    }

    @Test
    public void forgetPINNotarySetsANewPinAfterFaceAndSms() throws Exception {
        Activity host = Host.withUser();
        UserData before = UserStore.getInstance(host).getUser();
        DortaraNotaryApi.getInstance().forgetPINNotary(host, listener);
        // On the first run, backing out of the face step must finish the phone screen without
        // going further.
        ForgetPINValidPhoneActivity backedOut = Host.next(ForgetPINValidPhoneActivity.class);
        Host.backOutOfFace(backedOut);
        assertTrue(backedOut.isFinishing());

        DortaraNotaryApi.getInstance().forgetPINNotary(host, listener);
        ForgetPINValidPhoneActivity phone = Host.next(ForgetPINValidPhoneActivity.class);
        Host.face(phone);
        // Host.codeAfter is given the get-code button and the phone, and returns the SMS code sent
        // for that phone.
        String code = Host.codeAfter(phone.findViewById(R.id.getcode), Host.PHONE);

        // The "x" prefix makes the code wrong, which must bring up the wrong-code toast.
        Host.type(phone, R.id.codeedit, "x" + code);
        Host.tap(phone, R.id.nextbtn);
        Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);

        Host.type(phone, R.id.codeedit, code);
        Host.tap(phone, R.id.nextbtn);
        ForgetSetPINActivity set = Host.next(ForgetSetPINActivity.class);
        Host.type(set, R.id.pinedit, "654321");
        Host.type(set, R.id.pinagainedit, "654321");
        Host.tap(set, R.id.nextbtn);
        waitResult();
        assertEquals("OK", result.toString());
        UserData after = UserStore.getInstance(host).getUser();
        // The new PIN unlocks signing and the old one no longer does, so the keys were
        // re-protected under the new PIN.
        assertTrue(signs(after, "654321"));
        assertFalse(signs(after, Host.PIN));

        // Saving the earlier UserData brings back the keys that open with Host.PIN.
        UserStore.getInstance(host).saveUser(before); // the old keys stay valid for the other tests
    }

    @Test
    public void modifyPhoneNotaryChangesThePhoneAfterFaceAndPin() throws Exception {
        Activity host = Host.withUser();
        DortaraNotaryApi.getInstance().modifyPhoneNotary(host, listener);
        MphoneValidPINActivity backedOut = Host.next(MphoneValidPINActivity.class);
        Host.backOutOfFace(backedOut);
        assertTrue(backedOut.isFinishing());

        DortaraNotaryApi.getInstance().modifyPhoneNotary(host, listener);
        MphoneValidPINActivity pin = Host.next(MphoneValidPINActivity.class);
        // The next button stays disabled until the face check passes.
        assertFalse(pin.findViewById(R.id.nextbtn).isEnabled()); // not before the face passes
        Host.face(pin);
        Host.waitFor(() -> pin.findViewById(R.id.nextbtn).isEnabled(), 30000);
        Host.tap(pin, R.id.nextbtn);
        PasswordKeypad keypad = Host.typePin(pin, "111111");
        // A wrong PIN only shows the retry message. Typing the correct one on the same keypad then
        // leads to MPhoneActivity.
        Host.waitFor(() -> "口令错误，请重新输入".equals(keypad.getMessage()), 10000);
        keypad.type(Host.PIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        changePhone(Host.next(MPhoneActivity.class), "13900000000");
        assertEquals("13900000000", UserStore.getInstance(host).getUser().getPhone());

        // back to the registered phone, on the server too, for the other tests
        result.setLength(0);
        // A directly built MPhoneActivity is used to switch back to the registered phone.
        changePhone(Robolectric.buildActivity(MPhoneActivity.class).setup().get(), Host.PHONE);
        assertEquals(Host.PHONE, UserStore.getInstance(host).getUser().getPhone());
    }

    /**
     * Types the phone, asks for a code, enters the code obtained for that phone and submits, then
     * expects exactly "OK". Callers must empty result beforehand.
     */
    void changePhone(MPhoneActivity screen, String phone) throws Exception {
        Host.type(screen, R.id.phoneedit, phone);
        Host.tap(screen, R.id.getcode);
        Host.type(screen, R.id.codeedit, Host.codeAfter(screen.findViewById(R.id.getcode), phone));
        Host.tap(screen, R.id.nextbtn);
        waitResult();
        assertEquals("OK", result.toString());
    }
}
