/*
 * Robolectric tests that drive the library's signature-setting screens and its two web pages
 * against the test server, collecting every library callback in one string. The first test walks a
 * signature change in both ways. First a generated signature is chosen in the change screen, and
 * then one is drawn on the hand screen. Each time, the personal screen must show the new serial or
 * type. The second and third tests open a web page with an intent and play the page's side through
 * its JavaScript bridge with page(). They then assert on toasts, evaluated script, the listener
 * string and whether the activity finished.
 */
package com.cn.dortara.jsgzlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cn.dortara.jsgzlibrary.activity.home.ViewController.ScanLoginwebviewActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.SignChangeActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.SignHandActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.SignPersonalActivity;
import com.cn.dortara.jsgzlibrary.activity.home.ViewController.dortaraSignwebviewActivity;
import com.cn.dortara.jsgzlibrary.base.UserStore;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * JUnit makes a new test instance for each test method, so this starts empty in every test.
     */
    final StringBuilder result = new StringBuilder();
    /**
     * Success appends "OK" and an error appends the code's enum name, so a sequence of callbacks
     * can be checked as one concatenated string.
     */
    final DortaraNotaryApi.notaryCallbackListener listener = new DortaraNotaryApi.notaryCallbackListener() {
        public void onSuccess() { result.append("OK"); }
        public void onError(DortaraNotaryApi.QSIGNERRORCODE code, String error) { result.append(code); }
    };

    @Test
    public void setWriteImgNotaryChangesTheSignatureByGenerateAndByHand() throws Exception {
        Activity host = Host.withUser();
        DortaraNotaryApi api = DortaraNotaryApi.getInstance();
        api.setWriteImgNotary(host, "", listener);
        api.setWriteImgNotary(host, "B2", listener);
        // The two failing calls above appended their codes in order, and this checks the
        // concatenation of both.
        assertEquals("BIZNOERRORNOUSER", result.toString());

        api.setWriteImgNotary(host, "B1", listener);
        ActivityController<SignPersonalActivity> personal = Host.open(SignPersonalActivity.class);
        final TextView sn = (TextView) personal.get().findViewById(R.id.tv_activity_sign_personal_no_content);
        final TextView style = (TextView) personal.get().findViewById(R.id.tv_activity_sign_personal_style_content);
        // Signature serials from the server begin with "QM", so this waits until the screen shows
        // a real serial rather than its initial text.
        Host.waitFor(() -> sn.getText().toString().startsWith("QM"), 10000);
        String before = sn.getText().toString();

        Host.tap(personal.get(), R.id.btn_activity_sign_personal);
        final SignChangeActivity change = Host.next(SignChangeActivity.class);
        // The signature is loaded asynchronously, so the change screen's signInfo is null until it
        // arrives.
        Host.waitFor(() -> field(change, "signInfo") != null, 10000);
        final Object shown = field(change, "signInfo");
        Host.tap(change, R.id.tv_activity_sign_change);
        // This compares by reference: a different object means a newly generated signature
        // replaced the one captured before the tap.
        Host.waitFor(() -> field(change, "signInfo") != shown, 10000);
        Host.tap(change, R.id.btn_activity_sign_change);
        Host.waitFor(change::isFinishing, 10000);
        // The personal screen is paused and resumed so that it shows the signature just changed,
        // and the wait below depends on that.
        personal.pause().resume();
        Host.waitFor(() -> !sn.getText().toString().equals(before), 10000);
        assertEquals("系统生成", style.getText().toString());

        Host.tap(personal.get(), R.id.btn_activity_sign_personal);
        SignChangeActivity change2 = Host.next(SignChangeActivity.class);
        Host.tap(change2, R.id.tv_activity_sign_change_hand);
        // Choosing the hand option closes the change screen before the hand screen opens.
        assertTrue(change2.isFinishing());
        final SignHandActivity hand = Host.next(SignHandActivity.class);
        View pad = hand.findViewById(R.id.signature_pad);
        // This is a single stroke: down at (20,20), a move to (120,60) and up at (200,40), at t,
        // t+10 and t+20 ms. It leaves the pad with something to use.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 40, 0));
        Host.tap(hand, R.id.btn_activity_sign_hand_use);
        Host.waitFor(hand::isFinishing, 10000);
        personal.pause().resume();
        Host.waitFor(() -> "手写签名".contentEquals(style.getText()), 10000);
    }

    @Test
    public void webSignNotarySignsThePageCodeWithThePinAndReportsSuccess() throws Exception {
        Activity host = Host.withUser();
        // No API call here registers the listener, so it is set on the singleton directly.
        DortaraNotaryApi.getInstance().notaryCallbackListener = listener;
        String token = UserStore.getInstance(host).getUser().getToken();
        dortaraSignwebviewActivity web = Robolectric.buildActivity(dortaraSignwebviewActivity.class,
                new Intent(host, dortaraSignwebviewActivity.class).putExtra("appurl", "http://page.test/sign")).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        // Loading the page must send the signed-in user's token as an extra HTTP header.
        assertEquals(token, shadowOf(view).getLastAdditionalHttpHeaders().get("token"));
        assertFalse(pressVolume(web));

        // A code with only three colon-separated fields, where the valid codes below have six.
        page(view, "getCode", "KZB:2:BIZ9", "cb_0"); // fields missing
        assertEquals("二维码格式有误", ShadowToast.getTextOfLatestToast());

        // a code whose hash was encrypted for another device: refused
        PublicKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        // The hash is encrypted with a fresh RSA key instead of the server key, so the page code
        // cannot match this device.
        page(view, "getCode", "KZB:2:BIZ9:OPEN1:H9:" + Host.encrypt(other, "H9"), "cb_0");
        assertEquals("密钥不匹配", ShadowToast.getTextOfLatestToast());

        page(view, "getCode", "KZB:2:BIZ1:OPEN1:H1:" + Host.encrypt(Host.serverKey(host), "H1"), "cb_1");
        final keypad.lib.ui.dialog.PasswordKeypad keypad = Host.typePin(web, Host.PIN);
        // The signed reply reaches the page as evaluated JavaScript naming the callback id "cb_1",
        // which can take up to 20 s.
        Host.waitFor(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("cb_1"), 20000);
        assertEquals("口令正确", keypad.getMessage());

        // "success" from the page ends the flow: the listener gets onSuccess and the activity
        // finishes.
        page(view, "gobackNative", "success", "");
        assertEquals("OK", result.toString());
        assertTrue(web.isFinishing());
    }

    @Test
    public void scanLoginOpensThePageWithTheTokenAndClosesOnPopview() throws Exception {
        Activity host = Host.withUser();
        DortaraNotaryApi.getInstance().notaryCallbackListener = listener;
        String token = UserStore.getInstance(host).getUser().getToken();
        ScanLoginwebviewActivity scan = Robolectric.buildActivity(ScanLoginwebviewActivity.class,
                new Intent(host, ScanLoginwebviewActivity.class).putExtra("appurl", "http://page.test/login?qr=Q1")).setup().get();
        WebView view = (WebView) scan.findViewById(R.id.webview);
        // The token is appended to the given URL as a further query parameter.
        assertEquals("http://page.test/login?qr=Q1&token=" + token, shadowOf(view).getLastLoadedUrl());
        assertFalse(pressVolume(scan));
        page(view, "Popview", "", "");
        assertTrue(scan.isFinishing());
    }

    /** The page's WebViewJavascriptBridge.callHandler: a message through the bridge's JS interface. */
    static void page(WebView view, String handler, String data, String callbackId) throws Exception {
        // The bridge is looked up as the interface the WebView registered under "_jsbridge".
        Object bridge = shadowOf(view).getJavascriptInterface("_jsbridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        // The interface's class need not be public, so reflection access is forced.
        send.setAccessible(true);
        send.invoke(bridge, new JSONObject().put("handlerName", handler).put("data", data)
                .put("callbackId", callbackId).toString());
        // This runs the main-looper tasks the message posted, so their effects are visible to the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A volume key pressed on a page, which must leave it open: whether the page is then finishing. */
    static boolean pressVolume(Activity page) {
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        return page.isFinishing();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

}
